/*
 * Sends chat messages with the plug-in prefix and &-colour codes translated, and rounds doubles to
 * a given number of decimal places.
 */
package main.vp_server_integration

import kotlin.math.pow

import org.bukkit.ChatColor
import org.bukkit.command.CommandSender

import main.vp_server_integration.Vp_server_integration.Companion.PREFIX

object Utils {
    fun send(sender: CommandSender, msg: String) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', PREFIX + msg))
    }

    fun round(value: Double, digits: Int): Double {
        val scale = 10.0.pow(digits)
        // Math.rint rounds halves to even, so round(0.125, 2) scales to 12.5, rounds to 12.0 and
        // returns 0.12.
        return Math.rint(value * scale) / scale
    }
}
