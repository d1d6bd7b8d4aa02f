/*
 * Lists player directory entries in a RecyclerView, one row per entry showing avatar, name, role,
 * a stats line and last-seen activity. submitList swaps the whole backing list and redraws every
 * row. Each view holder looks up its views once, fills them on bind and sends taps back through
 * the callback given to the adapter.
 */
package com.fenriza.notify.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.fenriza.notify.R
import com.fenriza.notify.data.AppPlayerDirectoryEntry
import com.fenriza.notify.data.formatChatTimestamp

class AppPlayerDirectoryAdapter(
    private val onPlayerSelected: (AppPlayerDirectoryEntry) -> Unit,
) : RecyclerView.Adapter<AppPlayerDirectoryAdapter.PlayerViewHolder>() {
    private val items = mutableListOf<AppPlayerDirectoryEntry>()

    /**
     * Copies the entries into its own list, so later changes to the caller's list don't show until
     * the next call. notifyDataSetChanged rebinds all rows without item animations.
     */
    fun submitList(entries: List<AppPlayerDirectoryEntry>) {
        items.clear()
        items.addAll(entries)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app_player_entry, parent, false)
        return PlayerViewHolder(itemView, onPlayerSelected)
    }

    override fun onBindViewHolder(holder: PlayerViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class PlayerViewHolder(
        itemView: View,
        private val onPlayerSelected: (AppPlayerDirectoryEntry) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val avatarView = itemView.findViewById<ImageView>(R.id.playerDirectoryAvatar)
        private val nameView = itemView.findViewById<TextView>(R.id.playerDirectoryName)
        private val roleView = itemView.findViewById<TextView>(R.id.playerDirectoryRole)
        private val statsView = itemView.findViewById<TextView>(R.id.playerDirectoryStats)
        private val activityView = itemView.findViewById<TextView>(R.id.playerDirectoryActivity)

        fun bind(entry: AppPlayerDirectoryEntry) {
            // Uses the chat avatar URL first and falls back to the general one. The placeholder
            // drawable shows while loading and on error.
            avatarView.load(entry.chatAvatarUrl ?: entry.avatarUrl) {
                crossfade(true)
                placeholder(R.drawable.avatar_placeholder_background)
                error(R.drawable.avatar_placeholder_background)
            }
            nameView.text = entry.displayName
            roleView.text = resolveAppPlayerRoleTitle(entry.role)

            // For example, level 5, rank 3, 120 points and 8 battles give "КЗ-5 • #3 • 120 очк. •
            // 8 боёв". A null level or rank gets its fallback text instead.
            val kzLabel = entry.redStarLevel?.let { "КЗ-$it" } ?: "КЗ не указан"
            val placeLabel = entry.rank?.let { "#$it" } ?: "без места"
            statsView.text = "$kzLabel • $placeLabel • ${entry.totalScore} очк. • ${entry.battlesPlayed} боёв"
            activityView.text = entry.lastAppSeenAt
                ?.let { "В приложении: ${formatChatTimestamp(it)}" }
                ?: "В приложение ещё не заходил"

            // The listener is set again on every bind, so a recycled row reports the entry it now
            // shows.
            itemView.setOnClickListener { onPlayerSelected(entry) }
        }
    }
}
