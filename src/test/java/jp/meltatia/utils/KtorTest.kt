/*
 * Checks the synchronous HTTP helpers against a local server that each test instance starts. The
 * server answers a GET with a fixed body chosen by path and echoes a POST body back, so every
 * assertion knows the exact bytes to expect. url builds addresses from the server's given port,
 * and stop closes the client and the server after each test.
 */
package jp.meltatia.utils

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.InetSocketAddress
import jp.meltatia.jsonkt.JsonModel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class Item(json: JsonObject) : JsonModel {
    val name: String = json["name"].asString
}

class KtorTest {
    private val bodies = mapOf("/text" to "é", "/obj" to """{"name":"a"}""", "/list" to """[{"name":"a"},{"name":"b"}]""")
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            // getValue throws for any GET path not in bodies.
            val body = if (it.requestMethod == "POST") it.requestBody.readBytes() else bodies.getValue(it.requestURI.path).toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        start()
    }
    private val client = HttpClient(CIO)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @AfterTest
    fun stop() {
        client.close()
        server.stop(0)
    }

    @Test
    fun getSyncGivesTheResponseOrTheTypedBody() {
        assertEquals(200, client.getSync(url("/obj")).status.value)
        assertEquals("""{"name":"a"}""", client.getSync<String>(url("/obj")))
    }

    @Test
    fun postSyncSendsTheBody() {
        assertEquals("hi", client.postSync(url("/")) { body = "hi" }.readTextSync())
        assertEquals("yo", client.postSync<String>(url("/")) { body = "yo" })
    }

    @Test
    fun readTextSyncTakesTheGivenCharsetOrTheDefault() {
        // Without a charset, each of é's two UTF-8 bytes becomes its own char, as in Latin-1,
        // giving Ã©.
        assertEquals("Ã©", client.getSync(url("/text")).readTextSync())
        assertEquals("é", client.getSync(url("/text")).readTextSync(Charsets.UTF_8))
    }

    @Test
    fun readBytesSyncReadsAllOrCount() {
        // {"name":"a"} is 12 bytes, and a count of 4 reads only the first four.
        assertEquals(12, client.getSync(url("/obj")).readBytesSync().size)
        assertEquals("{\"na", String(client.getSync(url("/obj")).readBytesSync(4)))
    }

    @Test
    fun parseJsonBuildsTheModel() {
        assertEquals("a", client.getSync(url("/obj")).parseJson<Item>().name)
    }

    @Test
    fun parseListJsonBuildsEachModel() {
        assertEquals(listOf("a", "b"), client.getSync(url("/list")).parseListJson<Item>().map { it.name })
    }
}
