package com.fenriza.notify

import android.widget.Toast

/**
 * The launcher activity. For now it only shows the notices and errors of the command-order list.
 */
class MainActivity : android.app.Activity() {
    internal fun showNotice(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    internal fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
