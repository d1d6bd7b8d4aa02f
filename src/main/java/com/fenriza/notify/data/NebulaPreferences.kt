/*
 * Persists the app's per-install settings and state in one private SharedPreferences file. Each
 * value is a property whose getter reads the stored entry, falling back to an empty, false, zero
 * or build-time default, and whose setter writes it back with an asynchronous apply. The
 * installation ID is created on first read. The API base URL is normalized on both read and write
 * by a shared sanitizer. The operation slots live in one JSON array that replaces three older
 * single-value keys, and any property can be read before it is ever written.
 */
package com.fenriza.notify.data

import android.content.Context
import android.net.Uri
import com.fenriza.notify.BuildConfig
import java.util.UUID
import org.json.JSONArray

/**
 * Each instance opens the same named file, so instances created from different Contexts in one
 * process see the same values.
 */
class NebulaPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("nebula_notify_preferences", Context.MODE_PRIVATE)

    /**
     * Generated lazily: the first read stores a random UUID string and later reads return that
     * stored value, so the ID stays stable until the preferences file is cleared.
     */
    val installationId: String get() {
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)
        // A blank stored value counts as missing and is replaced with a fresh UUID.
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val next = UUID.randomUUID().toString()
        // apply() updates the in-memory copy at once and writes to disk in the background, so the
        // next read already sees the new ID.
        prefs.edit().putString(KEY_INSTALLATION_ID, next).apply()
        return next
    }

    /**
     * Returns an empty string rather than null when nothing is stored; every string property below
     * with a "" default behaves the same way.
     */
    var participantId: String
        get() = prefs.getString(KEY_PARTICIPANT_ID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PARTICIPANT_ID, value).apply()

    /**
     * Both getter and setter pass the value through sanitizeApiBaseUrl, so callers get only
     * scheme, host and optional port, or the build default when the stored value is missing or
     * unusable.
     */
    var apiBaseUrl: String
        get() = sanitizeApiBaseUrl(prefs.getString(KEY_API_BASE_URL, BuildConfig.DEFAULT_API_BASE_URL).orEmpty())
        set(value) = prefs.edit().putString(KEY_API_BASE_URL, sanitizeApiBaseUrl(value)).apply()

    /**
     * Unlike apiBaseUrl, this URL is stored and returned exactly as given; the build default is
     * used only when the key is absent.
     */
    var hqUrl: String
        get() = prefs.getString(KEY_HQ_URL, BuildConfig.DEFAULT_HQ_URL).orEmpty()
        set(value) = prefs.edit().putString(KEY_HQ_URL, value).apply()

    var sessionToken: String
        get() = prefs.getString(KEY_SESSION_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_SESSION_TOKEN, value).apply()

    var acceptedLegalVersion: String
        get() = prefs.getString(KEY_ACCEPTED_LEGAL_VERSION, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_ACCEPTED_LEGAL_VERSION, value).apply()

    var selectedChannelId: String
        get() = prefs.getString(KEY_SELECTED_CHANNEL_ID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_SELECTED_CHANNEL_ID, value).apply()

    var pushToken: String
        get() = prefs.getString(KEY_PUSH_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PUSH_TOKEN, value).apply()

    var lastAction: String
        get() = prefs.getString(KEY_LAST_ACTION, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_ACTION, value).apply()

    var pendingAccessChallengeId: String
        get() = prefs.getString(KEY_PENDING_ACCESS_CHALLENGE_ID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PENDING_ACCESS_CHALLENGE_ID, value).apply()

    var pendingAccessCode: String
        get() = prefs.getString(KEY_PENDING_ACCESS_CODE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PENDING_ACCESS_CODE, value).apply()

    var pendingAccessCodeExpiresAt: String
        get() = prefs.getString(KEY_PENDING_ACCESS_CODE_EXPIRES_AT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PENDING_ACCESS_CODE_EXPIRES_AT, value).apply()

    var pendingImportedAccessKey: String
        get() = prefs.getString(KEY_PENDING_IMPORTED_ACCESS_KEY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PENDING_IMPORTED_ACCESS_KEY, value).apply()

    var storedAccessKey: String
        get() = prefs.getString(KEY_STORED_ACCESS_KEY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_STORED_ACCESS_KEY, value).apply()

    var connectOnboardingShown: Boolean
        get() = prefs.getBoolean(KEY_CONNECT_ONBOARDING_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_CONNECT_ONBOARDING_SHOWN, value).apply()

    var permissionsOnboardingShown: Boolean
        get() = prefs.getBoolean(KEY_PERMISSIONS_ONBOARDING_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_PERMISSIONS_ONBOARDING_SHOWN, value).apply()

    var vpnProfileId: String
        get() = prefs.getString(KEY_VPN_PROFILE_ID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_VPN_PROFILE_ID, value).apply()

    var vpnTunnelName: String
        get() = prefs.getString(KEY_VPN_TUNNEL_NAME, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_VPN_TUNNEL_NAME, value).apply()

    var vpnConfigText: String
        get() = prefs.getString(KEY_VPN_CONFIG_TEXT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_VPN_CONFIG_TEXT, value).apply()

    var vpnAssignedAt: String
        get() = prefs.getString(KEY_VPN_ASSIGNED_AT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_VPN_ASSIGNED_AT, value).apply()

    var operationsTopSlot: String
        get() = prefs.getString(KEY_OPERATIONS_TOP_SLOT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_OPERATIONS_TOP_SLOT, value).apply()

    var operationsMiddleSlot: String
        get() = prefs.getString(KEY_OPERATIONS_MIDDLE_SLOT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_OPERATIONS_MIDDLE_SLOT, value).apply()

    var operationsBottomSlot: String
        get() = prefs.getString(KEY_OPERATIONS_BOTTOM_SLOT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_OPERATIONS_BOTTOM_SLOT, value).apply()

    /**
     * Reads the JSON list when it is present, then trims entries, drops blanks and caps the result
     * at MAX_OPERATION_SLOTS. If the stored JSON cannot be parsed, the method returns an empty
     * list and does not fall back to the legacy keys.
     */
    fun getOperationSlots(): List<String> {
        val storedJson = prefs.getString(KEY_OPERATIONS_SLOTS, null)
        if (!storedJson.isNullOrBlank()) {
            return runCatching {
                val array = JSONArray(storedJson)
                buildList(array.length()) {
                    for (index in 0 until array.length()) {
                        // optString converts non-string elements to their string form, so a number
                        // such as 3 becomes "3".
                        add(array.optString(index).trim())
                    }
                }.filter { it.isNotBlank() }.take(MAX_OPERATION_SLOTS)
            }.getOrDefault(emptyList())
        }

        // Migrate the legacy top/middle/bottom slots into the JSON list.
        val migrated = listOf(
            operationsTopSlot,
            operationsMiddleSlot,
            operationsBottomSlot,
        ).map(String::trim).filter(String::isNotBlank).take(MAX_OPERATION_SLOTS)
        // The migrated list is written back only when it is non-empty. With no legacy values,
        // nothing is stored, so each call repeats this check and returns an empty list. Example:
        // top " A ", middle "" and bottom "C" become ["A", "C"], which is saved as JSON with the
        // old keys removed.
        if (migrated.isNotEmpty()) {
            setOperationSlots(migrated)
        }
        return migrated
    }

    /**
     * Normalizes the same way the reader does: trim, drop blanks, keep the first
     * MAX_OPERATION_SLOTS. Example: [" x ", "", "y"] is stored as ["x","y"]. An empty list stores
     * "[]", which getOperationSlots then reads as an empty list without migrating.
     */
    fun setOperationSlots(value: List<String>) {
        val normalized = value.map(String::trim).filter(String::isNotBlank).take(MAX_OPERATION_SLOTS)
        val array = JSONArray()
        normalized.forEach(array::put)
        // The JSON write and the removal of the three legacy keys share one editor, so they are
        // applied together and a later read cannot migrate the old top/middle/bottom values again.
        prefs.edit()
            .putString(KEY_OPERATIONS_SLOTS, array.toString())
            .remove(KEY_OPERATIONS_TOP_SLOT)
            .remove(KEY_OPERATIONS_MIDDLE_SLOT)
            .remove(KEY_OPERATIONS_BOTTOM_SLOT)
            .apply()
    }

    var lastDiscordResultNoticeMessageId: String
        get() = prefs.getString(KEY_LAST_DISCORD_RESULT_NOTICE_MESSAGE_ID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_DISCORD_RESULT_NOTICE_MESSAGE_ID, value).apply()

    var lastRsAutoResultText: String
        get() = prefs.getString(KEY_LAST_RS_AUTO_RESULT_TEXT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_RS_AUTO_RESULT_TEXT, value).apply()

    /**
     * Reads return 0 until a value is written; lastRsManualResultAt uses the same default.
     */
    var lastRsAutoResultAt: Long
        get() = prefs.getLong(KEY_LAST_RS_AUTO_RESULT_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_RS_AUTO_RESULT_AT, value).apply()

    var lastRsManualResultText: String
        get() = prefs.getString(KEY_LAST_RS_MANUAL_RESULT_TEXT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_RS_MANUAL_RESULT_TEXT, value).apply()

    var lastRsManualResultAt: Long
        get() = prefs.getLong(KEY_LAST_RS_MANUAL_RESULT_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_RS_MANUAL_RESULT_AT, value).apply()

    /**
     * These key strings name entries in the stored file, so renaming one leaves any value saved
     * under the previous key unread.
     */
    companion object {
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val KEY_PARTICIPANT_ID = "participant_id"
        private const val KEY_API_BASE_URL = "api_base_url"
        private const val KEY_HQ_URL = "hq_url"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_ACCEPTED_LEGAL_VERSION = "accepted_legal_version"
        private const val KEY_SELECTED_CHANNEL_ID = "selected_channel_id"
        private const val KEY_PUSH_TOKEN = "push_token"
        private const val KEY_LAST_ACTION = "last_action"
        private const val KEY_PENDING_ACCESS_CHALLENGE_ID = "pending_access_challenge_id"
        private const val KEY_PENDING_ACCESS_CODE = "pending_access_code"
        private const val KEY_PENDING_ACCESS_CODE_EXPIRES_AT = "pending_access_code_expires_at"
        private const val KEY_PENDING_IMPORTED_ACCESS_KEY = "pending_imported_access_key"
        private const val KEY_STORED_ACCESS_KEY = "stored_access_key"
        private const val KEY_CONNECT_ONBOARDING_SHOWN = "connect_onboarding_shown"
        private const val KEY_PERMISSIONS_ONBOARDING_SHOWN = "permissions_onboarding_shown"
        private const val KEY_VPN_PROFILE_ID = "vpn_profile_id"
        private const val KEY_VPN_TUNNEL_NAME = "vpn_tunnel_name"
        private const val KEY_VPN_CONFIG_TEXT = "vpn_config_text"
        private const val KEY_VPN_ASSIGNED_AT = "vpn_assigned_at"
        private const val KEY_OPERATIONS_TOP_SLOT = "operations_top_slot"
        private const val KEY_OPERATIONS_MIDDLE_SLOT = "operations_middle_slot"
        private const val KEY_OPERATIONS_BOTTOM_SLOT = "operations_bottom_slot"
        // Holds the slot list as a JSON array string; whether it is present and non-blank decides
        // if getOperationSlots reads JSON or migrates the three keys above.
        private const val KEY_OPERATIONS_SLOTS = "operations_slots"
        private const val KEY_LAST_DISCORD_RESULT_NOTICE_MESSAGE_ID = "last_discord_result_notice_message_id"
        private const val KEY_LAST_RS_AUTO_RESULT_TEXT = "last_rs_auto_result_text"
        private const val KEY_LAST_RS_AUTO_RESULT_AT = "last_rs_auto_result_at"
        private const val KEY_LAST_RS_MANUAL_RESULT_TEXT = "last_rs_manual_result_text"
        private const val KEY_LAST_RS_MANUAL_RESULT_AT = "last_rs_manual_result_at"
        // Upper bound on slots, applied in both getOperationSlots paths and in setOperationSlots.
        private const val MAX_OPERATION_SLOTS = 10

        private fun sanitizeApiBaseUrl(value: String): String {
            val raw = value.trim()
            if (raw.isBlank()) {
                return BuildConfig.DEFAULT_API_BASE_URL
            }

            val candidate = when {
                raw.startsWith("https://") || raw.startsWith("http://") -> raw
                else -> return BuildConfig.DEFAULT_API_BASE_URL
            }

            // runCatching turns any exception thrown while parsing into the default instead of
            // letting it reach the property accessor.
            return runCatching {
                val uri = Uri.parse(candidate)
                val scheme = uri.scheme?.lowercase().orEmpty()
                val host = uri.host.orEmpty()
                if ((scheme != "https" && scheme != "http") || host.isBlank()) {
                    return@runCatching BuildConfig.DEFAULT_API_BASE_URL
                }

                buildString {
                    append(scheme)
                    append("://")
                    append(host)
                    // Uri.getPort returns -1 when the URL names no port, so in that case the port
                    // is left implicit.
                    if (uri.port != -1) {
                        append(":")
                        append(uri.port)
                    }
                }
            }.getOrDefault(BuildConfig.DEFAULT_API_BASE_URL)
        }
    }
}
