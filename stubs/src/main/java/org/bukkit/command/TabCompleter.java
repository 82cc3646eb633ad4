// Stand-in for the Bukkit API (not served by any registry here): real names and signatures, only the members called.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
