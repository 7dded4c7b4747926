/*
 * Shows a list of CommonPojo users as rows with a name, a job title, a round avatar and a check
 * mark. Tapping a row makes it the only checked entry, redraws every row, and passes that entry to
 * the listener given through setListen. The adapter keeps the caller's list and writes isChecked
 * straight into its elements, so the selection is shared with whoever owns that list.
 */
package com.pritario.app.message

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R

import java.util.ArrayList

class UsersAdapter(internal var context: Context, list: ArrayList<CommonPojo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts empty, but init swaps in the constructor's list, so this points at the caller's own
     * ArrayList.
     */
    internal var list: ArrayList<CommonPojo>? = ArrayList()
    private var VIEW_TYPE_ITEM = 0
    /**
     * getItemViewType returns this only for a null element of list.
     */
    private val VIEW_TYPE_LOADING = 1
    /**
     * Set through setListen; it must be set before any row is tapped, because the click handler
     * calls it without a check.
     */
    internal lateinit var listen: clickListen

    interface clickListen {
        fun onClickevent(pojo: CommonPojo)
    }

    init {
        this.list = list
    }


    /**
     * Builds an ItemHolder from the user_item layout when the type is VIEW_TYPE_ITEM.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.user_item, parent, false)
            holder = ItemHolder(view)
        }
        return holder
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context = itemView.context
        var user_name: TextView = itemView.findViewById(R.id.txt_user_name)
        var jobTitle: TextView = itemView.findViewById(R.id.job_title)
        var check_img: ImageView = itemView.findViewById(R.id.check_img)
        var userImg: ImageView = itemView.findViewById(R.id.userImg)
        var itemLay: RelativeLayout = itemView.findViewById(R.id.itemLay)

    }

    /**
     * Glide loads imagePath cropped to a circle and shows user_placeholder both while loading and
     * when loading fails.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val user_name = holder.user_name
            user_name.text = list!![position].userName
            val jobTitle = holder.jobTitle
            jobTitle.text = list!![position].jobTitle
            if (list!![position].isChecked) {
                holder.check_img.setBackgroundResource(R.drawable.select)
            } else {
                holder.check_img.setBackgroundResource(R.drawable.unselect)
            }
            Glide.with(context).load(list!![position].imagePath).apply(RequestOptions.circleCropTransform().error(R.drawable.user_placeholder)
                    .placeholder(R.drawable.user_placeholder)).into(holder.userImg)
            // Keeps at most one checked entry. For example, with three rows and row 1 tapped, row
            // 1 is checked and rows 0 and 2 are cleared.
            holder.itemLay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (!list!![position].isChecked) {
                        list!![position].isChecked = true
                        holder.check_img.setBackgroundResource(R.drawable.select)
                    }
                    for (i in 0..list!!.size - 1) {
                        if (i != position) {
                            list!![i].isChecked = false
                        }
                    }
                    // Only the tapped row's image was updated directly and the other rows were
                    // cleared in data alone, so every row is rebound to match its isChecked.
                    notifyDataSetChanged()
                    listen.onClickevent(list!![position])
                }
            })
        }
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return if (list == null) 0 else list!!.size
    }

    override fun getItemViewType(position: Int): Int {
        var viewType = VIEW_TYPE_ITEM
        if (list!![position] == null) viewType = VIEW_TYPE_LOADING
        return viewType
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

}
