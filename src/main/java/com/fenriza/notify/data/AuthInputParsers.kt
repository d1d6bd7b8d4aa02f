/*
 * Turns scanned or pasted text and deep-link URIs into credential strings: each extractor trims
 * its input, reads a named query parameter when the input parses as a hierarchical URI, and
 * otherwise returns the trimmed text.
 */
package com.fenriza.notify.data

import android.net.Uri

internal fun extractQrToken(rawValue: String): String {
    val normalized = rawValue.trim()
    if (normalized.isBlank()) return ""

    // Opaque URIs are dropped because getQueryParameter throws on them; a bare token like "abc123"
    // parses as a relative URI with no query, so it is returned unchanged.
    val parsedUri = runCatching { Uri.parse(normalized) }.getOrNull()?.takeIf { it.isHierarchical }
    val qrTokenFromUri = parsedUri
        ?.getQueryParameter("qrToken")
        ?.trim()
        .orEmpty()

    return qrTokenFromUri.ifBlank { normalized }
}

internal fun extractAccessKey(rawValue: String): String {
    val normalized = rawValue.trim()
    if (normalized.isBlank()) return ""

    val uri = runCatching { Uri.parse(normalized) }.getOrNull()?.takeIf { it.isHierarchical }
    // authToken is read only when accessKey is missing or blank.
    val accessKeyFromUri = uri?.getQueryParameter("accessKey")?.trim().orEmpty()
        .ifBlank { uri?.getQueryParameter("authToken")?.trim().orEmpty() }

    return accessKeyFromUri.ifBlank { normalized }
}

internal fun parseDeepLinkPayload(uri: Uri?): DeepLinkPayload {
    if (uri == null) return DeepLinkPayload()

    // Any absent parameter becomes an empty string, not null.
    return DeepLinkPayload(
        accessKey = uri.getQueryParameter("accessKey")?.trim().orEmpty(),
        qrToken = uri.getQueryParameter("qrToken")?.trim().orEmpty(),
        apiBaseUrl = uri.getQueryParameter("apiBaseUrl")?.trim().orEmpty(),
        sessionToken = uri.getQueryParameter("sessionToken")?.trim().orEmpty()
    )
}
