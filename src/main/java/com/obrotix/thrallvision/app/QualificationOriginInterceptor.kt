/*
 * An OkHttp interceptor that checks the URL before proceed. A rejected call reaches its caller as
 * an IOException, and this interceptor never passes it further down the chain.
 */
package com.obrotix.thrallvision.app

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

// Rejects every request whose URL is outside the qualification origin.
class QualificationOriginInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        if (!MissionEndpointPolicy.isQualificationOrigin(url)) {
            throw IOException("This build permits only https://qualification.example; check access and its certificate")
        }
        return chain.proceed(chain.request())
    }
}
