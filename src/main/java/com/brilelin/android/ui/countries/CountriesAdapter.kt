/*
 * Binds Country items to cell_country rows, each showing a flag, the name with its phone code, and
 * a pluralized count. A row tap is reported through onItemClickListener. setItems replaces the
 * whole list and redraws every row. The context used for plural strings is taken when the adapter
 * is attached to a RecyclerView.
 */
package com.brilelin.android.ui.countries

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.android.R
import com.brilelin.android.data.model.Country
import com.brilelin.android.domain.util.setFlagForCountryCode

class CountriesAdapter(items: List<Country>) : RecyclerView.Adapter<CountriesAdapter.CountriesViewHolder>() {

    /**
     * While this is null, row taps are ignored.
     */
    var onItemClickListener: OnItemClickListener? = null

    /**
     * Set in onAttachedToRecyclerView; bind reads it, so rows can only be bound after the adapter
     * is attached.
     */
    private lateinit var mContext: Context

    private var items: List<Country> = items

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mContext = recyclerView.context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountriesViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.cell_country, parent, false)

        return CountriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountriesViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    fun setItems(items: List<Country>) {
        this.items = items

        // There is no per-item diff, so every visible row is rebound after a replacement.
        notifyDataSetChanged()
    }

    interface OnItemClickListener {

        fun onAddClick(item: Country)
    }

    inner class CountriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val flagView = itemView.findViewById<ImageView>(R.id.flagView)
        private val nameView = itemView.findViewById<TextView>(R.id.nameView)
        private val descriptionView = itemView.findViewById<TextView>(R.id.descriptionView)

        fun bind(item: Country) {
            flagView.setFlagForCountryCode(item.countryCode)
            // The name and phone code are joined by three spaces; for example, name "Chile" with
            // code 56 shows "Chile   56".
            nameView.text = "${item.name}   ${item.countryPhoneCode}"
            // getQuantityString picks the plural form that matches item.count, and String.format
            // then puts the number into that pattern.
            descriptionView.text = String.format(
                    mContext.resources.getQuantityString(R.plurals.country_count_pattern, item.count),
                    item.count)

            // The listener is set on every bind, so a recycled row always reports the item it
            // currently shows.
            itemView.setOnClickListener { onItemClickListener?.onAddClick(item) }
        }
    }
}
