/*
 * Wraps Ktor's suspending client calls and response readers in runBlocking, so callers on ordinary
 * threads get results directly, and builds JsonModel objects from response text. The reified get
 * and post variants decode to any T, while the plain overloads fix T to HttpResponse, which the
 * text, byte and JSON readers below consume.
 */
package jp.meltatia.utils

import com.google.gson.JsonObject
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readBytes
import io.ktor.client.response.readText
import io.ktor.client.utils.HttpClientDefaultPool
import java.nio.ByteBuffer
import java.nio.charset.Charset
import jp.meltatia.jsonkt.JsonKt
import jp.meltatia.jsonkt.JsonModel
import kotlinx.coroutines.runBlocking
import kotlinx.io.pool.ObjectPool

/**
 * Blocks the calling thread until the request and decoding to T finish.
 */
inline fun <reified T> HttpClient.getSync(url: String, noinline block: HttpRequestBuilder.() -> Unit = {}): T = runBlocking {
    return@runBlocking get<T>(url, block)
}

fun HttpClient.getSync(url: String, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse = getSync<HttpResponse>(url, block)

inline fun <reified T> HttpClient.postSync(url: String, noinline block: HttpRequestBuilder.() -> Unit = {}): T = runBlocking {
    return@runBlocking post<T>(url, block)
}

fun HttpClient.postSync(url: String, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse = postSync<HttpResponse>(url, block)

fun HttpResponse.readTextSync(charset: Charset? = null, pool: ObjectPool<ByteBuffer> = HttpClientDefaultPool) = runBlocking {
    return@runBlocking readText(charset)
}

/**
 * A null count reads the whole body; otherwise it reads that fixed number of bytes.
 */
fun HttpResponse.readBytesSync(count: Int? = null) = runBlocking {
    return@runBlocking if (count == null) {
        readBytes()
    } else {
        readBytes(count)
    }
}

/**
 * T needs a public constructor taking one JsonObject, found by reflection; getConstructor throws
 * if there is none.
 */
inline fun <reified T: JsonModel> HttpResponse.parseJson(charset: Charset? = null, pool: ObjectPool<ByteBuffer> = HttpClientDefaultPool) = JsonKt.toJsonObject(readTextSync(charset, pool)).let { T::class.java.getConstructor(JsonObject::class.java).newInstance(it)!! }

/**
 * The body must be a JSON array, and each element goes to that same constructor.
 */
inline fun <reified T: JsonModel> HttpResponse.parseListJson(charset: Charset? = null, pool: ObjectPool<ByteBuffer> = HttpClientDefaultPool) = JsonKt.toJsonArray(readTextSync(charset, pool)).map { T::class.java.getConstructor(JsonObject::class.java).newInstance(it)!! }
