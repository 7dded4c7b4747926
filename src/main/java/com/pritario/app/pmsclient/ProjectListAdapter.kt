/*
 * Binds a list of CommonPojo to rows that show a project name and a select or unselect image
 * chosen from each item's isChecked flag. Row taps pass the tapped item to the listener registered
 * with setListen. The adapter keeps a reference to the caller's list rather than a copy.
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

import java.util.ArrayList

class ProjectListAdapter(
    internal var context: Context,
    list: ArrayList<CommonPojo>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * lateinit, so tapping a row before setListen throws UninitializedPropertyAccessException.
     */
    internal lateinit var listen: clickListen
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    /**
     * Overwritten in init with the constructor list, so changes the caller makes to that list
     * appear after a notify call.
     */
    internal var list: ArrayList<CommonPojo>? = ArrayList()

    init {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var holder: RecyclerView.ViewHolder

        if (viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.bottom_sheet_item, parent, false)
            holder = ItemHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is ItemHolder)
        {
            // The image mirrors isChecked at bind time; for example, true gives the select
            // drawable.
            holder.projectName.text = list!![position].projectName
            if (list!![position].isChecked) {
                holder.check_img.setBackgroundResource(R.drawable.select)
            } else {
                holder.check_img.setBackgroundResource(R.drawable.unselect)
            }
            // The listener captures the position from bind time, redraws the image from the item's
            // current isChecked, and then hands the item to listen.
            holder.radio_lay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (list!![position].isChecked) {
                        holder.check_img.setBackgroundResource(R.drawable.select)
                    } else {
                        holder.check_img.setBackgroundResource(R.drawable.unselect)
                    }
                    listen.onClickevent(list!![position])
                }
            })
        }
    }

    override fun getItemCount(): Int {
        // A null list counts as empty instead of throwing.
        return if (list == null) 0 else list!!.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry reports VIEW_TYPE_LOADING; every non-null entry is an item row.
        return if (list!![position] == null) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    /**
     * Receives the CommonPojo of the tapped row.
     */
    interface clickListen {
        fun onClickevent(pojo: CommonPojo)
    }

    /**
     * Looks up the row's views once per inflated view so that binding reuses them.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        var context: Context
        var projectName : TextView
        var check_img : ImageView
        var lay : RelativeLayout
        var radio_lay : RelativeLayout
        init
        {
            context = itemView.context
            projectName = itemView.findViewById(R.id.name) as TextView
            check_img = itemView.findViewById(R.id.check_img) as ImageView
            lay = itemView.findViewById(R.id.lay) as RelativeLayout
            radio_lay = itemView.findViewById(R.id.radio_Lay) as RelativeLayout
        }
    }
}
