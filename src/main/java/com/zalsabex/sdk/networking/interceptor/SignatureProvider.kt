package com.zalsabex.sdk.networking.interceptor

import okhttp3.Request

/**
 * Computes the signature that AuthorizationInterceptor sends as `Authorization: Signature <sig>`.
 * The SDK's caller implements it and hands it to the interceptor.
 */
fun interface SignatureProvider {
    fun getSignature(request: Request): String
}
