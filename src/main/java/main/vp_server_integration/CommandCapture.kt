package main.vp_server_integration

import java.lang.reflect.Proxy

import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player

// Runs a command as the sender (the console by default) and gives back the lines that it sent back
object CommandCapture {
    fun execute(command: String, sender: CommandSender = Bukkit.getConsoleSender()): List<String> {
        val lines = mutableListOf<String>()
        val type = if (sender is Player) Player::class.java else ConsoleCommandSender::class.java
        val capturing = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "sendMessage") lines.addAll(args.last().let { if (it is Array<*>) it.map { line -> "$line" } else listOf("$it") })
            else method.invoke(sender, *args.orEmpty())
        } as CommandSender
        Bukkit.dispatchCommand(capturing, command)
        return lines
    }
}
