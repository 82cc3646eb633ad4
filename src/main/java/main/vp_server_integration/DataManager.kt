package main.vp_server_integration

import java.io.File
import java.util.Properties

// Links of players to their VPC wallets, kept in data.properties in the data folder
object DataManager {
    private lateinit var dataFile: File
    private val links = Properties()

    fun initialize(dataFolder: File) {
        dataFile = File(dataFolder, "data.properties")
        links.clear()
        if (dataFile.exists()) dataFile.inputStream().use { links.load(it) }
    }

    fun getPlayerVPCUsername(player: String): String? = links.getProperty(player)

    fun setPlayerVPCUsername(player: String, vpcName: String) {
        links.setProperty(player, vpcName)
        dataFile.outputStream().use { links.store(it, "Player = VPC username") }
    }
}
