package jp.meltatia.utils

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

/** Prints the body of the URL given as the first argument. */
fun main(args: Array<String>) {
    val client = HttpClient(CIO)
    println(client.getSync(args[0]).readTextSync())
    client.close()
}
