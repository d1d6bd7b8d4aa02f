/*
 * Shows chat channels as rows of a RecyclerView and passes taps back to the owner through the
 * onChannelSelected callback. submitChannels replaces the whole list and the selected id, then
 * forces a full rebind. onBindViewHolder highlights a row when its channel id equals the stored
 * selection. Each ChannelViewHolder looks up its child views once and refills title, meta line,
 * preview, badges and background on every bind.
 */
package com.fenriza.notify.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenriza.notify.R
import com.fenriza.notify.data.ChatChannel
import com.fenriza.notify.data.formatChatEnumLabel
import com.fenriza.notify.data.formatChatTimestamp
import com.fenriza.notify.data.resolveChannelDisplayTitle

internal class ChatChannelAdapter(
    private val onChannelSelected: (ChatChannel) -> Unit,
) : RecyclerView.Adapter<ChatChannelAdapter.ChannelViewHolder>() {
    private val items = mutableListOf<ChatChannel>()
    /**
     * A null selectedId from submitChannels is stored here as an empty string; onBindViewHolder
     * compares it to each channel id by plain equality.
     */
    private var selectedChannelId: String = ""

    fun submitChannels(channels: List<ChatChannel>, selectedId: String?) {
        items.clear()
        items.addAll(channels)
        selectedChannelId = selectedId.orEmpty()
        // The list is swapped wholesale with no diffing, so every row must rebind; otherwise
        // visible rows would keep old text and an old highlight.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_channel, parent, false)
        // Each holder gets the owner's callback directly, so a tap reaches it without the adapter
        // looking up the position.
        return ChannelViewHolder(view, onChannelSelected)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.bind(items[position], items[position].id == selectedChannelId)
    }

    override fun getItemCount(): Int = items.size

    internal class ChannelViewHolder(
        itemView: View,
        private val onChannelSelected: (ChatChannel) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val container: LinearLayout = itemView.findViewById(R.id.channelContainer)
        private val titleView: TextView = itemView.findViewById(R.id.channelTitleView)
        private val metaView: TextView = itemView.findViewById(R.id.channelMetaView)
        private val previewView: TextView = itemView.findViewById(R.id.channelPreviewView)
        private val unreadBadge: TextView = itemView.findViewById(R.id.channelUnreadBadge)
        private val mentionBadge: TextView = itemView.findViewById(R.id.channelMentionBadge)

        fun bind(item: ChatChannel, selected: Boolean) {
            titleView.text = resolveChannelDisplayTitle(item)
            metaView.text = buildMeta(item)
            previewView.text = item.latestMessagePreview ?: itemView.context.getString(R.string.chat_space_quiet)
            // Badge text is set even while the badge is hidden, so a recycled holder never shows a
            // stale count; an unreadCount of 0 hides the badge.
            unreadBadge.visibility = if (item.unreadCount > 0) View.VISIBLE else View.GONE
            unreadBadge.text = itemView.context.getString(R.string.chat_unread_format, item.unreadCount)
            mentionBadge.visibility = if (item.mentionUnreadCount > 0) View.VISIBLE else View.GONE
            mentionBadge.text = itemView.context.getString(R.string.chat_mentions_format, item.mentionUnreadCount)
            // Both branches set a background, so a recycled row that was highlighted loses the
            // highlight when bound to an unselected channel.
            container.setBackgroundResource(if (selected) R.drawable.card_background_selected else R.drawable.card_background)
            // The listener is replaced on every bind so it captures the current item; a recycled
            // view would otherwise report the channel it showed before.
            itemView.setOnClickListener { onChannelSelected(item) }
        }

        /**
         * Always starts with space title and formatted kind, then adds the timestamp only if
         * present and the muted label only if muted; a muted channel with no latestMessageAt gives
         * three segments joined by " | ".
         */
        private fun buildMeta(item: ChatChannel): String {
            val segments = mutableListOf(item.spaceTitle, formatChatEnumLabel(item.kind))
            item.latestMessageAt?.let { segments += formatChatTimestamp(it) }
            if (item.muted) {
                segments += itemView.context.getString(R.string.chat_space_muted)
            }
            return segments.joinToString(" | ")
        }
    }
}
