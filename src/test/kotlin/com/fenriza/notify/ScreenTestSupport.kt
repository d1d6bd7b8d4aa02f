/*
 * Helpers that drive and read MainActivity's views in Robolectric tests. They launch a fully
 * set-up activity and click or read views by id. They also walk a view tree depth-first to collect
 * texts or find a button by its label, and read the latest open AlertDialog through its shadow.
 * Other tests import the click and text extensions.
 */
package com.fenriza.notify

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Drives MainActivity's views in tests, as a user's taps would. */
internal object Screen {
    /**
     * setup() takes the activity through create, start and resume, so its views are ready to click
     * on return.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The texts shown in [view] and below it, in layout order. */
    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Fails with an error naming the label when no button in the tree has that text.
     */
    fun button(view: View, label: String): Button = findButton(view, label) ?: error("no button $label")

    /**
     * Searches depth-first, and the first matching button in child order wins.
     */
    private fun findButton(view: View, label: String): Button? = when {
        view is Button && view.text.toString() == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), label) }
        else -> null
    }

    /** The dialog last shown and still open, or null. */
    fun openDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun dialogTitle(dialog: AlertDialog): String = shadowOf(dialog).title.toString()

    fun dialogView(dialog: AlertDialog): View = shadowOf(dialog).view
}
