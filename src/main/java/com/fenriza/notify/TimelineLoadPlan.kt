/*
 * Models the result of loading a chat timeline: Ready carries messages to show and a scroll flag;
 * Failed carries an error with optional fallback timeline and notice.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ChatTimeline
import com.fenriza.notify.data.ChatTimelineMessage

internal sealed interface TimelineLoadPlan {
    data class Ready(
        val timeline: ChatTimeline,
        val visibleMessages: List<ChatTimelineMessage>,
        val shouldScrollToLatest: Boolean,
    ) : TimelineLoadPlan

    data class Failed(
        val errorMessage: String,
        val fallbackTimeline: ChatTimeline?,
        val fallbackNotice: String?,
    ) : TimelineLoadPlan
}
