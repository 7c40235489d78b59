/*
 * OkHttp body that sends a string as UTF-8 and reads its media type from a Ref holder on each
 * contentType call; contentLength and writeTo both go through writeOrMeasure.
 */
package app.util2

import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import java.io.EOFException

class StringRequestBody(@JvmField val contentType: Ref.ObjectRef<String>, @JvmField val content: String) :
    RequestBody() {
    /** A fixed content type. */
    constructor(contentType: String, content: String) : this(Ref.ObjectRef<String>().also { it.element = contentType }, content)

    @Throws(EOFException::class)
    override fun contentLength(): Long {
        return writeOrMeasure(null, true)
    }

    override fun contentType(): MediaType? {
        // Returns null when the type text is not a valid media type.
        return contentType.element.toMediaTypeOrNull()
    }

    @Throws(EOFException::class)
    override fun writeTo(sink: BufferedSink) {
        writeOrMeasure(sink, false)
    }

    @Throws(EOFException::class)
    fun writeOrMeasure(sink: BufferedSink?, isMeasure: Boolean): Long {
        val temp: Buffer =
            if (isMeasure) Buffer() else sink!!.buffer
        val bytes = content.toByteArray(Charsets.UTF_8)
        temp.write(bytes)
        var length: Long
        return if (isMeasure) {
            length = temp.size
            temp.skip(length)
            length
        } else {
            0
        }
    }
}
