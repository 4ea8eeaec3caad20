/*
 * Signs each outgoing OkHttp request by asking the SignatureProvider for a signature of it and
 * forwarding a copy that carries that value in an Authorization header with the "Signature "
 * prefix.
 */
package com.zalsabex.sdk.networking.interceptor

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class AuthorizationInterceptor(private val signatureProvider: SignatureProvider) : Interceptor {

    init {
        Log.d("BC_MSDK", "AuthorizationInterceptor initialized.")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        Log.d("BC_MSDK", "AuthorizationInterceptor.intercept invoked.")
        val originalRequest = chain.request()
        // The signature is taken from the request before the header is added, so it never covers
        // the Authorization header itself.
        val signature = signatureProvider.getSignature(originalRequest)
        Log.d("BC_MSDK", "request URL: ${originalRequest.url()}")

        val signedRequest = originalRequest.newBuilder().apply {
            // header() replaces any Authorization value already on the request rather than adding
            // a second one.
            header("Authorization", "Signature $signature")
        }.build()
        return chain.proceed(signedRequest)
    }
}
