/*
 * Shows the pilot directory in a RecyclerView. load() fetches the directory asynchronously, and
 * render() rebuilds the subtitle, rows, empty view and sort-button selection from three things:
 * the cached directory, the loading flag and the chosen sort. Sort taps only re-render the cached
 * data, so a new fetch happens only through load(). The player card this screen owns also calls
 * load() after a successful change.
 */
package com.fenriza.notify

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.AppPlayerDirectory
import com.fenriza.notify.player.AppPlayerDirectoryAdapter
import com.fenriza.notify.player.AppPlayerSort
import com.fenriza.notify.player.buildAppPlayerDirectoryViewState

/**
 * The directory panel: the pilots who use the app, loaded from the hub each time the panel opens
 * and sorted by name, Red Star level or score. A tap opens the pilot's card.
 */
internal class MainActivityDirectoryScreen(private val activity: MainActivity) {
    private val subtitleView = activity.findViewById<TextView>(R.id.directorySubtitleView)
    private val emptyView = activity.findViewById<View>(R.id.directoryEmptyView)
    /**
     * Row taps hand the entry's participantId to the activity's openPlayerCard.
     */
    private val adapter = AppPlayerDirectoryAdapter { entry -> activity.openPlayerCard(entry.participantId) }
    private val sortButtons = mapOf(
        AppPlayerSort.NAME to activity.findViewById<View>(R.id.directorySortNameButton),
        AppPlayerSort.RED_STAR_LEVEL to activity.findViewById<View>(R.id.directorySortRsButton),
        AppPlayerSort.SCORE to activity.findViewById<View>(R.id.directorySortScoreButton),
    )
    /**
     * The card calls load after a successful goal or access change, so the rows pick up the new
     * roles and goals.
     */
    private val playerCard = MainActivityPlayerCard(activity, onPlayerChanged = ::load)
    /**
     * Holds the last directory that loaded; a failed reload leaves it in place, so an error does
     * not blank the list.
     */
    private var directory: AppPlayerDirectory? = null
    /**
     * Set for the whole request, so a second load() while one is in flight returns at once instead
     * of starting another.
     */
    private var loading = false
    private var sort = AppPlayerSort.NAME

    init {
        activity.findViewById<RecyclerView>(R.id.directoryRecycler).let { recycler ->
            recycler.layoutManager = LinearLayoutManager(activity)
            recycler.adapter = adapter
        }
        sortButtons.forEach { (buttonSort, button) ->
            button.setOnClickListener {
                sort = buttonSort
                render()
            }
        }
        // Renders once with no directory yet, before any load() call has run.
        render()
    }

    fun load() {
        if (loading) return
        loading = true
        // Renders before the request so the loading state shows while it is in flight.
        render()
        ApiClient.loadAppPlayerDirectoryAsync(activity) { result ->
            loading = false
            // When the activity handles a lost session the result is discarded, but loading is
            // still cleared and the panel re-rendered below.
            if (!activity.recoverIfSessionLost(result)) {
                // A result with no data keeps the previous directory rather than replacing it with
                // null.
                directory = result.data ?: directory
                result.errorMessage?.let(activity::showError)
            }
            render()
        }
    }

    fun openPlayerCard(participantId: String) = playerCard.open(participantId)

    private fun render() {
        val state = buildAppPlayerDirectoryViewState(directory, loading, sort)
        subtitleView.text = state.subtitle
        adapter.submitList(state.items)
        emptyView.visibility = visibleIf(state.emptyVisible)
        // Only the button of the current sort is marked selected.
        sortButtons.forEach { (buttonSort, button) -> button.isSelected = buttonSort == sort }
    }
}
