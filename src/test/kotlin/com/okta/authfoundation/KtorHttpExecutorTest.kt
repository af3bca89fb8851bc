/*
 * Runs KtorHttpExecutor against a JDK HttpServer on a free loopback port. The server records the
 * method, raw query, X-Test header and body of each request it receives. One test sends a form
 * request and a raw-body request and checks both the response fields and what the server recorded.
 * The other checks that a refused connection comes back as a failed Result instead of throwing.
 */
package com.okta.authfoundation

import com.okta.authfoundation.api.http.ApiFormRequest
import com.okta.authfoundation.api.http.ApiRequestBody
import com.okta.authfoundation.api.http.ApiRequestMethod
import com.okta.authfoundation.api.http.KtorHttpExecutor
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class KtorHttpExecutorTest {
    @Test
    fun sendsFormAndRawBodiesAndReturnsTheResponse() = runBlocking {
        val seen = mutableListOf<String>()
        // Port 0 lets the system pick a free port, which is read back later through address.port.
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/echo") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                // Each entry reads "METHOD query header body"; when the header is missing,
                // getFirst gives null and the entry prints "null".
                seen += "${exchange.requestMethod} ${exchange.requestURI.rawQuery} ${exchange.requestHeaders.getFirst("X-Test")} $body"
                exchange.responseHeaders.add("Content-Type", "text/plain")
                exchange.responseHeaders.add("X-Reply", "yes")
                val reply = "reply".encodeToByteArray()
                // The declared length is 5, which is the contentLength that the test checks.
                exchange.sendResponseHeaders(201, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${httpServer.address.port}/echo?a=1"
            val response = KtorHttpExecutor().execute(object : ApiFormRequest {
                override fun method() = ApiRequestMethod.POST
                override fun url() = url
                override fun query() = mapOf("b" to "2")
                override fun headers() = mapOf("X-Test" to listOf("h"))
                override fun formParameters() = mapOf("k" to listOf("v 1"))
            }).getOrThrow()
            assertEquals(201, response.statusCode)
            assertEquals("reply", response.body.decodeToString())
            // Header names are matched ignoring case, so the check does not depend on how the
            // response headers are cased.
            assertEquals(listOf("yes"), response.headers.entries.single { it.key.equals("X-Reply", true) }.value)
            assertEquals(5L, response.contentLength)
            assertTrue(response.contentType.startsWith("text/plain"))

            KtorHttpExecutor().execute(object : ApiRequestBody {
                override fun method() = ApiRequestMethod.POST
                override fun url() = url
                override fun contentType() = "application/json"
                override fun body(): Any? = null
            }).getOrThrow()
            // For the form request, the URL's a=1 is followed by the extra b=2, and the space in
            // "v 1" is form-encoded as "+". The raw request adds no query or header and sends an
            // empty body for a null body().
            assertEquals(listOf("POST a=1&b=2 h k=v+1", "POST a=1 null "), seen)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            httpServer.stop(0)
        }
    }

    @Test
    fun refusedConnectionIsAFailedResult() = runBlocking {
        val result = KtorHttpExecutor().execute(object : ApiFormRequest {
            override fun method() = ApiRequestMethod.POST
            // Nothing is expected to listen on loopback port 1, so the connection is refused.
            override fun url() = "http://127.0.0.1:1/"
            override fun formParameters() = emptyMap<String, List<String>>()
        })
        assertTrue(result.isFailure)
    }
}
