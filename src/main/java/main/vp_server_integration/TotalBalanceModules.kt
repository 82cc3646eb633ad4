package main.vp_server_integration

import org.bukkit.ChatColor

// Reads the server's total money from the output of an economy plugin's command
object TotalBalanceModules {
    // Essentials: `baltop force` prints a line "Server Total: $1,234.56"
    fun getEssentialsBalance(): Double {
        val total = CommandCapture.execute("baltop force").map { ChatColor.stripColor(it) }.first { it.contains("Server Total") }
        return total.substringAfter("$").replace(",", "").toDouble()
    }
}
