/*
 * Stand-in for the numbers service that the app rents numbers from (ApiService), for tests and the
 * start command: an HTTP server on loopback that keeps its countries (from countries.json beside
 * this file), devices and numbers in memory. It stands for the phone network too: sms() delivers a
 * text to a number. Play Store purchase tokens cannot be verified here, so a paid token is refused
 * unless the caller's own code has marked it with markPaid().
 */
package stubs

import com.brilelin.android.domain.util.RESPONSE_ERROR_REQUEST
import com.brilelin.android.domain.util.RESPONSE_ERROR_TRY_AGAIN
import com.brilelin.android.domain.util.RESPONSE_SUCCESS
import com.brilelin.android.domain.util.STATUS_SUCCESS
import com.brilelin.android.domain.util.STATUS_TIMEOUT
import com.brilelin.android.domain.util.STATUS_WAITING
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Random

class NumbersServer(
    /** A waiting number older than this times out. */
    private val timeoutMillis: Long = System.getProperty("stub.timeout.seconds", "600").toLong() * 1000
) {
    private class Line(val id: String, val number: String, val countryCode: String, val createdMillis: Long) {
        var status = STATUS_WAITING
        var sms = ""
    }

    private val gson = Gson()
    private val random = Random()
    private val countries: List<MutableMap<String, Any>> = gson.fromJson(
        File("stubs/countries.json").readText(), object : TypeToken<List<MutableMap<String, Any>>>() {}.type)
    private val devices = HashMap<String, MutableList<Line>>()
    private val paidTokens = HashSet<String>()
    private var lastId = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        handle("/vsim/url/t6310.php") { _ -> countries.map { HashMap(it).apply { put("qty", stock(it)) } } }
        handle("/vsim/url/t2466.php", ::numbers)
        handle("/vsim/url/t3282.php", ::purchase)
        handle("/vsim/url/t3131.php", ::delete)
        server.start()
    }

    fun stop() = server.stop(0)

    /** Marks a Play Store purchase token as paid, as a verified purchase would. */
    @Synchronized
    fun markPaid(token: String) {
        paidTokens += token
    }

    /** Delivers an SMS to a number if it is still waiting for one. */
    @Synchronized
    fun sms(number: String, text: String) {
        devices.values.flatten().find { it.number == number && expire(it).status == STATUS_WAITING }?.apply {
            status = STATUS_SUCCESS
            sms = text
        }
    }

    private fun numbers(query: Map<String, String>): Any {
        val deviceId = query["deviceID"]
            ?: return mapOf("response" to RESPONSE_ERROR_REQUEST, "nums" to emptyList<Any>(), "credit" to 0)
        val nums = devices[deviceId].orEmpty().map(::expire)
        return mapOf(
            "response" to RESPONSE_SUCCESS,
            "nums" to nums.map {
                mapOf("numberID" to it.id, "number" to it.number, "countryCode" to it.countryCode,
                    "status" to it.status, "sms" to it.sms, "created_at" to it.createdMillis / 1000)
            },
            "credit" to nums.count { it.status == STATUS_TIMEOUT })
    }

    private fun purchase(query: Map<String, String>): Any {
        val deviceId = query["deviceID"]
        val token = query["token"]
        val country = countries.find { it["country_code"] == query["countryCode"] }
        if (deviceId == null || token == null || country == null) return reply(RESPONSE_ERROR_REQUEST)
        if (stock(country) <= 0) return reply(RESPONSE_ERROR_TRY_AGAIN)
        val owned = devices.getOrPut(deviceId) { ArrayList() }
        if (token == "free") {
            val timedOut = owned.map(::expire).find { it.status == STATUS_TIMEOUT }
                ?: return reply(RESPONSE_ERROR_REQUEST)
            owned -= timedOut
        } else if (!paidTokens.remove(token)) {
            return reply(RESPONSE_ERROR_REQUEST)
        }
        val digits = (1..9).joinToString("") { random.nextInt(10).toString() }
        owned += Line((++lastId).toString(), "${country["country_phone_code"]}$digits",
            country["country_code"] as String, System.currentTimeMillis())
        country["qty"] = stock(country) - 1
        return reply(RESPONSE_SUCCESS)
    }

    private fun delete(query: Map<String, String>): Any {
        val number = devices[query["deviceID"]]?.find { it.id == query["numberID"] }
            ?: return reply(RESPONSE_ERROR_REQUEST)
        number.status = STATUS_TIMEOUT
        return reply(RESPONSE_SUCCESS)
    }

    private fun expire(number: Line): Line {
        if (number.status == STATUS_WAITING && System.currentTimeMillis() - number.createdMillis >= timeoutMillis) {
            number.status = STATUS_TIMEOUT
        }
        return number
    }

    private fun stock(country: Map<String, Any>) = (country["qty"] as Number).toInt()

    private fun reply(code: String) = mapOf("response" to code)

    private fun handle(path: String, answer: (Map<String, String>) -> Any) {
        server.createContext(path) { exchange: HttpExchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                val (key, value) = it.split('=', limit = 2)
                key to URLDecoder.decode(value, "UTF-8")
            }
            val body = synchronized(this) { gson.toJson(answer(query)) }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }
}
