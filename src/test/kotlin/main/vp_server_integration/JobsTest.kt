/*
 * Drives the plug-in end to end through StandInServer and a Wallet. Each test writes
 * config.properties, and for linked players data.properties, then loads the plug-in. It types
 * console or player lines and checks the printed text and the wallet balances. Invoices are paid
 * straight at the wallet as alice, and await waits for the lines that timer tasks print later.
 * After each test the server and wallet stop and the plug-in's shared maps are cleared.
 */
package main.vp_server_integration

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory

import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import standin.StandInServer
import standin.Wallet

// Each job typed as a player would, on the stand-in server that loads the plug-in from the test class path
class JobsTest {
    private val folder = createTempDirectory().toFile()
    private val dataFolder = File(folder, "plugins/Vp_server_integration")
    private val output = ByteArrayOutputStream()
    private val wallet = Wallet(0, "test:test:100", "alice:pw:50")
    private var server: StandInServer? = null

    private fun start(vararg settings: String) {
        // A restart first stops the running server, running onDisable, so tests can reload the
        // plug-in to check what it kept.
        server?.stop()
        if (settings.isNotEmpty()) {
            dataFolder.mkdirs()
            // The prefix puts user_api_url ahead of the given settings. With no settings no file
            // is written, so the plug-in writes its defaults.
            File(dataFolder, "config.properties").writeText(settings.joinToString("\n", "user_api_url=${wallet.url()}\n"))
        }
        // The test class loader holds plugin.yml and the plug-in classes, so load enables the
        // plug-in without a jar.
        server = StandInServer(folder, PrintStream(output, true, "UTF-8")).apply { load(JobsTest::class.java.classLoader) }
    }

    // A linked player Steve with 100 of the server's money, at a static course of 10
    private fun startLinked(vararg settings: String) {
        dataFolder.mkdirs()
        File(dataFolder, "data.properties").writeText("Steve=alice")
        // A static course of 10 is used in the worked examples below: 20 money converts to 20 / 10
        // = 2 VPC, less 5% commission, giving 1.9.
        start("course_mode=static", "course_static_value=10", *settings)
        type("/eco give Steve 100")
    }

    private fun said() = output.toString(Charsets.UTF_8)

    private fun type(line: String): String {
        val before = output.size()
        server!!.console(line)
        // Only the bytes printed after this line started are returned; a timer task printing
        // meanwhile could also land in them.
        return output.toByteArray().let { String(it, before, it.size - before, Charsets.UTF_8) }
    }

    private fun await(done: () -> Boolean) {
        // Polls every 100 ms for up to 5 seconds, failing with the whole server output so the
        // missing line can be found.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out, the server said:\n${said()}" }
            Thread.sleep(100)
        }
    }

    /**
     * Registers a command that answers each sender with one line, letting a test fake another
     * plug-in's command and see who ran it.
     */
    private fun command(name: String, answer: (CommandSender) -> String) = server!!.register(object : Command(name) {
        override fun execute(sender: CommandSender, commandLabel: String, args: Array<String>) = true.also { sender.sendMessage(answer(sender)) }
    })

    /**
     * The id is the word after the amount in the printed /vpc pay test line; !! fails the test
     * when no such line was printed.
     */
    private fun invoiceId(prompt: String) = Regex("/vpc pay test \\S+ ([\\w-]+)").find(prompt)!!.groupValues[1]

    private fun pay(invoiceId: String) = wallet.handle("pay_invoice", mapOf("username" to "alice", "user_token" to "pw", "invoice_id" to invoiceId))

    private fun balance(user: String) = (wallet.handle("user_in_db", mapOf("username" to user)) as Map<*, *>)["balance"] as Double

    @AfterEach
    fun stop() {
        server?.stop()
        wallet.stop()
        // These companion maps outlive the server, so without clearing them one test's pending
        // invoices would reach the next.
        Vp_server_integration.run { listOf(TO_AUTH_PLAYERS, TO_AUTH_PLAYERS_INVOICES, TO_PAY_INVOICES, INVOICES_AMOUNT, INVOICE_CREATION_TIMES) }.forEach { it.clear() }
    }

    @Test
    fun `first start writes and loads the default config, which a malformed number falls back to, and registers vpi`() {
        start()
        assertTrue("# For get extra output" in File(dataFolder, "config.properties").readText())
        assertEquals("http://127.0.0.1:8010/api/", Vp_server_integration.USER_API_URL)
        // The console is refused, which shows that vpi is registered and answers.
        assertTrue("Только игроки могут выполнять данные команды." in type("/vpi"))
        start("course_mode=static")
        // An unparsable number makes the whole config fall back to the defaults, so
        // course_mode=static is dropped as well.
        start("course_mode=static", "local_currency_minimum=abc")
        assertEquals("dynamic", Vp_server_integration.COURSE_MODE)
    }

    @Test
    fun `vpi and vpi help show the help`() {
        start()
        assertTrue("Использование команд:" in type("Steve /vpi"))
        assertTrue("/vpi course" in type("Steve /vpi help"))
    }

    @Test
    fun `tab completion offers the subcommands and their arguments`() {
        start()
        assertTrue("[auth, convert, course, help]" in type("Steve tab /vpi "))
        assertTrue("[convert, course]" in type("Steve tab /vpi c"))
        assertTrue("[<сумма>]" in type("Steve tab /vpi convert vpc "))
    }

    @Test
    fun `static course applies the commission`() {
        start("course_mode=static", "course_static_value=1000")
        // The base course of 1000 is shown 5% lower one way and 5% higher the other: 950 and 1050.
        assertTrue("VPC->LC = 950.0 | LC->VPC = 1050.0" in type("Steve /vpi course"))
    }

    @Test
    fun `dynamic course divides the Essentials server total by the wallet balance`() {
        start("course_mode=dynamic")
        assertTrue("Произошла ошибка при расчёте курса" in type("Steve /vpi course"))
        type("/eco give Steve 200")
        // A server total of 200 gives a course of 2, shown as 1.9 and 2.1 after the commission.
        assertTrue("VPC->LC = 1.9 | LC->VPC = 2.1" in type("Steve /vpi course"))
    }

    @Test
    fun `dynamic course reads the number that a custom command prints`() {
        start("course_dynamic_command=total")
        command("total") { "300" }
        // The 300 that the command prints is used as the server total: a course of 3, shown as
        // 2.85 and 3.15.
        assertTrue("VPC->LC = 2.85 | LC->VPC = 3.15" in type("Steve /vpi course"))
    }

    @Test
    fun `auth links the player once the invoice is paid and keeps the link`() {
        start("course_mode=dynamic")
        assertTrue("/vpi auth <ник>" in type("Steve /vpi auth"))
        val prompt = type("Steve /vpi auth alice")
        assertTrue("0.001 VPC" in prompt)
        // Asking again while unpaid gives back the same invoice instead of creating a second one.
        assertEquals(invoiceId(prompt), invoiceId(type("Steve /vpi auth alice")))
        pay(invoiceId(prompt))
        await { "Успешная авторизация!" in said() }
        // Reloading reads data.properties again, so the link made before the restart is still
        // known.
        start("course_mode=dynamic")
        assertTrue("Вы уже авторизованы!" in type("Steve /vpi auth alice"))
    }

    @Test
    fun `convert vpc takes the money and pays VPC to the linked wallet`() {
        startLinked()
        assertTrue("1.9000 VPC  (click: /vpi convert vpc 20.0 confirm)" in type("Steve /vpi convert vpc 20"))
        type("Steve /vpi convert vpc 20 confirm")
        assertTrue("Steve, $80.0" in type("/baltop"))
        // alice starts at 50 and receives 1.9, giving 51.9, while Steve's 100 drops by the 20
        // converted.
        assertEquals(51.9, balance("alice"), 1e-9)
    }

    @Test
    fun `convert refuses unlinked players, wrong directions, small amounts and missing money`() {
        startLinked()
        assertTrue("Вы должны авторизоваться сначала" in type("Alex /vpi convert vpc 20"))
        assertTrue("Неверное направление" in type("Steve /vpi convert usd 20"))
        assertTrue("Слишком маленькая входная или выходная сумма." in type("Steve /vpi convert vpc 0.5"))
        // Steve has only 100, so taking 500 fails and no VPC is sent; alice's unchanged 50 proves
        // it.
        assertTrue("Возможно недостаточно средств." in type("Steve /vpi convert vpc 500 confirm"))
        assertEquals(50.0, balance("alice"))
    }

    @Test
    fun `command_remove_mode player runs the remove command as the player and checks its answer`() {
        startLinked("command_remove_mode=player", "command_remove_coins=take %amount%")
        val senders = mutableListOf<CommandSender>()
        command("take") { senders += it; "Error: not enough" }
        // The take command's error answer is read as missing money, even though the command itself
        // ran.
        assertTrue("Возможно недостаточно средств." in type("Steve /vpi convert vpc 20 confirm"))
        assertTrue(senders.single() is Player && senders.single().name == "Steve")
        assertEquals(50.0, balance("alice"))
    }

    @Test
    fun `convert lc gives the money, commission taken off, once its invoice is paid`() {
        startLinked()
        val prompt = type("Steve /vpi convert lc 2")
        // 2 VPC at a course of 10 is 20, less 5% commission, giving 19; paying brings Steve from
        // 100 to 119.
        assertTrue("2.0 VPC в 19.0000" in prompt)
        // While an invoice is pending, a new amount is ignored and the same prompt is printed.
        assertEquals(prompt, type("Steve /vpi convert lc 5"))
        pay(invoiceId(prompt))
        await { "Steve, $119.0" in type("/baltop") }
    }

    @Test
    fun `unpaid invoices expire at the wallet and the player is told`() {
        // A timeout of 0 makes both invoices expire at the first check, which deletes them at the
        // wallet.
        startLinked("invoice_timeout_seconds=0")
        val auth = invoiceId(type("Alex /vpi auth bob"))
        val payment = invoiceId(type("Steve /vpi convert lc 2"))
        await { "Ваша авторизационная оплата истекла" in said() && "Ваша оплата истекла" in said() }
        assertNull(wallet.handle("get_invoice", mapOf("invoice_id" to auth)))
        assertNull(wallet.handle("get_invoice", mapOf("invoice_id" to payment)))
    }
}
