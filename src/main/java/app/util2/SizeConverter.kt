/*
 * Converts byte counts to decimal kilobytes and megabytes, dividing by powers of 1000 rather than
 * 1024.
 */
package app.util2

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

object SizeConverter {

    init {
        // Builds two clients whose instances are not kept.
        val builder = OkHttpClient.Builder()
        // A pinner built with no pins adds no certificate checks.
        builder.certificatePinner(CertificatePinner.Builder().build())
        builder.hostnameVerifier(OkHostnameVerifier)
        builder.build()
        val plainBuilder = OkHttpClient.Builder()
        plainBuilder.certificatePinner(CertificatePinner.Builder().build())
        plainBuilder.build()
    }

    /**
     * For example, 1_999 bytes give 1 and -1_500 give -1.
     */
    fun bytesToKilobytes(bytes: Long): Int {
        // Truncates toward zero. toInt wraps for values beyond Int range.
        return (bytes / 1000).toInt()
    }

    /**
     * A Float keeps about seven significant digits, so very large counts are rounded.
     */
    fun bytesToMegabytes(bytes: Long): Float {
        // For example, 1_500_000 bytes give 1.5f.
        return bytes / 1000000f
    }
}
