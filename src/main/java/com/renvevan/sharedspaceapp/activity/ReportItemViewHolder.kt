/*
 * Inflates one report row from item_report and paints it: bind sets the text and shows a gray
 * background when the item is selected, white otherwise.
 */
package com.renvevan.sharedspaceapp.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvevan.sharedspaceapp.R
import com.renvevan.sharedspaceapp.bean.ReportItem

/**
 * parent is kept so bind can reach its context for the drawables.
 */
class ReportItemViewHolder(val parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_report, parent, false)
    ) {

    fun bind(reportItem: ReportItem) {
        itemView.findViewById<TextView>(R.id.item_txt).apply {
            this.text = reportItem.txt
            // Runs again for each row after every tap's full refresh.
            if (reportItem.isSelected) {
                background = this@ReportItemViewHolder.parent.context.getDrawable(android.R.color.darker_gray)
            } else {
                background = this@ReportItemViewHolder.parent.context.getDrawable(android.R.color.white)
            }
        }
    }
}
