/*
 * Backs an Android list of call queues, showing for each queue its name, number and
 * available/total member counts. The row also has a direct-transfer button that is shown only when
 * the queue is selected. updateQueues replaces the list contents on the main thread and triggers a
 * redraw. getView recycles rows through a holder kept in the view's tag and forwards button clicks
 * to the ChannelListener.
 */
package org.pjsip.pjsip.call.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.zalvanix.telemontage.tacerto.R
import se.zalvanix.unified.api.ChannelListener
import se.zalvanix.unified.model.QueueInfo

/**
 * queues is the caller's own list, not a copy, so updateQueues clears and refills that same list
 * object.
 */
class QueuesAdapter(
    private val context: Context,
    private val queues: MutableList<QueueInfo>,
    private val listener: ChannelListener
) : BaseAdapter() {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): QueueInfo {
        return queues[position]
    }

    /**
     * Like the call list, the swap is posted to the main thread and finishes after this method
     * returns.
     */
    fun updateQueues(list: List<QueueInfo>) {
        GlobalScope.launch(Dispatchers.Main) {
            queues.clear()
            queues.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return queues.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view: View
        val holder: QueueItemViewHolder
        if (convertView == null) {
            view = inflater.inflate(
                R.layout.queue_list_item,
                parent, false
            )
            holder = QueueItemViewHolder()
            holder.title = view.findViewById(
                R.id.queue_item_title
            )
            holder.directCardView = view.findViewById(
                R.id.queue_item_direct_cardView
            )
            holder.number = view.findViewById(
                R.id.queue_item_number
            )
            holder.directButton = view.findViewById(
                R.id.queue_item_direct_button
            )
            holder.membersAvailable = view.findViewById(
                R.id.queue_item_members_available
            )
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as QueueItemViewHolder
        }

        val queue = getItem(position)

        // An empty queue name is shown as "?".
        holder.title.text = if (queue.getName().isNotEmpty()) queue.getName() else "?"
        // For example, queue number 42 is shown as "(42)", and 3 of 5 members available is shown
        // as "3 / 5".
        holder.number.text = "(${queue.getQueueNumber()})"
        holder.membersAvailable.text = "${queue.getMemberAvailable()} / ${queue.getMemberTotal()}"
        // The direct-transfer card is visible only for the selected queue. It is set on every bind
        // so that recycled rows don't keep a stale visibility.
        holder.directCardView.visibility = if (queue.isSelected()) View.VISIBLE else View.GONE

        // The click listener is replaced on each bind, so a recycled button always transfers to
        // the queue that this row currently shows.
        holder.directButton.setOnClickListener { listener.onTransferDirect(queue.getQueueNumber()) }

        return view
    }
}
