/*
 * Adapts the report reasons to rows and keeps at most one selected. Tapping a row's text clears
 * that row if it is already chosen, or else clears every item and picks that one. The whole list
 * is then redrawn so ReportItemViewHolder.bind repaints each background. getSelectedItem returns
 * the first flagged item for the activity's submit.
 */
package com.renvevan.sharedspaceapp.activity

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvevan.sharedspaceapp.R
import com.renvevan.sharedspaceapp.bean.ReportItem
import java.util.ArrayList

class ReportItemAdapter(var txtList: ArrayList<ReportItem>) :
    RecyclerView.Adapter<ReportItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportItemViewHolder {
        return ReportItemViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ReportItemViewHolder, position: Int) {
        holder.bind(txtList[position])

        holder.itemView.findViewById<TextView>(R.id.item_txt).setOnClickListener {
            if (txtList[position].isSelected) {
                txtList[position].isSelected = false
            } else {
                txtList.onEach { i -> i.isSelected = false }
                txtList[position].isSelected = true
            }
            // A full refresh is needed because selecting one row may deselect another.
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int {
        return txtList.size
    }

    fun getSelectedItem(): ReportItem? {
        txtList.forEach {
            if (it.isSelected)
                return it
        }
        return null
    }
}
