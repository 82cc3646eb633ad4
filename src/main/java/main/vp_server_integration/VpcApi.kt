/*
 * Sends each wallet request as a JSON POST to USER_API_URL plus the route name, returning the
 * decoded JSON object. All five public methods go through call, which adds the configured username
 * and user_token to every body. Any status other than 200 throws with the response body, and the
 * blocking send returns only once the wallet has answered.
 */
package main.vp_server_integration

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import com.google.gson.Gson

import main.vp_server_integration.Vp_server_integration.Companion.USERNAME
import main.vp_server_integration.Vp_server_integration.Companion.USER_API_URL
import main.vp_server_integration.Vp_server_integration.Companion.USER_TOKEN

// Client of the VPC wallet's UserAPI: one POST route per call, JSON both ways, acting as `username`
object VpcApi {
    private val gson = Gson()
    private val client = HttpClient.newHttpClient()

    @Suppress("UNCHECKED_CAST")
    private fun call(route: String, vararg fields: Pair<String, Any>): Map<String, Any>? {
        // Adding the pairs to the map lets a field override a key, so user_in_db's "username"
        // replaces USERNAME with the name being looked up.
        val body = gson.toJson(mapOf<String, Any>("username" to USERNAME, "user_token" to USER_TOKEN) + fields)
        val request = HttpRequest.newBuilder(URI.create(USER_API_URL + route))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw Exception("UserAPI $route: ${response.body()}")
        // A JSON body of null decodes to null here rather than to an empty map.
        return gson.fromJson(response.body(), Map::class.java) as Map<String, Any>?
    }

    fun user_in_db(username: String) = call("user_in_db", "username" to username)

    /**
     * The !! throws when the wallet answers with JSON null, while a body without an id gives the
     * string "null".
     */
    fun create_invoice(amount: Double) = call("create_invoice", "amount" to amount)!!["id"].toString()

    fun get_invoice(invoiceId: String) = call("get_invoice", "invoice_id" to invoiceId)

    fun delete_invoice(invoiceId: String) = call("delete_invoice", "invoice_id" to invoiceId)

    fun transfer_coins(toUser: String, amount: Double) = call("transfer_coins", "to_user" to toUser, "amount" to amount)
}
