package com.lanranex.kiosk.bridge

import fi.iki.elonen.NanoHTTPD

/**
 * NanoHTTPD adapter: translates HTTP requests into BridgeCore.handle() calls,
 * adding CORS headers so pages from any origin can call the local bridge.
 */
class NanoBridge(port: Int, private val core: BridgeCore) : NanoHTTPD("127.0.0.1", port) {

    override fun serve(session: IHTTPSession): Response {
        if (session.method == Method.OPTIONS) {
            val resp = newFixedLengthResponse(Response.Status.OK, "text/plain", "")
            return cors(resp)
        }
        val r = core.handle(session.uri, session.parameters ?: emptyMap())
        val status = when (r.status) {
            200 -> Response.Status.OK
            404 -> Response.Status.NOT_FOUND
            else -> Response.Status.INTERNAL_ERROR
        }
        // Always declare UTF-8 so clients decode non-ASCII text in bodies correctly.
        val resp = newFixedLengthResponse(status, withUtf8(r.mime), r.body)
        return cors(resp)
    }

    /** Ensures a `; charset=` on the mime so bodies are decoded as UTF-8.
     *  Idempotent: a mime that already names a charset is returned untouched. */
    private fun withUtf8(mime: String): String =
        if (mime.contains("charset", ignoreCase = true)) mime else "$mime; charset=utf-8"

    private fun cors(resp: Response): Response {
        resp.addHeader("Access-Control-Allow-Origin", "*")
        resp.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
        resp.addHeader("Access-Control-Allow-Headers", "*")
        return resp
    }
}
