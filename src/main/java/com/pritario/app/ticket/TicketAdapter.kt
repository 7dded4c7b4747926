/*
 * Shows tickets from a CommonPojo list in a RecyclerView. Items flagged by isLoaded() appear as
 * empty placeholder rows. Every other item is bound into ticket_item with its title, id and start
 * date, a colored status, a shortened assignee name and a circular avatar. Tapping a row passes
 * that item to the clickListen given in the constructor or through setListen. getItemViewType
 * hands out each position as its own view type, which decides both which layout onCreateViewHolder
 * inflates and which holders RecyclerView may reuse.
 */
package com.pritario.app.ticket

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R

import java.util.ArrayList

/**
 * The list passed in is stored by reference, not copied, so later changes the caller makes to it
 * appear on the next bind.
 */
class TicketAdapter(internal var context: Context, list: ArrayList<CommonPojo>, internal var listen: clickListen) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * -1 never equals a position, so it cannot clash with the position-based types getItemViewType
     * returns for ordinary items.
     */
    private val VIEW_TYPE_LOADING = -1
    private var VIEW_TYPE_ITEM: Int = 0
    internal var list: ArrayList<CommonPojo>? = ArrayList()

    init {
        this.list = list
    }

    /**
     * Every view type other than VIEW_TYPE_LOADING is a position number from getItemViewType, so
     * all of them inflate ticket_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater
        if (viewType == VIEW_TYPE_LOADING) {
            inflater = LayoutInflater.from(parent.context)
            return LoadingHolder(inflater.inflate(R.layout.empty_item, parent, false))
        } else {
            inflater = LayoutInflater.from(parent.context)
            return ItemHolder(inflater.inflate(R.layout.ticket_item, parent, false))
        }

    }

    interface clickListen {
        fun onClickevent(pojo: CommonPojo)
    }

    fun setListen(listens: clickListen) {
        this.listen = listens
    }

    /**
     * LoadingHolder rows are left unbound; only ItemHolder rows are filled.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.title.text = list!![position].getTitle()

            // For example, id 12 gives "#12 - Created on " followed by the start date.
            holder.date.text = "#" + list!![position].getId() + " - Created on " + list!![position].getStartDate()
            holder.statusTxt.text = " " + list!![position].getStatus()

            val txt = list!![position].getAssignedTo()


            // Names longer than 20 characters are cut to their first 20 plus "...", so a
            // 25-character name shows as 23 characters.
            if (txt.length > 20) {
                val document_name = txt.substring(0, 20) + "..."
                holder.user_name.text = document_name
            } else {
                holder.user_name.text = txt
            }

            // isChecked switches the id/date line between primary semibold and secondary regular.
            // Both branches set both color and font, so a reused view never keeps the other state.
            if (list!![position].isChecked()) {
                holder.date.setTextColor(ContextCompat.getColor(context, R.color.primaryText))
                holder.date.typeface = ResourcesCompat.getFont(context, R.font.avertasemibold)
            } else {
                holder.date.setTextColor(ContextCompat.getColor(context, R.color.secondaryTextDark))
                holder.date.typeface = ResourcesCompat.getFont(context, R.font.averta)
            }
            // A status other than Open, New or Closed, compared ignoring case, leaves the color as
            // the layout or an earlier bind set it.
            if (list!![position].getStatus().equals("Open", ignoreCase = true)) {
                holder.statusTxt.setTextColor(context.resources.getColor(R.color.open_color))
            } else if (list!![position].getStatus().equals("New", ignoreCase = true)) {
                holder.statusTxt.setTextColor(context.resources.getColor(R.color.new_color))
            } else if (list!![position].getStatus().equals("Closed", ignoreCase = true)) {
                holder.statusTxt.setTextColor(context.resources.getColor(R.color.close_color))
            }

            // Only an exactly empty assignee hides the label and the name. Otherwise both are made
            // visible again, because a row may be reused.
            if (list!![position].getAssignedTo() == "") {
                holder.assigntxt.visibility = View.GONE
                holder.user_name.visibility = View.GONE
            } else {
                holder.assigntxt.visibility = View.VISIBLE
                holder.user_name.visibility = View.VISIBLE
            }

            // Glide crops the avatar to a circle and shows user_placeholder while loading and on
            // error.
            Glide.with(context).load(list!![position].getImagePath()).apply(RequestOptions.circleCropTransform()
                    .error(R.drawable.user_placeholder)
                    .placeholder(R.drawable.user_placeholder)
                    .placeholder(R.drawable.user_placeholder)).into(holder.userImg)

            // The listener looks up the item by the position captured at bind time when the tap
            // happens.
            holder.lay.setOnClickListener {
                listen.onClickevent(list!![position])
            }
        }
    }


    override fun getItemCount(): Int {
        return list!!.size
    }


    /**
     * Because each ordinary item returns its own position, every position has a distinct view
     * type. RecyclerView then reuses an ItemHolder only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list!![position].isLoaded())
            VIEW_TYPE_LOADING
        else
            position
    }

    /**
     * The item id is the position itself.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets values. The
     * casts throw if a layout id refers to a view of another type.
     */
    inner class ItemHolder : RecyclerView.ViewHolder {
        var context: Context
        var title: TextView
        var user_name: TextView
        var date: TextView
        var userImg: ImageView
        var statusTxt: TextView
        var assigntxt: TextView
        var lay: RelativeLayout

        constructor(itemView: View) : super(itemView) {
            this.context = itemView.context
            title = itemView.findViewById<View>(R.id.title) as TextView
            user_name = itemView.findViewById<View>(R.id.user_name) as TextView
            date = itemView.findViewById<View>(R.id.date) as TextView
            userImg = itemView.findViewById<View>(R.id.user_img) as ImageView
            statusTxt = itemView.findViewById<TextView>(R.id.status)
            assigntxt = itemView.findViewById<TextView>(R.id.assigntxt)
            lay = itemView.findViewById<View>(R.id.lay) as RelativeLayout
        }
    }

    /**
     * Holds the empty_item view and carries no data.
     */
    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
