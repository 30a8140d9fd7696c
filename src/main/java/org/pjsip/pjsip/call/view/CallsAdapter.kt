/*
 * Backs an Android list of SIP calls. Callers pass a snapshot of SipCall objects to updateCalls,
 * which replaces the adapter's own list on the main thread and tells the list to redraw. The list
 * then pulls rows through getCount, getItem and getView. Each row view is inflated once and its
 * child views are cached in a ViewHolder kept in the view's tag. On every bind, the title, card
 * color, icon and auto-answer marker are rewritten from the call's current state.
 */
package org.pjsip.pjsip.call.view

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.pjsip.pjsip.CallDetails
import org.pjsip.pjsip.SipCall
import org.pjsip.pjsip.SipConstants
import org.pjsip.pjsua2.pjsip_inv_state
import se.zalvanix.telemontage.tacerto.R

class CallsAdapter(private val context: Context) : BaseAdapter() {
    /**
     * The log tag is the shared SIP prefix followed by this class's simple name.
     */
    private val logTag = SipConstants.tagPrefix() + this::class.java.simpleName
    private val inflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * This is the adapter's own copy of the calls. It is only replaced inside updateCalls, so
     * callers can keep changing the list they passed in without affecting the rows.
     */
    private val calls = ArrayList<SipCall>()

    override fun getItem(position: Int): SipCall {
        return calls[position]
    }

    /**
     * The replacement is posted to the main thread as a coroutine, so it happens after this call
     * returns rather than immediately. Clearing, refilling and notifying all happen in one
     * main-thread block, so getCount and getView never see a half-filled list.
     */
    fun updateCalls(list: List<SipCall>) {
        GlobalScope.launch(Dispatchers.Main) {
            calls.clear()
            calls.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return calls.size
    }

    /**
     * The position is used as the id, so ids are not stable across updates: after a refresh, the
     * same call can get a different id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view: View
        val holder: ViewHolder
        // A new row is inflated only when the list has no view to recycle. The holder must be
        // stored in the tag here, because the else branch casts the tag back to a ViewHolder.
        if (convertView == null) {
            view = inflater.inflate(
                R.layout.call_list_item,
                parent, false
            )
            holder = ViewHolder()
            holder.title = view.findViewById(
                R.id.callItemTitle
            )
            holder.cardView = view.findViewById(
                R.id.call_list_item_cardView
            )
            holder.icon = view.findViewById(
                R.id.call_list_item_icon
            )
            holder.selected = view.findViewById(
                R.id.call_list_item_selected
            )
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val call = getItem(position)

        Log.i(logTag, "getView SIPCALL: " +
            "\n ID: " + call.getId() +
            " \n STATE: " + call.getState()
        )

        val callDetails = call.getCallInfo()
        val number = callDetails?.getRemoteNumber() ?: CallDetails.unknown
        val display = callDetails?.getDisplayName() ?: CallDetails.unknown

        // The display name wins only if it is non-empty and differs from the number, ignoring
        // case. For example, "Alice" with "1001" shows "Alice", while "1001" with "1001" shows
        // "1001". When there are no call details, both values are CallDetails.unknown, so they are
        // equal and the number branch is taken.
        if (display.isNotEmpty() && !display.equals(number, ignoreCase = true)) {
            holder.title.text = display
        } else {
            holder.title.text = number
        }

        // change background and image
        when(call.getState()) {
            pjsip_inv_state.PJSIP_INV_STATE_CALLING -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,
                    R.color.call_early))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.ic_call_made_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,
                    R.color.call_early))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.ic_call_received_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                // This holds a color resource id, not a color. It is resolved once after the
                // branch so that all four cases share one setCardBackgroundColor call.
                val backgroundColor: Int
                // The checks run in this order, so a recorded call shows the microphone before
                // transfer or hold are considered.
                if (call.isRecording()) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_mic_none_white_24dp))
                    backgroundColor = R.color.call_active
                } else if (call.isTransferred()) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_phone_forwarded_white_24dp))
                    backgroundColor = R.color.call_transfer
                } else if (!call.isHeld()) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_local_phone_white_24dp))
                    backgroundColor = R.color.call_active
                } else {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_pause_white_24dp))
                    backgroundColor = R.color.call_paused
                }

                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,
                    backgroundColor))
            }
            else -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,
                    R.color.call_paused))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.ic_local_phone_white_24dp))
            }
        }

        // Visibility is set on every bind, in both directions, because a recycled row would
        // otherwise keep the marker from the call it showed before.
        holder.selected.visibility = if (call.isAutoAnswer()) View.VISIBLE else View.GONE

        return view
    }

    /**
     * Caches the four child lookups for a row. The lateinit fields are filled only when the row is
     * inflated, and are read on every later bind.
     */
    private class ViewHolder {
        lateinit var title: TextView
        lateinit var cardView: CardView
        lateinit var icon: ImageView
        lateinit var selected: ImageView
    }
}
