/*
 * Pure helpers and view extensions that turn raw measurements and flags into UI values for the
 * main screen: the officer overlay's starting animation state, the chat list's bottom inset and
 * padding, a short time window for external launches, and the selected look of rail buttons. The
 * result of computeChatInteractiveBottomInset is meant to be passed to
 * computeChatRecyclerBottomPadding, and the deadline from armExternalLaunch is what
 * isExternalLaunchArmed checks against.
 */
package com.fenriza.notify

import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/**
 * Describes the overlay's starting point: fully transparent, pushed down by offsetPx, yet already
 * visible, so it can be animated in over 180 ms and then hidden after 3000 ms.
 */
internal fun buildOfficerOverlayState(offsetPx: Int): OfficerOverlayState {
    return OfficerOverlayState(
        alpha = 0f,
        translationY = offsetPx.toFloat(),
        visible = true,
        durationMs = 180L,
        hideDelayMs = 3000L,
    )
}

internal fun computeChatInteractiveBottomInset(
    imeVisible: Boolean,
    imeBottom: Int,
    systemBottom: Int,
): Int {
    // Gives only the keyboard height above the system bars, for example imeBottom 900 and
    // systemBottom 120 give 780; max keeps the result from going negative.
    if (!imeVisible) return 0
    return max(0, imeBottom - systemBottom)
}

internal fun computeChatRecyclerBottomPadding(
    recyclerPadding: PaddingState,
    composerHeight: Int,
    composerMargins: MarginState,
    chatInteractiveBottomInset: Int,
    extraSpacing: Int,
): Int {
    return recyclerPadding.bottom +
        composerHeight +
        composerMargins.top +
        chatInteractiveBottomInset +
        extraSpacing
}

/**
 * Returns a deadline, and the check is inclusive: nowMs 1000 arms until 2500, which still counts
 * as armed at 2500 but not at 2501.
 */
internal fun armExternalLaunch(nowMs: Long, windowMs: Long = 1500L): Long {
    return nowMs + windowMs
}

internal fun isExternalLaunchArmed(nowMs: Long, armedUntilMs: Long): Boolean {
    return nowMs <= armedUntilMs
}

internal fun updateRailButtonState(button: View, selected: Boolean) {
    button.isSelected = selected
    button.alpha = if (selected) 1f else 0.48f
    button.scaleX = if (selected) 1.16f else 1f
    button.scaleY = if (selected) 1.16f else 1f
}

internal fun View.capturePaddingState(): PaddingState {
    return PaddingState(
        left = paddingLeft,
        top = paddingTop,
        right = paddingRight,
        bottom = paddingBottom,
    )
}

internal fun View.parentAsView(): View? = parent as? View

internal fun ViewGroup.MarginLayoutParams.captureMarginState(): MarginState {
    return MarginState(
        left = leftMargin,
        top = topMargin,
        right = rightMargin,
        bottom = bottomMargin,
    )
}
