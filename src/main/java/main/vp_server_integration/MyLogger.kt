package main.vp_server_integration

import java.util.logging.Logger

// Step logs only with debug=true in the config, errors always
class MyLogger(private val debug: Boolean, private val logger: Logger) {
    fun info(msg: String) {
        if (debug) logger.info(msg)
    }

    fun error(msg: String) {
        logger.severe(msg)
    }
}
