/*
 * Checks NetworkClient against the server at StandIn.url. parseHttpError splits an "HTTP <status>:
 * <body>" message into status, code and text. A refused strict call throws HttpFailure carrying
 * the server's body. The helpers that callers use without try/catch turn failures into null, false
 * or empty results.
 */
package br.com.renlelor.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    @Test
    fun parseHttpErrorReadsStatusCodeAndTextOfEveryForm() {
        assertEquals(Triple(409, "name_taken", "Esse nome já está ocupado."),
            NetworkClient.parseHttpError("HTTP 409: {\"code\":\"name_taken\",\"detail\":\"Esse nome já está ocupado.\"}"))
        // An empty "message" does not count, so the text comes from the "error" field.
        assertEquals(Triple(400, "", "falhou"), NetworkClient.parseHttpError("HTTP 400: {\"message\":\"\",\"error\":\"falhou\"}"))
        // A body that is not JSON comes back trimmed of its spaces and newline, with an empty
        // code.
        assertEquals(Triple(502, "", "Bad Gateway"), NetworkClient.parseHttpError("HTTP 502:  Bad Gateway\n"))
        // Without the "HTTP n:" prefix the status is 0 and the whole message becomes the text.
        assertEquals(Triple(0, "", "Link inválido"), NetworkClient.parseHttpError("Link inválido"))
        assertEquals(Triple(0, "", ""), NetworkClient.parseHttpError(null))
    }

    @Test
    fun aRefusedCallThrowsHttpFailureWithTheServersBody() {
        try {
            NetworkClient.fetchMyProfileStrict(StandIn.url, "token-que-nao-existe")
            fail("a revoked token must fail")
        } catch (e: NetworkClient.HttpFailure) {
            assertEquals(401, e.status)
            assertTrue(e.message!!.startsWith("HTTP 401: {"))
            // The thrown message round-trips through parseHttpError, so the body after the prefix
            // stays parseable.
            assertEquals(401 to "unauthorized", NetworkClient.parseHttpError(e.message).let { it.first to it.second })
        }
    }

    @Test
    fun theCallsWithoutTryCatchAtTheirCallersNeverThrow() {
        // The calls below take no token argument and read this one, so the server refuses every
        // one of them.
        NetworkClient.setCurrentAuthToken("token-que-nao-existe")
        assertNull(NetworkClient.getGroupHttp(StandIn.url, "grupo-inexistente", "eu"))
        assertFalse(NetworkClient.leaveGroupHttp(StandIn.url, "grupo-inexistente", "eu"))
        assertTrue(NetworkClient.fetchUserKeys(StandIn.url, "alguem").isEmpty())
        assertNull(NetworkClient.getMiniAppConsentHttp(StandIn.url, "app", "v1", "token-que-nao-existe"))
        // A dead token means the session is already gone on the server.
        assertTrue(NetworkClient.logoutDeviceSessionHttp(StandIn.url, "token-que-nao-existe"))
        // An unreachable server gives false, unlike the refused token above.
        assertFalse(NetworkClient.logoutDeviceSessionHttp("https://127.0.0.1:1", "t"))
    }
}
