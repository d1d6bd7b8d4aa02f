/*
 * Holds the shared string keys: channel ids, broadcast actions and the intent extra names used to
 * pass a PushPayload through intents.
 */
package com.fenriza.notify.push

object PushContract {
    /**
     * Changing a channel id makes a new channel on the device and leaves the old one, with its
     * user settings, behind.
     */
    const val CHANNEL_HQ_ALERTS = "hq_alerts"
    const val CHANNEL_RS_EVENT_STATUS = "rs_event_status"

    const val ACTION_SNOOZE = "com.fenriza.notify.ACTION_SNOOZE"
    const val ACTION_ACKNOWLEDGE = "com.fenriza.notify.ACTION_ACKNOWLEDGE"
    const val ACTION_REMIND = "com.fenriza.notify.ACTION_REMIND"
    const val ACTION_RS_QUICK_ENTRY = "com.fenriza.notify.ACTION_RS_QUICK_ENTRY"

    const val EXTRA_RS_SHADE_LAUNCH_ACTION = "extra_rs_shade_launch_action"
    const val RS_SHADE_LAUNCH_EVENT_OPS = "event_ops"
    const val EXTRA_RS_QUICK_ENTRY_TEXT = "extra_rs_quick_entry_text"

    /**
     * Both PushPayload.fillIntent and fromIntent use these keys, so they must change together.
     */
    const val EXTRA_NOTIFICATION_ID = "extra_notification_id"
    const val EXTRA_KIND = "extra_kind"
    const val EXTRA_TITLE = "extra_title"
    const val EXTRA_BODY = "extra_body"
    const val EXTRA_HQ_URL = "extra_hq_url"
    const val EXTRA_API_BASE_URL = "extra_api_base_url"
    const val EXTRA_PARTICIPANT_ID = "extra_participant_id"
}
