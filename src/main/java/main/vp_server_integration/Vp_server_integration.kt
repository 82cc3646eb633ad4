/*
 * Links a Bukkit server's local currency (LC) to a remote VPC wallet service. It reads
 * config.properties into companion-object settings, handles the /vpi command, and polls remote
 * invoices on a background task. A player links a VPC username by paying a 0.001 VPC invoice; once
 * it is paid, DataManager stores the mapping. Conversions use either a static rate or the server's
 * total LC divided by the configured wallet's VPC balance, less a commission. LC→VPC takes coins
 * with a server command and transfers VPC at once, while VPC→LC creates an invoice that the
 * one-second async task credits once paid, or drops after the timeout.
 */
package main.vp_server_integration

import java.io.File
import java.io.FileInputStream
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.ComponentBuilder
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent

import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

/**
 * Serves as both the plugin entry point and the executor for /vpi. It also answers tab completion
 * through onTabComplete.
 */
class Vp_server_integration : JavaPlugin(), CommandExecutor {
    /**
     * Settings and pending-invoice state are held here, so every method of the plugin reads the
     * same values. The lateinit strings are assigned by loadConfiguration before any command or
     * background pass can read them.
     */
    companion object {
        /**
         * Set only from the config's debug key. It is passed to MyLogger when the plugin is
         * enabled.
         */
        var DEBUG_FLAG: Boolean = false
        /**
         * Used as the wallet that receives invoice payments and whose VPC balance divides the
         * global balance in dynamic mode.
         */
        lateinit var USERNAME: String
        lateinit var USER_TOKEN: String
        lateinit var USER_API_URL: String
        lateinit var COMMAND_ADD_COINS: String
        lateinit var COMMAND_REMOVE_MODE: String
        lateinit var COMMAND_REMOVE_COINS: String
        lateinit var COMMAND_REMOVE_ERROR: String
        /**
         * Smallest LC amount allowed on either side of a conversion. In the vpc direction it is
         * checked against the input, and in the lc direction against the output.
         */
        var LOCAL_CURRENCY_MINIMUM: Double = 1.0
        lateinit var COURSE_MODE: String
        /**
         * Rate in LC per VPC, used only when COURSE_MODE is exactly "static".
         */
        var COURSE_STATIC_VALUE: Double = 1000.0
        lateinit var COURSE_DYNAMIC_COMMAND: String
        /**
         * Percentage as a Float; 5.0 means each conversion multiplies by 0.95, and the quoted
         * reverse rate by 1.05.
         */
        var COURSE_COMMISSION: Float = 5.0f
        /**
         * Age after which unpaid invoices are removed by cleanupExpiredInvoices.
         */
        var INVOICE_TIMEOUT_SECONDS: Long = 300

        // Default values
        const val DEFAULT_USERNAME: String = "test"
        const val DEFAULT_USER_TOKEN: String = "test"
        const val DEFAULT_USER_API_URL: String = "http://127.0.0.1:8010/api/"
        const val DEFAULT_COMMAND_ADD_COINS: String = "eco give %player% %amount%"
        const val DEFAULT_COMMAND_REMOVE_MODE: String = "console"
        const val DEFAULT_COMMAND_REMOVE_COINS: String = "eco take %player% %amount%"
        const val DEFAULT_COMMAND_REMOVE_ERROR: String = "Error:"
        const val DEFAULT_LOCAL_CURRENCY_MINIMUM: Double = 1.0
        const val DEFAULT_COURSE_MODE: String = "dynamic"
        const val DEFAULT_COURSE_STATIC_VALUE: Double = 1000.0
        const val DEFAULT_COURSE_DYNAMIC_COMMAND: String = "baltop force"
        const val DEFAULT_COURSE_COMMISSION: Float = 5.0f
        const val DEFAULT_INVOICE_TIMEOUT_SECONDS: Long = 300

        /**
         * Uses '&' colour codes, which the prompts translate with
         * ChatColor.translateAlternateColorCodes.
         */
        const val PREFIX: String = "&9[&bVPC&7-&6I&9] &3"
        /**
         * Decimal places passed to Utils.round for rates and amounts.
         */
        const val NUM_AFTER_DOT: Int = 4

        lateinit var LOGGER: MyLogger
        lateinit var SERVER: Server
        lateinit var PLUGIN: Plugin

        /**
         * Maps a player name to the VPC username they asked to link while the auth invoice is
         * unpaid.
         */
        @JvmStatic var TO_AUTH_PLAYERS: MutableMap<String, String> = mutableMapOf()
        /**
         * Maps a player name to their pending auth invoice id. This map is also the lock for all
         * auth state.
         */
        @JvmStatic var TO_AUTH_PLAYERS_INVOICES: MutableMap<String, String> = mutableMapOf()
        /**
         * Maps a player name to their pending VPC→LC invoice id. This map is also the lock for
         * payment state, and each player has at most one entry.
         */
        @JvmStatic var TO_PAY_INVOICES: MutableMap<String, String> = mutableMapOf()
        /**
         * Maps an invoice id to the LC amount to credit once that invoice is paid.
         */
        @JvmStatic var INVOICES_AMOUNT: MutableMap<String, Double> = mutableMapOf()
        /**
         * Written under both the auth lock and the payment lock, so unlike the other maps it is a
         * ConcurrentHashMap. Invoices without an entry here are never expired.
         */
        @JvmStatic var INVOICE_CREATION_TIMES: MutableMap<String, Long> = ConcurrentHashMap()
    }

    /**
     * Creates the data folder and a default file if they are missing, then parses each key with a
     * fallback default. Every value has all single quotes stripped, which lets the default file
     * quote values such as the URL and the commands.
     */
    private fun loadConfiguration() {
        try {
            if (!dataFolder.exists()) {
                dataFolder.mkdirs()
            }

            val configFile = File(dataFolder, "config.properties")
            if (!configFile.exists()) {
                createDefaultConfig(configFile)
            }

            // Load properties using Java FileInputStream
            val properties = Properties()
            // The `use` block closes the stream even when load throws.
            FileInputStream(configFile).use { input ->
                properties.load(input)
            }

            // Parse configuration with defaults
            DEBUG_FLAG = properties.getProperty("debug", "false").replace("'", "").toBoolean()
            USERNAME = properties.getProperty("username", DEFAULT_USERNAME).replace("'", "")
            USER_TOKEN = properties.getProperty("user_token", DEFAULT_USER_TOKEN).replace("'", "")
            USER_API_URL = properties.getProperty("user_api_url", DEFAULT_USER_API_URL).replace("'", "")
            COMMAND_ADD_COINS = properties.getProperty("command_add_coins", DEFAULT_COMMAND_ADD_COINS).replace("'", "")
            COMMAND_REMOVE_MODE = properties.getProperty("command_remove_mode", DEFAULT_COMMAND_REMOVE_MODE).replace("'", "")
            COMMAND_REMOVE_COINS = properties.getProperty("command_remove_coins", DEFAULT_COMMAND_REMOVE_COINS).replace("'", "")
            COMMAND_REMOVE_ERROR = properties.getProperty("command_remove_error", DEFAULT_COMMAND_REMOVE_ERROR).replace("'", "")
            // A value that is not a number throws here and lands in the catch block. Fields
            // assigned before the failure keep their parsed values.
            LOCAL_CURRENCY_MINIMUM = properties.getProperty("local_currency_minimum", DEFAULT_LOCAL_CURRENCY_MINIMUM.toString()).replace("'", "").toDouble()
            COURSE_MODE = properties.getProperty("course_mode", DEFAULT_COURSE_MODE).replace("'", "")
            COURSE_STATIC_VALUE = properties.getProperty("course_static_value", DEFAULT_COURSE_STATIC_VALUE.toString()).replace("'", "").toDouble()
            COURSE_DYNAMIC_COMMAND = properties.getProperty("course_dynamic_command", DEFAULT_COURSE_DYNAMIC_COMMAND).replace("'", "")
            COURSE_COMMISSION = properties.getProperty("course_commission", DEFAULT_COURSE_COMMISSION.toString()).replace("'", "").toFloat()
            INVOICE_TIMEOUT_SECONDS = properties.getProperty("invoice_timeout_seconds", DEFAULT_INVOICE_TIMEOUT_SECONDS.toString()).replace("'", "").toLong()

            // Uses the plugin's own logger because LOGGER is only built after this method returns.
            logger.info("Configuration loaded successfully - Username: ${USERNAME}, API URL: ${USER_API_URL}")
        } catch (e: Exception) {
            // The catch resets only the string settings. DEBUG_FLAG and the numeric settings keep
            // their initial values or whatever was parsed before the exception.
            logger.severe("Failed to load configuration, using defaults: ${e.message}")
            // Set defaults
            USERNAME = DEFAULT_USERNAME
            USER_TOKEN = DEFAULT_USER_TOKEN
            USER_API_URL = DEFAULT_USER_API_URL
            COMMAND_ADD_COINS = DEFAULT_COMMAND_ADD_COINS
            COMMAND_REMOVE_MODE = DEFAULT_COMMAND_REMOVE_MODE
            COMMAND_REMOVE_COINS = DEFAULT_COMMAND_REMOVE_COINS
            COMMAND_REMOVE_ERROR = DEFAULT_COMMAND_REMOVE_ERROR
            COURSE_MODE = DEFAULT_COURSE_MODE
            COURSE_DYNAMIC_COMMAND = DEFAULT_COURSE_DYNAMIC_COMMAND
        }
    }

    /**
     * Writes the documented template that loadConfiguration reads back. Its values match the
     * DEFAULT_ constants once the quotes are stripped.
     */
    private fun createDefaultConfig(configFile: File) {
        val defaultConfig = """# VPC Integration Configuration
# For get extra output
debug=false

# ---------- Part for work with UserAPI -----------
# Username from your VPC wallet
username=test

# Token for UserAPI
user_token=test

# UserAPI URL
user_api_url='http://127.0.0.1:8010/api/'
# -------------------- END ------------------------

# ---------- Part for work with server ------------
# Which command run to add coins? (will run from console)
command_add_coins='eco give %player% %amount%'

# From who we will run remove coins command? (player/console)
command_remove_mode=console

# Which command run to remove coins?
command_remove_coins='eco take %player% %amount%'

# What shouldn't be in response after executing command
command_remove_error='Error:'

# What is minimum Local Currency can be?
local_currency_minimum=1
# -------------------- END ------------------------

# --------- Part with configure course ------------
# Which mode use (dynamic/static, dynamic - set course based 
course_mode=dynamic

# Course VPC to LC (Local Currency)
course_static_value=1000.0

# Which command will run for getting global balance
# If command not produce CLEAR Float/Int like 32.15 - do not set this
# For UNCLEAR global balance we need module
# Supported modules: baltop (Essentials)
course_dynamic_command='baltop force'

# For dynamic course recommended 5% and higher (avoid dupe), for static course you can set 0%
course_commission=5.0
# -------------------- END ------------------------

# --------- Invoice timeout configuration ----------
# After how many seconds unpaid invoices will be deleted (default: 300 seconds = 5 minutes)
invoice_timeout_seconds=300
# -------------------- END ------------------------""".trimIndent()

        // Lines starting with '#' are treated as comments by Properties.load.
        configFile.writeText(defaultConfig)
    }

    /**
     * The order matters. Configuration must load before MyLogger is built, because it needs
     * DEBUG_FLAG, and LOGGER must exist before the background task or any command logs.
     */
    override fun onEnable() {
        // Initialize static fields
        SERVER = Bukkit.getServer()
        PLUGIN = this

        // Load configuration
        loadConfiguration()

        // Initialize logger with debug flag
        LOGGER = MyLogger(DEBUG_FLAG, logger)

        // Register commands
        getCommand("vpi")?.setExecutor(this)

        // Start background check tasks
        startBackgroundChecks()

        // Initialize data manager
        DataManager.initialize(dataFolder)

        LOGGER.info("VP Server Integration plugin enabled!")
    }

    override fun onDisable() {
        LOGGER.info("VP Server Integration plugin disabled!")
    }

    /**
     * Branches are tried top to bottom, and args[0] is compared case-sensitively. So "convert"
     * with 3 or 4 args runs the conversion, other "convert" forms get usage, and anything
     * unmatched, including "help", shows the help menu. Returns true for every /vpi call so Bukkit
     * does not print its own usage.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (command.name.equals("vpi", ignoreCase = true)) {
            when {
                // Console and command blocks are turned away, since every branch needs a Player
                // for DataManager lookups and clickable messages.
                sender !is Player -> {
                    sender.sendMessage("&cТолько игроки могут выполнять данные команды.")
                    return true
                }

                (args.size == 3 || args.size == 4) && args[0] == "convert" -> {
                    // A fourth argument of any value is treated as confirmation by
                    // handleVpcConversion.
                    handleCurrencyConversion(sender, args)
                }



                (args.isNotEmpty() && args[0] == "convert") -> {
                    Utils.send(sender, "/vpi convert <vpc/lc> <сумма>")
                }

                (args.isNotEmpty() && args[0] == "course") -> {
                    val course = calculateExchangeRate()
                    LOGGER.info("Exchange rate calculated: " + course.toString())
                    // The rate is the global balance divided by the VPC balance, so a zero divisor
                    // gives an infinite rate and a zero global balance gives 0.0. Both are
                    // rejected before the rate reaches any multiplication.
                    if (course.isInfinite()) {
                        LOGGER.error("Zero global balance?")
                        Utils.send(sender, "&cПроизошла ошибка при расчёте курса. Обратитесь к администратору или повторите позже.")
                    } else if (course == 0.0) {
                        LOGGER.error("Infinite global balance?")
                        Utils.send(sender, "&cПроизошла ошибка при расчёте курса. Обратитесь к администратору или повторите позже.")
                    } else {
                        // Shows the rate with commission taken each way. Example: rate 1000 and 5%
                        // give 950 for VPC→LC and 1050 for LC→VPC.
                        val course2VPC = Utils.round(course * (1 - (COURSE_COMMISSION / 100)), NUM_AFTER_DOT)
                        val course2LC = Utils.round(course * (1 + (COURSE_COMMISSION / 100)), NUM_AFTER_DOT)
                        Utils.send(sender, "VPC->LC = &6" + course2VPC + "&3 | LC->VPC = &6" + course2LC)
                    }
                }

                (args.size == 2 && args[0] == "auth") -> {
                    handleAuthentication(sender, args)
                }

                (args.isNotEmpty() && args[0] == "auth") -> {
                    Utils.send(sender, "/vpi auth <ник>")
                }

                else -> {
                    showHelpMenu(sender)
                }
            }
            return true
        }
        return false
    }

    /**
     * Validates in this order: linked account, numeric amount, direction, then a usable rate. It
     * then dispatches with the amount rounded to NUM_AFTER_DOT. Exceptions thrown while computing
     * a dynamic rate are not caught here.
     */
    private fun handleCurrencyConversion(sender: Player, args: Array<String>) {
        LOGGER.info("Starting currency conversion process - Step 1")

        // Check if player is authenticated
        val vpcUsername = DataManager.getPlayerVPCUsername(sender.name)
        if (vpcUsername == null) {
            Utils.send(sender, "&cВы должны авторизоваться сначала: /vpi auth")
            return
        }
        LOGGER.info("Player is authenticated - Step 2")

        val direction = args[1]
        // A non-numeric amount sends usage and returns. Negative input is made positive, so "-5"
        // converts 5.
        val amount = abs(args[2].toDoubleOrNull() ?: return Utils.send(sender, "/vpi convert <vpc/lc> <сумма>"))

        // The comparison is case-sensitive, so "VPC" is rejected.
        if (direction !in listOf("vpc", "lc")) {
            Utils.send(sender, "&cНеверное направление. Используйте: vpc or lc")
            return
        }

        LOGGER.info("Valid direction provided - Step 3")

        // Calculate exchange rate
        val course = calculateExchangeRate()
        LOGGER.info("Exchange rate calculated: " + course.toString())
        if (course.isInfinite()) {
            LOGGER.error("Zero global balance?")
            Utils.send(sender, "&cПроизошла ошибка при расчёте курса. Обратитесь к администратору или повторите позже.")
            return
        } else if (course == 0.0) {
            LOGGER.error("Infinite global balance?")
            Utils.send(sender, "&cПроизошла ошибка при расчёте курса. Обратитесь к администратору или повторите позже.")
            return
        }

        when (direction) {
            "vpc" -> {
                handleVpcConversion(sender, Utils.round(amount, NUM_AFTER_DOT), course, args)
            }
            "lc" -> {
                handleLcConversion(sender, Utils.round(amount, NUM_AFTER_DOT), course, args)
            }
        }
    }

    /**
     * Any COURSE_MODE other than "static" uses the dynamic rate.
     */
    private fun calculateExchangeRate(): Double {
        if (COURSE_MODE == "static") {
            return COURSE_STATIC_VALUE
        } else {
            return Utils.round(calculateDynamicRate(), NUM_AFTER_DOT)
        }
    }

    /**
     * Divides the total LC on the server by the VPC balance of the USERNAME wallet. Example:
     * 1,000,000 LC over 500 VPC gives 2000 LC per VPC.
     */
    private fun calculateDynamicRate(): Double {
        // Only the exact string "baltop force" selects the Essentials module. Any other command
        // must print a plain number as the first line of its captured output.
        return if (COURSE_DYNAMIC_COMMAND == "baltop force") {
            val globalBalance = TotalBalanceModules.getEssentialsBalance()
            LOGGER.info("Global balance: $globalBalance")

            val vpcUser = VpcApi.user_in_db(username = USERNAME)
            // An unknown wallet aborts the rate calculation with an exception instead of returning
            // a rate.
            if (vpcUser == null) throw Exception("VPC user not found")

            val vpcBalance = vpcUser["balance"].toString().toDouble()
            LOGGER.info("VPC balance: $vpcBalance")

            val rate = globalBalance / vpcBalance
            LOGGER.info("Calculated exchange rate: " + rate.toString())
            rate
        } else {
            LOGGER.info("Calculating dynamic rate using custom command - Step 4.2")
            // Only the first captured output line is parsed, and text that is not a number throws
            // NumberFormatException.
            val globalBalance = CommandCapture.execute(COURSE_DYNAMIC_COMMAND)[0].toDouble()
            val vpcUser = VpcApi.user_in_db(username = USERNAME)
            if (vpcUser == null) throw Exception("VPC user not found")
            val vpcBalance = vpcUser["balance"].toString().toDouble()
            globalBalance / vpcBalance
        }
    }

    /**
     * Handles the "vpc" direction: the player gives LC and receives VPC. Without a fourth argument
     * it only sends a clickable prompt that re-runs the command with "confirm". With one, it takes
     * the LC and transfers the VPC.
     */
    private fun handleVpcConversion(sender: Player, amount: Double, currencyCourse: Double, args: Array<String>) {
        // Example: 5000 LC at rate 1000 with 5% commission gives 5 × 0.95 = 4.75 VPC.
        val amountVPC = Utils.round((amount / currencyCourse) * (1 - (COURSE_COMMISSION / 100)), NUM_AFTER_DOT)
        val vpcUsername = DataManager.getPlayerVPCUsername(sender.name)

        if (vpcUsername == null) {
            Utils.send(sender, "&cВы должны авторизоваться сначала: /vpi auth")
            return
        }

        // Rejects outputs under one unit of the fourth decimal and inputs below the configured LC
        // minimum.
        if (amountVPC < 0.0001 || amount < LOCAL_CURRENCY_MINIMUM) {
            Utils.send(sender, "Слишком маленькая входная или выходная сумма.")
            return
        }

        if (args.size == 4) {
            LOGGER.info("Executing confirmed conversion - Step 5")
            // The remove command runs as the player or the console, depending on
            // COMMAND_REMOVE_MODE. Only the first captured output line is then checked.
            val result = CommandCapture.execute(
                COMMAND_REMOVE_COINS.replace("%player%", sender.name).replace("%amount%", amount.toString()),
                if (COMMAND_REMOVE_MODE == "player") sender else Bukkit.getConsoleSender()
            )[0]
            LOGGER.info("Command executed - Step 6")

            // Failure is detected only by the configured error text appearing in that line. Any
            // other output counts as success and leads to the VPC transfer.
            if (result.contains(COMMAND_REMOVE_ERROR)) {
                Utils.send(sender, "&cОшибка. Возможно недостаточно средств.")
                return
            }

            LOGGER.info("Transferring coins to VPC - Step 8")
            VpcApi.transfer_coins(vpcUsername, amountVPC)
        } else {
            // The same text is used as the click action and the hover tooltip, so the player sees
            // the exact command before confirming.
            val hoverText = "/vpi convert vpc $amount confirm"

            val message = TextComponent(
                ChatColor.translateAlternateColorCodes(
                    '&',
                    "${PREFIX}Нажмите здесь, чтобы конвертировать &6${amount}&3 в &6${String.format("%.4f", amountVPC)} VPC"
                )
            )
            message.clickEvent = ClickEvent(
                ClickEvent.Action.RUN_COMMAND,
                hoverText
            )
            message.hoverEvent = HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                ComponentBuilder(hoverText).create()
            )
            sender.spigot().sendMessage(message)
        }
    }

    /**
     * Handles the "lc" direction: the player pays VPC through an invoice and later receives LC
     * from processPaymentInvoices. A player who already has a pending invoice is shown that
     * invoice again, and the new amount is ignored.
     */
    private fun handleLcConversion(sender: Player, amount: Double, currencyCourse: Double, args: Array<String>) {
        if (TO_PAY_INVOICES.containsKey(sender.name)) {
            handleExistingInvoice(sender)
            return
        }

        LOGGER.info("Amount: $amount, Course: $currencyCourse")
        // Example: 2 VPC at rate 1000 with 5% commission gives 2 × 1000 × 0.95 = 1900 LC.
        val amountLC = Utils.round(amount * currencyCourse * (1 - (COURSE_COMMISSION / 100)), NUM_AFTER_DOT)
        LOGGER.info("Converted amount: $amountLC")

        if (amount < 0.0001 || amountLC < LOCAL_CURRENCY_MINIMUM) {
            Utils.send(sender, "Слишком маленькая входная или выходная сумма.")
            return
        } else {
            // The invoice is for the VPC amount. The LC to credit is fixed now at the current rate
            // and stored under the invoice id.
            val invoiceId = VpcApi.create_invoice(amount)
            // All three maps are written under the payment lock, so the background pass never sees
            // an invoice without its amount.
            synchronized(TO_PAY_INVOICES) {
                TO_PAY_INVOICES[sender.name] = invoiceId
                INVOICES_AMOUNT[invoiceId] = amountLC
                INVOICE_CREATION_TIMES[invoiceId] = System.currentTimeMillis() // Track creation time
            }

            sendPaymentPrompt(sender, amount, amountLC, invoiceId)
        }
    }

    /**
     * Rebuilds the prompt from stored state. The VPC amount is re-read from the remote invoice,
     * while the LC amount comes from INVOICES_AMOUNT.
     */
    private fun handleExistingInvoice(sender: Player) {
        val invoiceId = TO_PAY_INVOICES[sender.name]
        val amountLC = INVOICES_AMOUNT[invoiceId]

        // Returns silently when no LC amount is stored, for example after the background pass has
        // just removed it.
        if (amountLC == null) return

        val amount = VpcApi.get_invoice(invoiceId.toString())?.get("amount").toString().toDouble()
        sendPaymentPrompt(sender, amount, amountLC, invoiceId)
    }

    private fun sendPaymentPrompt(sender: Player, amount: Double, amountLC: Double, invoiceId: String?) {
        // The player runs the wallet's pay command to USERNAME with the invoice id, which the
        // background task then polls.
        val hoverText = "/vpc pay $USERNAME $amount $invoiceId"

        val message = TextComponent(
            ChatColor.translateAlternateColorCodes(
                '&',
                "${PREFIX}Нажмите здесь, чтобы конвертировать &6${amount} VPC &3в &6${String.format("%.4f", amountLC)}"
            )
        )
        message.clickEvent = ClickEvent(
            ClickEvent.Action.RUN_COMMAND,
            hoverText
        )
        message.hoverEvent = HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            ComponentBuilder(hoverText).create()
        )
        sender.spigot().sendMessage(message)
    }

    /**
     * Starts linking the player's name to a VPC username through a 0.001 VPC invoice.
     * Already-linked players are refused, and players with a pending request get the same prompt
     * again, even if they give a different username.
     */
    private fun handleAuthentication(sender: Player, args: Array<String>) {
        if (DataManager.getPlayerVPCUsername(sender.name) != null) {
            Utils.send(sender, "&cВы уже авторизованы!")
            return
        }

        if (TO_AUTH_PLAYERS.containsKey(sender.name)) {
            val invoiceId = TO_AUTH_PLAYERS_INVOICES[sender.name] ?: ""
            sendAuthPrompt(sender, invoiceId)
            return
        }

        val invoiceId = VpcApi.create_invoice(0.001)
        val vpcUsername = args[1]
        LOGGER.info("Adding player to authentication lists")
        // The auth lock keeps the background pass from iterating while these entries are added.
        synchronized(TO_AUTH_PLAYERS_INVOICES) {
            TO_AUTH_PLAYERS[sender.name] = vpcUsername
            TO_AUTH_PLAYERS_INVOICES[sender.name] = invoiceId
            INVOICE_CREATION_TIMES[invoiceId] = System.currentTimeMillis() // Track creation time
        }
        LOGGER.info("Authentication lists updated")

        sendAuthPrompt(sender, invoiceId)
    }

    private fun sendAuthPrompt(sender: Player, invoiceId: String?) {
        // The 0.001 here must match the amount of the auth invoice created in
        // handleAuthentication.
        val hoverText = "/vpc pay $USERNAME 0.001 $invoiceId"

        val message = TextComponent(
            ChatColor.translateAlternateColorCodes(
                '&',
                "${PREFIX}Нажмите, чтобы перевести &60.001 VPC&3 для авторизации"
            )
        )
        message.clickEvent = ClickEvent(
            ClickEvent.Action.RUN_COMMAND,
            hoverText
        )
        message.hoverEvent = HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            ComponentBuilder(hoverText).create()
        )
        sender.spigot().sendMessage(message)
    }

    private fun showHelpMenu(sender: CommandSender) {
        Utils.send(
            sender,
            """Использование команд:
            /vpi auth <ник>                     - Авторизация
            /vpi course                         - Текущий курс
            /vpi convert <куда: vpc/lc> <сумма> - Обмен VPC на локальную валюту или наоборот
                    
            Почему 'VPC-I'? Потому что это интеграция на конечном сервере - 'VPC Integration'
                    
            Кошелёк VPC:
            ТГ: https://t.me/sample_wallet
            ДС: SampleWallet#0000""".trimIndent()
        )
    }

    /**
     * Suggests subcommands for the first argument and placeholder hints for "convert". Results are
     * filtered by the lowercased last argument, so the hints only show while that argument is
     * empty.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<String>): List<String> {
        val completions = mutableListOf<String>()

        if (command.name.equals("vpi", ignoreCase = true)) {
            when (args.size) {
                1 -> completions.addAll(listOf("help", "convert", "auth", "course"))
                2 -> if (args[0].equals("convert", ignoreCase = true)) {
                    completions.add("<куда: vpc/lc>")
                }
                3 -> if (args[0].equals("convert", ignoreCase = true)) {
                    completions.add("<сумма>")
                }
            }
        }

        return completions.filter {
            it.startsWith(args.lastOrNull()?.lowercase() ?: "")
        }.sorted()
    }

    private fun startBackgroundChecks() {
        // Runs off the main thread, starting at once and then every 20 ticks. Payments are
        // processed before cleanup in each pass, so an invoice found paid is removed before its
        // age is checked.
        object : BukkitRunnable() {
            override fun run() {
                processAuthenticationInvoices()
                processPaymentInvoices()
                cleanupExpiredInvoices()
            }
        }.runTaskTimerAsynchronously(this, 0L, 20L) // Run every second
    }

    /**
     * Polls each pending auth invoice under the auth lock. A paid invoice is deleted remotely, its
     * link is saved, and all local traces are removed. Unpaid ones stay for the next pass or for
     * expiry.
     */
    private fun processAuthenticationInvoices() {
        synchronized(TO_AUTH_PLAYERS_INVOICES) {
            if (TO_AUTH_PLAYERS_INVOICES.isNotEmpty()) {
                val iterator = TO_AUTH_PLAYERS_INVOICES.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    try {
                        val result = VpcApi.get_invoice(entry.value)
                        if (result != null) {
                            val status = result["status"]
                            LOGGER.info("Auth invoice ${entry.value} status: $status")

                            // toString accepts either a boolean true or the string "true" from the
                            // response.
                            if (status != null && status.toString() == "true") {
                                LOGGER.info("Processing successful authentication")
                                VpcApi.delete_invoice(entry.value)
                                // Reads the requested VPC username from TO_AUTH_PLAYERS, which is
                                // kept in step with this map under the same lock.
                                DataManager.setPlayerVPCUsername(entry.key, TO_AUTH_PLAYERS[entry.key].toString())

                                val player = Bukkit.getPlayer(entry.key)
                                if (player != null) {
                                    Utils.send(player, "&aУспешная авторизация!")
                                }

                                TO_AUTH_PLAYERS.remove(entry.key)
                                INVOICE_CREATION_TIMES.remove(entry.value) // Remove from creation times
                                // Removes the entry through the iterator, because removing from
                                // the map itself while iterating would throw
                                // ConcurrentModificationException.
                                iterator.remove()
                            }
                        } else {
                            logger.warning("Received null result for auth invoice ${entry.value}")
                        }
                    } catch (e: Exception) {
                        // Errors are caught per entry, so one failing invoice does not stop the
                        // rest. It is retried on the next pass.
                        LOGGER.error("Error processing auth invoice ${entry.value}: ${e.message}")
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Same polling scheme as the auth pass, under the payment lock. A paid invoice triggers the
     * add-coins command for the stored LC amount and then clears its state.
     */
    private fun processPaymentInvoices() {
        synchronized(TO_PAY_INVOICES) {
            if (TO_PAY_INVOICES.isNotEmpty()) {
                val iterator = TO_PAY_INVOICES.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    try {
                        val result = VpcApi.get_invoice(entry.value)
                        if (result != null) {
                            val status = result["status"]
                            LOGGER.info("Payment invoice ${entry.value} status: $status")

                            if (status != null && status.toString() == "true") {
                                LOGGER.info("Processing successful payment")
                                VpcApi.delete_invoice(entry.value)
                                // The LC amount was fixed when the invoice was created, not at the
                                // moment of payment.
                                val amountLC = INVOICES_AMOUNT[entry.value]

                                val commandToAddCoins = COMMAND_ADD_COINS
                                    .replace("%player%", entry.key)
                                    .replace("%amount%", amountLC.toString())

                                // The command is sent to the main thread because this pass runs
                                // asynchronously, and Bukkit commands must run on the server
                                // thread. Errors inside it are only logged.
                                Bukkit.getScheduler().runTask(this, Runnable {
                                    try {
                                        CommandCapture.execute(commandToAddCoins)
                                    } catch (e: Exception) {
                                        LOGGER.error("Error executing coin addition command: ${e.message}")
                                        e.printStackTrace()
                                    }
                                })

                                INVOICES_AMOUNT.remove(entry.value)
                                INVOICE_CREATION_TIMES.remove(entry.value) // Remove from creation times
                                iterator.remove()
                            }
                        } else {
                            logger.warning("Received null result for payment invoice ${entry.value}")
                        }
                    } catch (e: Exception) {
                        LOGGER.error("Error processing payment invoice ${entry.value}: ${e.message}")
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    // Deletes unpaid invoices older than INVOICE_TIMEOUT_SECONDS
    private fun cleanupExpiredInvoices() {
        // Removes auth and payment invoices whose age exceeds the timeout, deleting each one
        // remotely, clearing local state and telling the player if they are online. Example: with
        // 300 seconds, an invoice created at time t is removed on the first pass after t + 300000
        // ms.
        val currentTime = System.currentTimeMillis()
        val timeoutMillis = INVOICE_TIMEOUT_SECONDS * 1000 // Convert seconds to milliseconds

        // Clean up expired authentication invoices
        synchronized(TO_AUTH_PLAYERS_INVOICES) {
            val authIterator = TO_AUTH_PLAYERS_INVOICES.entries.iterator()
            while (authIterator.hasNext()) {
                val entry = authIterator.next()
                val invoiceId = entry.value
                val creationTime = INVOICE_CREATION_TIMES[invoiceId]

                // Entries with no recorded creation time are skipped and never expire.
                if (creationTime != null) {
                    LOGGER.info("invoice ( $invoiceId ) left to live: ${timeoutMillis - (currentTime - creationTime)}")
                    if ((currentTime - creationTime) > timeoutMillis) {
                        LOGGER.info("Deleting expired auth invoice: $invoiceId")
                        try {
                            // A failed remote delete is only logged. The local entries below are
                            // removed anyway, so the invoice is not tried again.
                            VpcApi.delete_invoice(invoiceId)
                        } catch (e: Exception) {
                            LOGGER.error("Error deleting expired auth invoice $invoiceId: ${e.message}")
                        }

                        // Clean up auth player data
                        TO_AUTH_PLAYERS.remove(entry.key)
                        INVOICE_CREATION_TIMES.remove(invoiceId)
                        authIterator.remove()

                        // Notify player if online
                        val player = Bukkit.getPlayer(entry.key)
                        // Bukkit.getPlayer returns only online players. The isOnline check adds a
                        // second guard before messaging.
                        if (player != null && player.isOnline) {
                            Utils.send(player, "&cВаша авторизационная оплата истекла. Пожалуйста, попробуйте снова: /vpi auth <ник>")
                        }
                    }
                }
            }
        }

        // Clean up expired payment invoices
        synchronized(TO_PAY_INVOICES) {
            val paymentIterator = TO_PAY_INVOICES.entries.iterator()
            while (paymentIterator.hasNext()) {
                val entry = paymentIterator.next()
                val invoiceId = entry.value
                val creationTime = INVOICE_CREATION_TIMES[invoiceId]

                // Same expiry rule as for auth invoices. Here the stored LC amount is dropped
                // together with the invoice.
                if (creationTime != null) {
                    LOGGER.info("invoice ( $invoiceId ) left to live: ${timeoutMillis - (currentTime - creationTime)}")
                    if ((currentTime - creationTime) > timeoutMillis) {
                        LOGGER.info("Deleting expired payment invoice: $invoiceId")
                        try {
                            VpcApi.delete_invoice(invoiceId)
                        } catch (e: Exception) {
                            LOGGER.error("Error deleting expired payment invoice $invoiceId: ${e.message}")
                        }

                        // Clean up payment data
                        INVOICES_AMOUNT.remove(invoiceId)
                        INVOICE_CREATION_TIMES.remove(invoiceId)
                        paymentIterator.remove()

                        // Notify player if online
                        val player = Bukkit.getPlayer(entry.key)
                        if (player != null && player.isOnline) {
                            Utils.send(player, "&cВаша оплата истекла. Пожалуйста, создайте новую: /vpi convert lc <сумма>")
                        }
                    }
                }
            }
        }
    }
}
