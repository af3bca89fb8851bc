// Stand-in for the OAuth 2.0 / OpenID Connect authorization server (a sign-in service, not rebuilt),
// for the tests and the example only. Tokens and keys live in memory; every device code is approved at once.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Serves discovery, keys, device authorization, token, userinfo, introspect and revoke on 127.0.0.1. */
class AuthorizationServerStandIn(
    port: Int = System.getProperty("authServer.port", "0").toInt(),
) : Closeable {
    private class Grant(val clientId: String, val scope: String, val authTime: Long)
    private class Live(val grant: Grant, val exp: Long)
    private class Reply(val status: Int, val body: JsonObject?)

    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val kid = UUID.randomUUID().toString()
    private val random = SecureRandom()
    private val deviceCodes = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, Live>()
    private val refreshTokens = ConcurrentHashMap<String, Live>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    /** "http://127.0.0.1:<port>/oauth2/default"; the port is bound at construction. */
    val issuerUrl = "http://127.0.0.1:${server.address.port}$BASE"

    /** Starts serving; returns this. */
    fun start() = apply { server.start() }

    override fun close() = server.stop(0)

    private val routes: Map<String, Pair<String, (HttpExchange) -> Reply>> = mapOf(
        "/.well-known/openid-configuration" to ("GET" to { _ -> discovery() }),
        "/v1/keys" to ("GET" to { _ -> keys() }),
        "/v1/device/authorize" to ("POST" to { ex -> deviceAuthorize(form(ex)) }),
        "/v1/token" to ("POST" to { ex -> token(form(ex)) }),
        "/v1/userinfo" to ("GET" to { ex -> userInfo(ex) }),
        "/v1/introspect" to ("POST" to { ex -> introspect(form(ex)) }),
        "/v1/revoke" to ("POST" to { ex -> revoke(form(ex)) }),
    )

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val route = if (path.startsWith(BASE)) routes[path.removePrefix(BASE)] else null
        val reply = when {
            route == null -> error(404, "not_found", "No such endpoint: $path")
            route.first != exchange.requestMethod -> error(405, "invalid_request", "Method not allowed")
            else -> route.second(exchange)
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            val bytes = reply.body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun discovery() = Reply(200, buildJsonObject {
        put("issuer", issuerUrl)
        put("jwks_uri", "$issuerUrl/v1/keys")
        // Authorization and end_session endpoints are advertised, but routes has no entry for
        // them, so requests there get a 404 here, unlike a real OpenID provider, which serves
        // them.
        listOf("authorization" to "authorize", "token" to "token", "userinfo" to "userinfo",
            "introspection" to "introspect", "revocation" to "revoke", "end_session" to "logout",
            "device_authorization" to "device/authorize",
        ).forEach { (name, path) -> put("${name}_endpoint", "$issuerUrl/v1/$path") }
    })

    private fun keys() = Reply(200, buildJsonObject {
        val key = keyPair.public as RSAPublicKey
        put("keys", buildJsonArray {
            add(buildJsonObject {
                put("kty", "RSA")
                put("alg", "RS256")
                put("use", "sig")
                put("kid", kid)
                put("n", unsigned(key.modulus))
                put("e", unsigned(key.publicExponent))
            })
        })
    })

    private fun deviceAuthorize(form: Map<String, String>): Reply {
        val clientId = form["client_id"] ?: return error(401, "invalid_client", "client_id is required")
        val deviceCode = randomToken()
        val userCode = "%08d".format(random.nextInt(100_000_000))
        deviceCodes[deviceCode] = Grant(clientId, form["scope"].orEmpty(), now())
        val verification = "$issuerUrl/activate"
        return Reply(200, buildJsonObject {
            put("device_code", deviceCode)
            put("user_code", userCode)
            put("verification_uri", verification)
            put("verification_uri_complete", "$verification?user_code=$userCode")
            put("expires_in", 600)
            put("interval", 5)
        })
    }

    private fun token(form: Map<String, String>): Reply {
        // Only the presence of client_id is checked, not that it matches the grant's client. RFC
        // 6749 requires a server to refuse a refresh token issued to a different client.
        if (form["client_id"] == null) return error(401, "invalid_client", "client_id is required")
        val grant = when (form["grant_type"]) {
            // The code is approved at once and its expires_in is never enforced. An RFC 8628
            // server answers authorization_pending until the user approves, and expired_token once
            // the code has expired.
            DEVICE_GRANT -> deviceCodes[form["device_code"]]
                ?: return error(400, "invalid_grant", "The device code is invalid or expired.")
            "refresh_token" -> live(refreshTokens, form["refresh_token"])?.grant
                ?: return error(400, "invalid_grant", "The refresh token is invalid or expired.")
            else -> return error(400, "unsupported_grant_type", "Unsupported grant_type: ${form["grant_type"]}")
        }
        val scopes = grant.scope.split(' ')
        val iat = now()
        val accessToken = randomToken()
        accessTokens[accessToken] = Live(grant, iat + 3600)
        val refreshToken = if ("offline_access" in scopes) randomToken() else null
        refreshToken?.let { refreshTokens[it] = Live(grant, iat + REFRESH_LIFETIME) }
        val deviceSecret = if ("device_sso" in scopes) randomToken() else null
        return Reply(200, buildJsonObject {
            put("token_type", "Bearer")
            put("expires_in", 3600)
            put("access_token", accessToken)
            put("scope", grant.scope)
            refreshToken?.let { put("refresh_token", it) }
            if ("openid" in scopes) put("id_token", idToken(grant, iat, accessToken, deviceSecret))
            deviceSecret?.let { put("device_secret", it) }
        })
    }

    private fun idToken(grant: Grant, iat: Long, accessToken: String, deviceSecret: String?): String {
        val header = buildJsonObject {
            put("alg", "RS256")
            put("kid", kid)
            put("typ", "JWT")
        }
        val claims = buildJsonObject {
            put("iss", issuerUrl)
            put("aud", grant.clientId)
            put("sub", USER_ID)
            put("iat", iat)
            put("exp", iat + 3600)
            put("auth_time", grant.authTime)
            put("at_hash", halfHash(accessToken))
            deviceSecret?.let { put("ds_hash", halfHash(it)) }
        }
        val input = b64(header.toString().toByteArray()) + "." + b64(claims.toString().toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keyPair.private)
            update(input.toByteArray(Charsets.US_ASCII))
            sign()
        }
        return input + "." + b64(signature)
    }

    private fun userInfo(exchange: HttpExchange): Reply {
        val token = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }
        if (live(accessTokens, token?.removePrefix("Bearer ")) == null) {
            exchange.responseHeaders.add("WWW-Authenticate", "Bearer error=\"invalid_token\"")
            return error(401, "invalid_token", "The access token is invalid.")
        }
        return Reply(200, buildJsonObject {
            put("sub", USER_ID)
            put("name", "Test User")
            put("email", "user-1@example.com")
        })
    }

    /**
     * No caller authentication is asked for here. RFC 7662 requires an introspection endpoint to
     * demand some form of authorization.
     */
    private fun introspect(form: Map<String, String>): Reply {
        val token = form["token"].orEmpty()
        val access = live(accessTokens, token)
        val found = access ?: live(refreshTokens, token)
        return Reply(200, buildJsonObject {
            put("active", found != null)
            if (found != null) {
                put("client_id", found.grant.clientId)
                put("sub", USER_ID)
                put("scope", found.grant.scope)
                if (access != null) put("token_type", "Bearer")
                put("exp", found.exp)
            }
        })
    }

    private fun revoke(form: Map<String, String>): Reply {
        val token = form["token"] ?: return error(400, "invalid_request", "token is required")
        accessTokens.remove(token)
        refreshTokens.remove(token)
        return Reply(200, null)
    }

    private fun live(tokens: Map<String, Live>, token: String?): Live? =
        token?.let { tokens[it] }?.takeIf { it.exp > now() }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2).map { p -> URLDecoder.decode(p, Charsets.UTF_8) }
            parts[0] to parts.getOrElse(1) { "" }
        }

    private fun error(status: Int, error: String, description: String) = Reply(status, buildJsonObject {
        put("error", error)
        put("error_description", description)
    })

    private fun randomToken() = b64(ByteArray(32).also { random.nextBytes(it) })

    private fun halfHash(token: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.US_ASCII))
        return b64(digest.copyOf(digest.size / 2))
    }

    private fun unsigned(value: BigInteger): String =
        b64(value.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it })

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun now() = System.currentTimeMillis() / 1000

    private companion object {
        const val BASE = "/oauth2/default"
        const val DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
        const val USER_ID = "user-1"
        const val REFRESH_LIFETIME = 30L * 24 * 3600
    }
}
