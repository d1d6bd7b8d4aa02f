/*
 * Groups access key, QR token, API base URL and session token, all optional through defaults.
 */
package com.fenriza.notify.data

data class DeepLinkPayload(
    val accessKey: String = "",
    val qrToken: String = "",
    val apiBaseUrl: String = "",
    val sessionToken: String = "",
)
