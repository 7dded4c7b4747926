/*
 * Binds task rows from a CommonPojo list into a RecyclerView, showing name, start and end dates
 * and status, with a blank row for entries flagged isLoaded. The constructor keeps the caller's
 * list, not a copy, so the caller's later changes show after a notify call. getItemViewType
 * decides for each position which holder onCreateViewHolder builds, and onBindViewHolder fills
 * only ItemHolder rows.
 */
package com.pritario.app.pmsclient

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class TaskListAdapter(internal var context: Context, listArray: ArrayList<CommonPojo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var list: ArrayList<CommonPojo>? = null
    internal lateinit var listen: clickListen
    private val VIEW_TYPE_LOADING = -1
    private var VIEW_TYPE_ITEM: Int = 0

    init {
        list = ArrayList()
        // Replaces the empty list made on the line above, so the adapter holds the caller's own
        // list.
        list = listArray
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_item, parent, false)
            return LoadingHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.task_item, parent, false)
            return ItemHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {

            holder.task_name.text = list!!.get(position).taskName
            holder.start_date.text = list!!.get(position).startDate
            holder.end_date.text = list!!.get(position).endDate
            // An empty statusColor keeps the layout's end date color; any other value must be a
            // form parseColor reads, such as "#FF5722", or the call throws.
            if (list!!.get(position).statusColor != "") {
                holder.end_date!!.setTextColor(Color.parseColor(list!!.get(position).statusColor))
            }
            holder.statusTxt.text = list!!.get(position).status
            // Matches "done" ignoring case, so "Done" and "DONE" both get done_color; both
            // branches set a color, so a reused holder never keeps the old one.
            if(list!!.get(position).status.equals("done",true)){
                holder.statusTxt.setTextColor(ContextCompat.getColor(context,R.color.done_color))
            }
            else{
                holder.statusTxt.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary))
            }

        }
    }

    override fun getItemCount(): Int {
        return list!!.size
    }

    // Loaded entries show the loading row; any other value is treated as a regular item
    override fun getItemViewType(position: Int): Int {
        // Non-loaded rows return their own position as the type, so rows 0, 1 and 2 get types 0, 1
        // and 2 and holders are pooled per position; positions are never negative, so they cannot
        // collide with VIEW_TYPE_LOADING.
        return if (list!!.get(position).isLoaded == true) {
            VIEW_TYPE_LOADING
        } else {
            position
        }
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context
        var task_name: TextView
        var start_date: TextView
        var end_date :TextView
        var statusTxt :TextView

        init {

            context = itemView.context
            task_name = itemView.findViewById(R.id.task_name)!!
            start_date = itemView.findViewById(R.id.start_date)!!
            end_date = itemView.findViewById(R.id.end_date)!!
            statusTxt = itemView.findViewById(R.id.status)!!

        }

    }

    /**
     * Needs no fields, because onBindViewHolder leaves this holder unbound.
     */
    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface clickListen {
        fun onClickevent(pojo: CommonPojo)
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

}
