/*
 * Adapts an OkHttp callback to an optional (code, body) function: a network failure is reported as
 * 404 with an empty body, a 200 response as 200 with its whole body decoded as UTF-8, and any
 * other code with an empty body.
 */
package app.util2

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset

class ResponseCallback(@JvmField val callback: ((Int, String) -> Unit)?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (callback != null) {
            callback.invoke(404, "")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val code = response.code
        if (code == 200) {
            val stream = response.body?.byteStream()
            // A 200 response with no body calls nothing.
            if (stream != null) {
                val data: String
                val buffer = CharArray(DEFAULT_BUFFER_SIZE)

                val reader = InputStreamReader(stream, Charset.forName("utf-8"))
                val readSoFar = StringBuilder()
                var read: Int
                // Appends each chunk until read returns -1 at the end of the stream.
                while (-1 != reader.read(buffer).also { read = it }) {
                    readSoFar.append(buffer, 0, read)
                }
                data = readSoFar.toString()
                if (null != callback) {
                    callback.invoke(200, data)
                }
            }
        } else if (null != callback) {
            callback.invoke(code, "")
        }
    }
}
