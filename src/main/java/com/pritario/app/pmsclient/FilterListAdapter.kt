/*
 * Shows a list of CommonPojo entries as checkable rows and lets the user toggle each one. The
 * adapter keeps the list it was given and binds each entry's status text and check image. On a row
 * tap it flips that entry's isChecked flag, swaps the image and hands the entry to the clickListen
 * set through setListen. The checked state lives in the CommonPojo objects themselves, so whoever
 * holds the same list sees each change.
 */
package com.pritario.app.pmsclient

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter for the selectable filter list
 */

internal class FilterListAdapter(internal var context: Context, list: ArrayList<CommonPojo>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    /**
     * Nullable so getItemCount can report 0 when no list is present; the constructor replaces this
     * empty default with the caller's list.
     */
    internal var list: ArrayList<CommonPojo>? = ArrayList()
    fun setListen(listen: clickListen) {
        this.listen = listen
    }
    /**
     * Must be set through setListen before any row is tapped; because the property is lateinit, a
     * tap with no listener set throws.
     */
    internal lateinit var listen: clickListen

    init {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only item views are supported; any other view type fails as uninitialized
        lateinit var holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ITEM) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.filter_item, parent, false)
            holder = ItemHolder(itemView)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.statusTxt.text = list!![position].status
            // Rebinding sets the image from the stored flag every time, so a recycled holder never
            // keeps the previous row's image.
            if (list!![position].isChecked)
                holder.check_img.setBackgroundResource(R.drawable.select)
            else
                holder.check_img.setBackgroundResource(R.drawable.unselect)
            holder.itemLay.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    if(list!![position].isChecked) {
                        list!![position].isChecked = false
                        holder.check_img.setBackgroundResource(R.drawable.unselect)
                    }else {
                        list!![position].isChecked = true
                        holder.check_img.setBackgroundResource(R.drawable.select)
                    }
                    // Called after the flag has changed, so the listener receives the entry with
                    // its new isChecked value.
                    listen.onClickevent(list!![position])
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (list!![position] == null) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    interface clickListen{
        fun onClickevent(pojo: CommonPojo)
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var context: Context = itemView.context
        var statusTxt: TextView = itemView.findViewById<View>(R.id.status) as TextView
        var check_img: ImageView = itemView.findViewById<View>(R.id.check_img) as ImageView
        var itemLay: RelativeLayout = itemView.findViewById<View>(R.id.itemLay) as RelativeLayout

    }

}
