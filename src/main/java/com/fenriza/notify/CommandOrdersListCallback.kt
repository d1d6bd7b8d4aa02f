/*
 * Receives a list of command orders and hands it to renderCommandOrders, together with the stored
 * views, the activity and the reload holder.
 */
package com.fenriza.notify

import android.widget.LinearLayout
import android.widget.TextView

import com.fenriza.notify.data.ChatCommandOrder

import kotlin.jvm.internal.Ref

internal class CommandOrdersListCallback(
    private val listContainer: LinearLayout,
    private val summaryView: TextView,
    private val activity: MainActivity,
    private val reloadOrders: Ref.ObjectRef<() -> Unit>,
) : Function1<List<ChatCommandOrder>, Unit> {
    /**
     * Passing the Ref itself rather than its current lambda lets the renderer use whatever
     * function it holds at call time.
     */
    override fun invoke(orders: List<ChatCommandOrder>) {
        renderCommandOrders(listContainer, summaryView, activity, reloadOrders, orders)
    }
}
