/*
 * Shows a list of CommonPojo messages in a RecyclerView. Items flagged isLoaded become a blank
 * loading row from empty_item, and all other items become message rows from inbox_item showing
 * sender, subject, date, a circular avatar and an attachment icon. Unless type is "sentitem",
 * isChecked picks a semibold font for the sender name and subject, otherwise the regular font and
 * a dimmer sender colour. Tapping a row passes its item and position to the listener set through
 * setListen, which must be called before any row can be tapped.
 */
package com.pritario.app.message

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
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

class InboxAdapter(
    internal var context: Context,
    list: ArrayList<CommonPojo>,
    internal var type: String
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is lateinit, so a tap before setListen throws UninitializedPropertyAccessException.
     */
    internal lateinit var listen: clickListen
    /**
     * -1 cannot clash with the other view types, because getItemViewType returns row positions for
     * those, and positions are zero or more.
     */
    private val VIEW_TYPE_LOADING = -1
    internal var list: ArrayList<CommonPojo>? = ArrayList()

    init {
        // Replaces the empty default with the caller's list object itself, so later changes to
        // that list show up after a notify call.
        this.list = list
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any other viewType is a row position, so every message row gets an ItemHolder.
        if (viewType == VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.empty_item, parent, false)
            return LoadingHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.inbox_item, parent, false)
            return ItemHolder(view)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.userName.text = list!![position].userName
            holder.subject.text = list!![position].subject
            holder.dateTxt.text = list!![position].startDate
            // This is cleared on every bind, so a reused holder never shows an old count.
            holder.batchTxt.text = ""
            Glide.with(context).load(list!![position].imagePath)
                .apply(RequestOptions.circleCropTransform().error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder))
                .into(holder.userImg)
            if (list!![position].fileStatus)
                holder.attachImg.visibility = View.VISIBLE
            else
                holder.attachImg.visibility = View.GONE
            // For "sentitem" the colour and font are never set here, so sent rows keep the
            // inbox_item layout defaults.
            if (!type.equals("sentitem")) {
                if (list!![position].isChecked) {
                    holder.userName.setTextColor(ContextCompat.getColor(context, R.color.primaryText))
                    holder.subject.setTextColor(ContextCompat.getColor(context, R.color.primaryText))
                    holder.userName.typeface =
                        ResourcesCompat.getFont(context, R.font.avertasemibold)
                    holder.subject.typeface =
                        ResourcesCompat.getFont(context, R.font.avertasemibold)
                } else {
                    holder.userName.setTextColor(ContextCompat.getColor(context, R.color.secondaryTextDark))
                    holder.subject.setTextColor(ContextCompat.getColor(context, R.color.primaryText))
                    holder.userName.typeface = ResourcesCompat.getFont(context, R.font.averta)
                    holder.subject.typeface = ResourcesCompat.getFont(context, R.font.averta)
                }
            }
            holder.lay.setOnClickListener {
                // Uses the position from the last bind, so the list must be rebound after items
                // move.
                listen.onClickevent(list!!.get(position), position)
            }
        }
    }

    override fun getItemCount(): Int {
        return list!!.size
    }

    override fun getItemViewType(position: Int): Int {
        // Message rows return their own position, so row 3 gets view type 3. Each message row
        // therefore has its own type, and only loading rows share -1.
        return if (list!![position].isLoaded) {
            VIEW_TYPE_LOADING
        } else {
            position
        }
    }

    interface clickListen {
        fun onClickevent(pojo: CommonPojo, position: Int)
    }

    /**
     * Looks up each inbox_item view once when the holder is built, so binding only sets values.
     */
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var context: Context = itemView.context
        var userName: TextView = itemView.findViewById<View>(R.id.name_txt) as TextView
        var subject: TextView = itemView.findViewById<View>(R.id.about_txt) as TextView
        var dateTxt: TextView = itemView.findViewById<View>(R.id.dateTxt) as TextView
        var batchTxt: TextView = itemView.findViewById<View>(R.id.batch_cnt) as TextView
        var userImg: ImageView = itemView.findViewById<View>(R.id.user_img) as ImageView
        var attachImg: ImageView = itemView.findViewById<View>(R.id.attach_img) as ImageView
        var lay: RelativeLayout = itemView.findViewById<View>(R.id.lay) as RelativeLayout

    }

    /**
     * Has nothing to bind, because onBindViewHolder only handles ItemHolder.
     */
    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
