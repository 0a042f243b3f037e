/*
 * Scales a bitmap to at most 1280 px wide, compresses it to JPEG and posts it as one multipart
 * form field to the imgur image endpoint, returning the link from the JSON reply. encode runs
 * first, then uploadToImgur writes the body, reads the reply and disconnects; any exception along
 * the way becomes null.
 */
package com.lanranex.kiosk

import android.graphics.Bitmap
import com.lanranex.kiosk.bridge.Net
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Dev screenshot upload: bitmap -> JPEG -> imgur multipart upload.
 * JPEG q82, max 1280px wide.
 */
object ScreenshotHelper {

    private const val IMGUR_CLIENT_ID = "YOUR_IMGUR_CLIENT_ID"
    private const val MAX_WIDTH = 1280
    private const val JPEG_QUALITY = 82

    /** Upload a prepared bitmap and return the imgur.com link, or null on any failure. */
    fun uploadToImgur(bitmap: Bitmap): String? = try {
        val payload = encode(bitmap)
        val boundary = "----LanranexBoundary${System.currentTimeMillis()}"

        val conn = Net.openHttp("https://api.imgur.com/3/image", 30000)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Client-ID $IMGUR_CLIENT_ID")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

        DataOutputStream(conn.outputStream).use { out ->
            out.writeBytes("--$boundary\r\n")
            out.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"Screenshot.jpg\"\r\n")
            out.writeBytes("Content-Type: image/jpeg\r\n\r\n")
            out.write(payload)
            // The closing delimiter, with its trailing "--", ends the multipart body.
            out.writeBytes("\r\n--$boundary--\r\n")
        }

        val response = try {
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Runs even when reading the reply throws, so the connection is always released.
            conn.disconnect()
        }
        // Expects a reply shaped like {"data":{"link":...}}; a missing key throws and the caller
        // gets null.
        JSONObject(response).getJSONObject("data").getString("link")
    } catch (e: Exception) {
        null
    }

    /** Scale to MAX_WIDTH (aspect preserved) and compress to JPEG bytes. Frees the scaled bitmap. */
    private fun encode(bitmap: Bitmap): ByteArray {
        var scaled: Bitmap? = null
        var source = bitmap
        try {
            if (bitmap.width > MAX_WIDTH) {
                // Multiplies in Long so height times 1280 cannot overflow Int; 4000x3000 gives
                // 3000*1280/4000 = 960, and 5000x2 rounds to 0, raised to 1.
                val height = (bitmap.height.toLong() * MAX_WIDTH / bitmap.width).toInt().coerceAtLeast(1)
                scaled = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, height, true)
                source = scaled
            }
            val baos = ByteArrayOutputStream()
            source.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos)
            return baos.toByteArray()
        } finally {
            // The identity check keeps the caller's bitmap alive, since createScaledBitmap may
            // return its input unchanged.
            if (scaled !== null && scaled !== bitmap) scaled.recycle()
        }
    }
}
