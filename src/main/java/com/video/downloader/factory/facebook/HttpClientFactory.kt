/*
 * FBMediaParser builds its client lazily through HttpClientFactory()(). Connect, read and
 * whole-call timeouts are each 10 seconds, so a logged-out parseURL request fails with an
 * IOException after at most 10 seconds.
 */
package com.video.downloader.factory.facebook

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import java.util.concurrent.TimeUnit

// Builds the OkHttp client used for plain page requests.
internal class HttpClientFactory : () -> OkHttpClient {

    override fun invoke(): OkHttpClient {
        val client = OkHttpClient()
        val builder = client.newBuilder()
        builder.certificatePinner(CertificatePinner.Builder().build())
        builder.callTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.hostnameVerifier(OkHostnameVerifier)

        return builder.build()
    }
}
