/*
 * Shows a list of phone numbers in a RecyclerView, one row per item, with a country flag, the
 * number, a status label, a status text and a delete button. The adapter loads its context and
 * status labels when it is attached. The view holder fills each row from them. Delete taps go to
 * the outside listener along with the tapped item.
 */
package com.brilelin.android.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.android.R
import com.brilelin.android.data.model.PhoneNumber
import com.brilelin.android.domain.util.STATUS_SUCCESS
import com.brilelin.android.domain.util.STATUS_TIMEOUT
import com.brilelin.android.domain.util.STATUS_WAITING
import com.brilelin.android.domain.util.setFlagForCountryCode

/**
 * Rows read items by position. Assigning items directly without a notify call leaves the rows
 * showing the old list, so setItems is the way to swap it.
 */
class HomeAdapter(
        internal var items: List<PhoneNumber>
    ) : RecyclerView.Adapter<HomeAdapter.HomeViewHolder>() {

    /**
     * Receives the PhoneNumber of the row whose close button was tapped; if no listener is set,
     * the tap does nothing.
     */
    interface OnItemClickListener {
        fun onDeleteClick(item: PhoneNumber)
    }

    /**
     * Both fields are set only in onAttachedToRecyclerView. Binding a row before the adapter is
     * attached would throw an uninitialized-property error.
     */
    private lateinit var mContext: Context
    private lateinit var mStatuses: Array<String>

    var onItemClickListener: OnItemClickListener? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mContext = recyclerView.context
        // The labels are read once here rather than looked up again for every bound row.
        mStatuses = recyclerView.context.resources.getStringArray(R.array.phone_number_statuses)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params without adding
        // it, because the RecyclerView adds rows itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_home, parent, false)
        return HomeViewHolder(view)
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun setItems(items: List<PhoneNumber>) {
        this.items = items
        // Every row is redrawn, since the new list is not compared with the old one.
        notifyDataSetChanged()
    }

    inner class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val flagView: ImageView = itemView.findViewById(R.id.flagView)
        private val numberView: TextView = itemView.findViewById(R.id.numberView)
        private val descriptionView: TextView = itemView.findViewById(R.id.descriptionView)
        private val statusView: TextView = itemView.findViewById(R.id.statusView)
        private val closeBtn: ImageView = itemView.findViewById(R.id.closeBtn)

        init {
            closeBtn.setOnClickListener {
                // The position is read when the click happens, not when the row was bound, so the
                // item deleted matches the row's current place in the list. A row whose place is not
                // known, after the list is replaced and before the next layout, ignores the tap.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClickListener?.onDeleteClick(items[adapterPosition])
            }
        }

        // Status values: -1 timeout, 0 waiting, 1 success; the status array is offset by one.
        fun bind(item: PhoneNumber) {
            flagView.setFlagForCountryCode(item.countryCode)
            numberView.text = item.number
            descriptionView.text = when (item.status) {
                STATUS_WAITING -> { mContext.getString(R.string.home_status_waiting) }
                // A success whose SMS is empty shows blank text instead of the template with
                // nothing filled in.
                STATUS_SUCCESS -> { if (item.sms.isNotEmpty()) mContext.getString(R.string.home_status_success, item.sms) else "" }
                STATUS_TIMEOUT -> { mContext.getString(R.string.home_status_timeout) }
                else -> { "" }
            }
            // For example, a timeout (-1) reads mStatuses[0] and a success (1) reads mStatuses[2].
            statusView.text = mStatuses[item.status + 1]
            // Any other status clears the background, so a reused row does not keep the previous
            // item's colour.
            statusView.background = when (item.status) {
                STATUS_SUCCESS -> { ContextCompat.getDrawable(mContext, R.drawable.phone_status_success) }
                STATUS_WAITING -> { ContextCompat.getDrawable(mContext, R.drawable.phone_status_waiting) }
                STATUS_TIMEOUT -> { ContextCompat.getDrawable(mContext, R.drawable.phone_status_timeout) }
                else -> { null }
            }
            // Timed-out numbers get no delete button. VISIBLE is set again for other numbers
            // because rows are reused.
            closeBtn.visibility = if (item.status != STATUS_TIMEOUT) View.VISIBLE else View.GONE
        }
    }
}
