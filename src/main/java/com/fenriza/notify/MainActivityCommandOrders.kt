/*
 * Turns a loaded list of command orders into cards inside a vertical container and wires each
 * pending card's buttons to ApiClient's order mutations. renderCommandOrders builds the summary
 * line and one card per order, and buildOrderText makes each text line of a card. Both mutations
 * answer into one shared handler, which shows a notice or an error and then hands control back to
 * the caller through the reload function it supplied. The list is therefore redrawn from fresh
 * data instead of being patched in place.
 */
package com.fenriza.notify

import android.content.Context
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ApiResult
import com.fenriza.notify.data.ChatCommandOrder
import com.fenriza.notify.data.ChatCommandOrderMutationResult
import com.fenriza.notify.data.formatChatEnumLabel
import com.fenriza.notify.data.formatChatTimestamp
import com.fenriza.notify.recipient.dp
import kotlin.jvm.internal.Ref

/**
 * Rebuilds the whole list on each call. Only a pending order (neither published nor cancelled)
 * gets the send-now and cancel buttons; both stay disabled while either request runs, and every
 * answer reloads the list through reloadOrders.
 */
internal fun renderCommandOrders(
    listContainer: LinearLayout,
    summaryView: TextView,
    activity: MainActivity,
    reloadOrders: Ref.ObjectRef<() -> Unit>,
    orders: List<ChatCommandOrder>,
) {
    // Answers arrive asynchronously, so the activity may already be closing; building views for it
    // then is skipped.
    if (activity.isFinishing || activity.isDestroyed) return
    // Old cards are dropped first, so repeated calls never stack duplicates.
    listContainer.removeAllViews()
    // Statuses are counted in order of first appearance, for example
    // "Приказов: 3 (Scheduled: 2, Published: 1)".
    summaryView.text = if (orders.isEmpty()) {
        "Приказов пока нет."
    } else {
        val counts = orders.groupingBy { it.status }.eachCount().entries
            .joinToString(", ") { (status, count) -> "${formatChatEnumLabel(status)}: $count" }
        "Приказов: ${orders.size} ($counts)"
    }
    orders.forEach { order ->
        val card = LinearLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = activity.dp(8) }
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.card_background)
            setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
        }
        // The target falls back from channel to direct recipient to audience to the raw target.
        val target = order.targetChannelTitle ?: order.directDisplayName ?: order.audienceTitle
            ?: order.target
        val time = formatChatTimestamp(order.scheduledFor)
        val status = formatChatEnumLabel(order.status)
        // Lines run title, body, target, time and status from top to bottom; title and body are
        // shown as given, even when empty.
        card.addView(buildOrderText(activity, order.title, R.color.nebula_text_primary, 16f))
        card.addView(buildOrderText(activity, order.body, R.color.nebula_text_primary, 14f))
        card.addView(buildOrderText(activity, "Кому: $target", R.color.nebula_text_secondary, 13f))
        card.addView(buildOrderText(activity, "Время: $time", R.color.nebula_text_secondary, 13f))
        card.addView(buildOrderText(activity, "Статус: $status", R.color.nebula_accent, 13f))
        if (order.publishedAt == null && order.cancelledAt == null) {
            // Both buttons capture order.id, so each card acts only on its own order.
            val sendButton = Button(activity).apply { setText(R.string.common_send) }
            val cancelButton = Button(activity).apply { setText(R.string.common_cancel) }
            // reloadOrders.element is read only when an answer arrives, so a later assignment
            // counts.
            val onResult: (ApiResult<ChatCommandOrderMutationResult>) -> Unit = { r ->
                val result = r.data
                if (r.isSuccess && result != null) {
                    // Blank server notes fall back to a line built from the returned status label.
                    activity.showNotice(
                        result.notes.ifBlank { "Приказ: ${formatChatEnumLabel(result.status)}" },
                    )
                } else {
                    // Either branch ends in the reload below, so the list is fetched again after
                    // success and failure alike; the buttons are not re-enabled here.
                    activity.showError(r.errorMessage ?: "Не удалось изменить приказ.")
                }
                reloadOrders.element()
            }
            sendButton.setOnClickListener {
                // Both are disabled before the request, so a second tap on either button cannot
                // send another mutation for the same order.
                sendButton.isEnabled = false
                cancelButton.isEnabled = false
                ApiClient.publishCommandOrderNowAsync(activity, order.id, onResult)
            }
            cancelButton.setOnClickListener {
                sendButton.isEnabled = false
                cancelButton.isEnabled = false
                ApiClient.cancelCommandOrderAsync(activity, order.id, onResult)
            }
            card.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(sendButton)
                    addView(cancelButton)
                },
            )
        }
        listContainer.addView(card)
    }
}

/**
 * Size is in sp, so it scales with the user's font setting; colorRes must be a colour resource id.
 */
private fun buildOrderText(context: Context, text: String, colorRes: Int, sizeSp: Float): TextView {
    return TextView(context).apply {
        this.text = text
        setTextColor(context.getColor(colorRes))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }
}
