package app.util2

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

object TimeConverter {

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

    fun millisToSeconds(millis: Long): Int {
        // Truncates toward zero. toInt wraps for values beyond Int range.
        return (millis / 1000).toInt()
    }

    fun microsToSeconds(micros: Long): Float {
        // For example, 1_500_000 µs gives 1.5f.
        return micros / 1000000f
    }
}
