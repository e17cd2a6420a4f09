/*
 * Runs WebClient against a local JDK HttpServer on a free port, with Constants.BASE_URL pointed at
 * it and a token and user id stored in prefs. The /v2/ok context echoes the query, headers and
 * body it received as JSON, so the test can check what WebClient sent. /v2/empty answers an error
 * code, and any other path answers 500 with a body that is not JSON. await turns the callback pair
 * into a single result by idling until either callback has fired.
 */
package com.garnedex.whatscap2.api

import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Screens
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class WebClientTest {
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun startServer() {
        // /v2/ok echoes what it got; /v2/empty ends a list; /v2/broken fails without a code
        server.createContext("/v2/") { exchange ->
            val (status, body) = when (exchange.requestURI.path) {
                "/v2/ok" -> 200 to """{"query": "${exchange.requestURI.rawQuery}", "token": "${exchange.requestHeaders.getFirst("X-Token")}",
                    "user": "${exchange.requestHeaders.getFirst("X-User-Id")}", "agent": "${exchange.requestHeaders.getFirst("User-Agent")}",
                    "type": "${exchange.requestHeaders.getFirst("Content-Type")}", "body": "${exchange.requestBody.reader().readText()}"}"""
                "/v2/empty" -> 400 to """{"code": 100, "message": "no more item"}"""
                else -> 500 to "broken"
            }
            val bytes = body.toByteArray()
            // The declared length is the body's encoded byte count, matching what is written next.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The server runs before each test, so its port is known before BASE_URL is built.
        Constants.BASE_URL = "http://127.0.0.1:${server.address.port}/v2"
        App.prefs.token = "tok"
        App.prefs.userId = "7"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Either callback stores its argument, so a JsonObject result means success and an ApiError
     * means failure.
     */
    private fun await(request: (ApiResponse) -> Unit): Any {
        var result: Any? = null
        request(object : ApiResponse {
            override fun onSuccess(resp: JsonObject) { result = resp }
            override fun onError(error: ApiError) { result = error }
        })
        Screens.idleUntil { result != null }
        return result!!
    }

    @Test
    fun answersAndErrorAnswersReachTheirCallbacks() {
        val got = await { WebClient.get("/ok", linkedMapOf("page" to 2, "ids" to listOf("a", "b"), "none" to null), it) } as JsonObject
        // The null parameter is dropped, and the list repeats its key once per element, all in map
        // order.
        assertEquals("page=2&ids=a&ids=b", got["query"].asString)
        assertEquals("tok", got["token"].asString)
        assertEquals("7", got["user"].asString)
        assertEquals(Constants.USER_AGENT, got["agent"].asString)

        val form = await { WebClient.post("/ok", null, linkedMapOf("name" to "a b"), it) } as JsonObject
        assertEquals("application/x-www-form-urlencoded", form["type"].asString)
        // The form body encodes a space as %20, not +.
        assertEquals("name=a%20b", form["body"].asString)

        // A 400 answer with code 100 maps to ApiErrorCode.NO_MORE_ITEM. A 500 answer that is not
        // JSON keeps its HTTP status as the code.
        assertEquals(ApiErrorCode.NO_MORE_ITEM, (await { WebClient.get("/empty", response = it) } as ApiError).code)
        assertEquals(500, (await { WebClient.get("/broken", response = it) } as ApiError).code)
    }

    @Test
    fun aNetworkFailureIsANetworkError() {
        // Opening and closing a ServerSocket yields a port with nothing listening on it, so the
        // connection fails.
        val port = ServerSocket(0).use { it.localPort }
        val error = await { WebClient.get("http://127.0.0.1:$port/v2/ok", response = it) } as ApiError
        assertEquals(ApiErrorCode.NETWORK_ERROR, error.code)
    }
}
