// Stand-in for the Bukkit API (not served by any registry here): real names and signatures, only the members called.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {
    File getDataFolder();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
