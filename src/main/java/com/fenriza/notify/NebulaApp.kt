/*
 * Runs app startup and supplies the Coil image loader. Startup creates notification channels and
 * refreshes or clears the shade notification depending on whether a session token is stored. It
 * then schedules device status sync with an immediate run and, when Firebase resources exist,
 * requests a push token. A non-blank token is saved, then device registration and another sync
 * start.
 */
package com.fenriza.notify

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.device.DeviceStatusSyncWorker
import com.fenriza.notify.push.NotificationChannels
import com.fenriza.notify.push.RsEventShadeNotification
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

class NebulaApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        NotificationChannels.ensureCreated(this)
        // A session token that is empty or only whitespace counts as signed out, so the shade
        // notification is cleared.
        if (NebulaPreferences(this).sessionToken.isNotBlank()) {
            RsEventShadeNotification.refreshFromServerAsync(this)
        } else {
            RsEventShadeNotification.clear(this)
        }
        DeviceStatusSyncWorker.ensureScheduled(this)
        DeviceStatusSyncWorker.enqueueImmediate(
            context = this,
            source = "app_boot",
        )
        if (hasFirebaseConfig()) {
            // Any failure during initialization or lookup becomes null, so startup continues
            // without requesting a push token.
            val app = runCatching { FirebaseApp.initializeApp(this) ?: FirebaseApp.getInstance() }.getOrNull()
            if (app != null) {
                requestStartupPushToken()
            }
        }
    }

    // Firebase is only usable when the google-services resources were generated.
    private fun hasFirebaseConfig(): Boolean =
        resources.getIdentifier("google_app_id", "string", packageName) != 0

    private fun requestStartupPushToken() {
        val messaging = FirebaseMessaging.getInstance()
        // Only success is handled, so a failed token request leaves the stored push token
        // unchanged.
        messaging.token.addOnSuccessListener { token: String ->
            val normalizedToken = token.trim()
            if (normalizedToken.isBlank()) return@addOnSuccessListener
            NebulaPreferences(applicationContext).pushToken = normalizedToken
            ApiClient.registerDeviceAsync(applicationContext)
            DeviceStatusSyncWorker.enqueueImmediate(
                context = applicationContext,
                source = "push_token_startup",
            )
        }
    }

    /**
     * Coil calls this to build the shared loader, which caches responses regardless of server
     * cache headers.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .crossfade(true)
            .respectCacheHeaders(false)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.2)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(128L * 1024L * 1024L)
                    .build()
            }
            .build()
    }
}
