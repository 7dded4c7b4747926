/*
 * Shows CommonPojo entries as rows with a title and a selected or unselected image, working as a
 * single-choice picker. Tapping a row marks its entry checked, clears the flag on every other
 * entry, redraws the whole list and passes the tapped entry to the listener given through
 * setListen. The checked state lives in the shared list objects, so the caller sees the selection
 * too.
 */
package com.pritario.app.ticket

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R

import java.util.ArrayList

class TypeListAdapter(context: Context, list: ArrayList<CommonPojo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var context: Context
    internal var list: ArrayList<CommonPojo>? = ArrayList()
    /**
     * Set only by setListen; a row tapped before that call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var listen: clickListen
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1

    interface clickListen {
        fun onClickevent(pojo: CommonPojo)
    }

    init {
        this.context = context
        this.list = list
    }

    /**
     * Every viewType inflates the same layout; the value is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.bottom_sheet_item, parent, false)
        return ItemHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.projectName.text = list!![position].title
            if (list!![position].isChecked) {
                holder.check_img.setBackgroundResource(R.drawable.select)
            } else {
                holder.check_img.setBackgroundResource(R.drawable.unselect)
            }
            // The click handler captures the position it was bound with; notifyDataSetChanged
            // rebinds every row, so each handler's position is refreshed after a change.
            holder.lay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!list!![position].isChecked) {
                        list!![position].isChecked = true
                        holder.check_img.setBackgroundResource(R.drawable.select)
                    }
                    // Clears every other entry so at most one stays checked; tapping index 2 in a
                    // list of four clears indexes 0, 1 and 3.
                    for (i in 0..list!!.size - 1) {
                        if (position != i) {
                            list!![i].isChecked = false
                        }
                    }
                    notifyDataSetChanged()
                    // The listener receives the tapped entry with its flag already set to true.
                    listen.onClickevent(list!![position])
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return list!!.size
    }

    internal inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context
        var projectName: TextView
        var check_img: ImageView
        var lay: RelativeLayout
        var radio_lay: RelativeLayout

        init {
            this.context = itemView.context
            this.projectName = itemView.findViewById<View>(R.id.name) as TextView
            this.check_img = itemView.findViewById<View>(R.id.check_img) as ImageView
            this.lay = itemView.findViewById<View>(R.id.lay) as RelativeLayout
            this.radio_lay = itemView.findViewById<View>(R.id.radio_Lay) as RelativeLayout
        }
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    /**
     * Returning the position makes every row its own view type, so a holder is never reused for a
     * different position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
