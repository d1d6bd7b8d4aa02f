/*
 * Turns the pilot directory and the set of selected IDs into visibility flags for the recipient
 * picker, and builds the picker's row views in code. The caller passes the view state's flags to
 * its controls and builds rows in the order returned by sortedRecipientEntries. All row sizes go
 * through the dp extension, so spacing scales with screen density.
 */
package com.fenriza.notify.recipient

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.fenriza.notify.data.PilotDirectoryEntry
import java.util.Locale

internal fun deriveRecipientSelectorViewState(
    pilotDirectory: List<PilotDirectoryEntry>,
    selectedPilotIds: Set<String>,
    loading: Boolean,
    expanded: Boolean,
): RecipientSelectorViewState {
    // Keeps directory order, and selected IDs that match no directory entry are dropped.
    val selectedEntries = pilotDirectory.filter { selectedPilotIds.contains(it.participantId) }
    // Example: with directory [A, B] and selection {A}, this is true, so a collapsed selector
    // shows the expand button.
    val hasUnselected = pilotDirectory.any { it.participantId !in selectedPilotIds }
    val hasOptions = pilotDirectory.isNotEmpty()
    // Picker and confirm button share one condition, so both stay hidden while loading or when the
    // directory is empty.
    return RecipientSelectorViewState(
        selectedEntries = selectedEntries,
        showPicker = expanded && hasOptions && !loading,
        showConfirmButton = expanded && hasOptions && !loading,
        showExpandButton = !expanded && selectedEntries.isNotEmpty() && hasUnselected,
    )
}

internal fun sortedRecipientEntries(
    pilotDirectory: List<PilotDirectoryEntry>,
    selectedPilotIds: Set<String>,
): List<PilotDirectoryEntry> {
    // Selected pilots first, then alphabetically by display name.
    return pilotDirectory.sortedWith(
        compareByDescending<PilotDirectoryEntry> { it.participantId in selectedPilotIds }
            .thenBy { it.displayName.lowercase(Locale.getDefault()) },
    )
}

internal fun buildRecipientPlaceholderRow(context: Context, text: String): TextView {
    return TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        setTextColor(context.getColor(android.R.color.white))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Dims the placeholder so it reads as secondary to real rows.
        alpha = 0.78f
        this.text = text
    }
}

internal fun buildRecipientRow(
    context: Context,
    entry: PilotDirectoryEntry,
    checked: Boolean,
    compact: Boolean,
    onToggle: (() -> Unit)?,
): View {
    // Compact rows drop the top margin, use 2dp instead of 6dp vertical padding and use 14sp
    // instead of 15sp text.
    return LinearLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            if (!compact) {
                topMargin = context.dp(4)
            }
        }
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, if (compact) context.dp(2) else context.dp(6), 0, if (compact) context.dp(2) else context.dp(6))
        gravity = Gravity.CENTER_VERTICAL

        addView(
            CheckBox(context).apply {
                isChecked = checked
                // The checkbox only shows state, so taps fall through to the row's own click
                // listener.
                isClickable = false
                isFocusable = false
                // Skips the check animation, since each row is built already in its final state.
                jumpDrawablesToCurrentState()
            },
        )
        addView(
            TextView(context).apply {
                // Zero width with weight 1 lets the name fill the space left beside the checkbox.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                text = entry.displayName
                setTextColor(context.getColor(android.R.color.white))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compact) 14f else 15f)
            },
        )
        // A null callback leaves the row without a click listener, so it only displays.
        if (onToggle != null) {
            setOnClickListener { onToggle() }
        }
    }
}

/**
 * Truncates toward zero: 6 at density 2.625 gives 15.75, which becomes 15 px.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
