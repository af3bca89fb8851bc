/*
 * Runs one device-authorization sign-in against the server started here, then keeps the resulting
 * token and exercises it. Storage is a token database file plus a sibling file holding the default
 * credential id; both outlive the run. Ids from earlier runs are therefore read before signing in.
 * The token is then stored as the default, read through user info, refreshed, introspected and
 * revoked. The manager and database are closed inside the server's block, so the server stays up
 * for every call.
 */
package example

import com.okta.authfoundation.client.OAuth2ClientConfiguration
import com.okta.authfoundation.client.jvm.AuthFoundationResult
import com.okta.authfoundation.client.kmp.OAuth2Client
import com.okta.authfoundation.credential.jvm.TokenCredentialManager
import com.okta.authfoundation.credential.kmp.FileDefaultCredentialIdStore
import com.okta.authfoundation.credential.kmp.storage.RoomTokenStorage
import com.okta.authfoundation.credential.kmp.storage.TokenDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import stubs.AuthorizationServerStandIn
import stubs.JdbcSQLiteDriver

/**
 * Signs in with the device flow against the authorization server stand-in, stores the token in a
 * database file (the first argument, or target/example-tokens.db) and uses it.
 */
fun main(args: Array<String>) = runBlocking {
    // absoluteFile makes parentFile non-null even for a bare name such as "tokens.db".
    val dbFile = File(args.firstOrNull() ?: "target/example-tokens.db").absoluteFile
    // Creates the folder the database file needs; if it already exists, the false result is
    // ignored.
    dbFile.parentFile.mkdirs()
    // use closes the server when the block ends, also when a call throws.
    AuthorizationServerStandIn().start().use { server ->
        val client = OAuth2Client.createFromConfiguration(OAuth2ClientConfiguration(server.issuerUrl, "example-client"))
        val database = TokenDatabase.build(dbFile.path, JdbcSQLiteDriver())
        // The default id lives beside the database, e.g. target/example-tokens.db.default.
        val manager = TokenCredentialManager(
            client, RoomTokenStorage(database.tokenDao()), FileDefaultCredentialIdStore(File("${dbFile.path}.default")),
        )
        // Read before the new sign-in, so it lists only ids kept by earlier runs.
        val earlier = (manager.allIds() as AuthFoundationResult.Success).result
        if (earlier.isNotEmpty()) println("Stored by earlier runs: $earlier")

        // offline_access asks for the refresh token that the refresh and revoke steps below rely
        // on.
        val device = client.deviceAuthorizationRequest(
            mapOf("client_id" to "example-client", "scope" to "openid offline_access device_sso"),
        ).getOrThrow()
        println("Device authorization: enter ${device.userCode} at ${device.verificationUri}")
        val token = client.tokenRequest(
            mapOf(
                "client_id" to "example-client",
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                "device_code" to device.deviceCode,
            ),
        ).getOrThrow()
        val tokenData = manager.createTokenData(
            token.accessToken, token.tokenType, token.expiresIn, token.scope, token.refreshToken, token.idToken, token.deviceSecret,
        )
        val credential = (manager.store(tokenData) as AuthFoundationResult.Success).result
        manager.setDefault(credential)
        println("Stored token ${credential.id} as the default")

        println("User info: ${client.getUserInfo(credential.token.accessToken).getOrThrow().claims}")
        // The new token is stored under the same credential id.
        val refreshed = credential.refreshToken().getOrThrow()
        println("Refreshed: expires in ${refreshed.expiresIn} s")
        // Introspects the refreshed access token, not the first one.
        println("Introspection: active = ${client.introspectToken("access_token", refreshed.accessToken).getOrThrow().active}")
        client.revokeToken(refreshed.refreshToken!!).getOrThrow()
        println("Revoked the refresh token")
        manager.close()
        database.close()
    }
}
