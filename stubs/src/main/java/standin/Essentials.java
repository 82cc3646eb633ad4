// Stand-in for the Essentials economy plug-in (not served by any registry here): only the commands that the
// plug-in's config names, `eco give|take <player> <amount>` and `baltop`, with balances kept in memory.
package standin;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

final class Essentials {
    /**
     * Balances live only in this map and are lost with the server, whereas Essentials keeps
     * players' money in its user data files.
     */
    private final Map<String, Double> balances = new HashMap<>();

    Essentials(StandInServer server) {
        server.register(new Command("eco") {
            public boolean execute(CommandSender sender, String label, String[] args) {
                return eco(sender, args);
            }
        });
        server.register(new Command("baltop") {
            public boolean execute(CommandSender sender, String label, String[] args) {
                return baltop(sender);
            }
        });
    }

    private boolean eco(CommandSender sender, String[] args) {
        if (args.length != 3 || !List.of("give", "take").contains(args[0])) {
            sender.sendMessage(ChatColor.COLOR_CHAR + "cUsage: /eco <give|take> <player> <amount>");
            return true;
        }
        double amount = Double.parseDouble(args[2]);
        double balance = balances.getOrDefault(args[1], 0.0) + (args[0].equals("give") ? amount : -amount);
        if (balance < 0) {
            sender.sendMessage(ChatColor.COLOR_CHAR + "4Error: " + ChatColor.COLOR_CHAR + "c" + args[1] + " does not have enough money.");
            return true;
        }
        balances.put(args[1], balance);
        sender.sendMessage(ChatColor.COLOR_CHAR + "a" + args[1] + " now has " + money(balance));
        return true;
    }

    /**
     * Arguments are ignored, so baltop force prints the same list.
     */
    private boolean baltop(CommandSender sender) {
        sender.sendMessage(ChatColor.COLOR_CHAR + "6Top balances");
        sender.sendMessage(ChatColor.COLOR_CHAR + "6Server Total: " + ChatColor.COLOR_CHAR + "c" + money(balances.values().stream().mapToDouble(Double::doubleValue).sum()));
        int[] place = {0};
        balances.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .forEach(entry -> sender.sendMessage(++place[0] + ". " + entry.getKey() + ", " + money(entry.getValue())));
        return true;
    }

    private static String money(double amount) {
        return "$" + BigDecimal.valueOf(amount).toPlainString();
    }
}
