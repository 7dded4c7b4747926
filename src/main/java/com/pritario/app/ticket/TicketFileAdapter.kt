/*
 * Shows attached files as rows with a file name, a circular progress widget and a delete area, and
 * passes delete taps back to the listener set through setListen. Each row is bound from the
 * CommonPojo at its position, using localFileName as the label. The adapter never removes entries
 * from list itself. A delete tap reports the item and its position, then announces that one row at
 * that position is gone.
 */
package com.pritario.app.ticket

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pritario.app.helper.CircularSeekBar
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R

import java.util.ArrayList

class TicketFileAdapter(context: Context, list: ArrayList<CommonPojo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var context: Context
    internal var list: ArrayList<CommonPojo>?
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = -1
    /**
     * Must be set through setListen before any delete tap, otherwise reading this lateinit field
     * throws.
     */
    internal lateinit var listen: clickListen


    init {
        this.context = context
        this.list = ArrayList()
        this.list = list
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    interface clickListen {
        fun onClickevent(pojo: CommonPojo, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_LOADING) {
            throw NullPointerException()
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ticket_fileitem, parent, false)
            ItemHolder(itemView)
        }
    }

    /**
     * The view type is the position itself, so every position is its own type. For example, row 3
     * reports type 3, which is not VIEW_TYPE_LOADING, so onCreateViewHolder inflates an item row
     * for it.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.filename.text = list!![position].localFileName
            holder.delete.setOnClickListener {
                // The listener needs to remove the item from this same list before the removal
                // notice below, because getItemCount reads list.size and the notice does not
                // change list.
                listen.onClickevent(list!![position], position)
                notifyItemRangeRemoved(position, 1)
            }
        }
    }

    override fun getItemCount(): Int {
        return list!!.size
    }


    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context
        var filename: TextView
        var progressBar: CircularSeekBar
        var lay: RelativeLayout
        var delete: RelativeLayout

        init {
            context = itemView.context
            filename = itemView.findViewById(R.id.filename)
            progressBar = itemView.findViewById(R.id.progressBar)
            delete = itemView.findViewById(R.id.delete)
            lay = itemView.findViewById(R.id.lay)
            progressBar.setPointerColor(context.resources.getColor(R.color.bgcolor))
            progressBar.setPointerStrokeWidth(0f)
        }
    }

    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
