package com.fenriza.notify

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import hubstub.HubSeed
import hubstub.HubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start command: the app on Robolectric as its host, against the stand-in hub. The host's part
 * is starting the hub and the app (TestHost.startApp) and opening the main screen with a link that
 * points the API setting at the hub and carries Orion's access key; the user's part is accepting
 * the legal consent, switching panels and opening the command dock. Each panel is drawn to
 * target/start/PANEL.png and what it shows is written to target/start/screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartExample {
    @Test fun start() {
        val hub = HubServer.start()
        try {
            TestHost.startApp()
            val link = Uri.parse("https://notify-hub.example/open").buildUpon()
                .appendQueryParameter("apiBaseUrl", hub.baseUrl)
                .appendQueryParameter("accessKey", HubSeed.ORION_KEY)
                .build()
            val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
            val consent = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(consent).view as CheckBox).performClick()
            consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestHost.waitFor("the signed-in screen") { activity.bootstrap != null }

            val out = File("target/start").apply { mkdirs() }
            val dump = StringBuilder()
            val panels = listOf(
                "overview" to null,
                "chat" to R.id.generalTabButton,
                // The officer opens the command dock, then the БЗ tab turns it to the White Star tools.
                "command" to R.id.commandLaunchButton,
                "white-star" to R.id.whiteStarOneTabButton,
                "directory" to R.id.directoryTabButton,
                "access" to R.id.accessTabButton,
            )
            for ((name, tab) in panels) {
                tab?.let { activity.findViewById<View>(it).performClick() }
                shadowOf(Looper.getMainLooper()).idle()
                settle(activity, name)
                draw(activity, File(out, "$name.png"))
                dump.append("== $name\n")
                describe(activity.findViewById(R.id.mainContent), dump)
                describe(activity.findViewById(R.id.authGateOverlay), dump)
            }
            File(out, "screen.txt").writeText(dump.toString())
            println(dump)
        } finally {
            hub.stop()
        }
    }

    /** Waits for what the command dock and the directory load as they open; the White Star tools are scrolled to the map. */
    private fun settle(activity: MainActivity, name: String) {
        if (name == "command") {
            val recipients = activity.findViewById<ViewGroup>(R.id.recipientSelectedContainer)
            TestHost.waitFor("the pilots' roster") { (recipients.getChildAt(0) as? TextView)?.text?.startsWith("Всем") == true }
        }
        if (name == "directory") {
            val list = activity.findViewById<RecyclerView>(R.id.directoryRecycler)
            TestHost.waitFor("the player directory") { (list.adapter?.itemCount ?: 0) > 0 }
        }
        if (name == "white-star") {
            val card = activity.findViewById<View>(R.id.whiteStarBattlefieldCard)
            TestHost.waitFor("the White Star map") { card.isShown && card.height > 0 }
            val tools = activity.findViewById<ScrollView>(R.id.toolsPanel)
            val bounds = Rect().also(card::getDrawingRect)
            tools.offsetDescendantRectToMyCoords(card, bounds)
            tools.scrollTo(0, bounds.top)
        }
    }

    private fun draw(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        root.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** One line per shown text: its view id, the text, and whether a button is disabled. */
    private fun describe(view: View, dump: StringBuilder) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifBlank { if (view is EditText) "(${view.hint ?: ""})" else "" }
            if (text.isNotBlank()) {
                val id = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id) + ": "
                val state = if (view is Button && !view.isEnabled) " [disabled]" else ""
                dump.append("  $id$text$state\n")
            }
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { describe(view.getChildAt(it), dump) }
    }
}
