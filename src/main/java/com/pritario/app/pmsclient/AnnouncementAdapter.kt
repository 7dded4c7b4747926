/*
 * Shows announcements as rows with a title, author name, date range, round author image and
 * attachment icon, and passes the tapped row's entry to the clickListen callback. Item rows are
 * inflated from announcement_item into an ItemHolder. Binding reads each field from the entry at
 * the bound position and loads the image with Glide. It also marks checked entries with a semibold
 * title. The list is held by reference and drives getItemCount. setListen must run before the
 * first tap because listen is lateinit.
 */
package com.pritario.app.pmsclient

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.util.ArrayList

class AnnouncementAdapter(context: Context, list: ArrayList<CommonPojo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val VIEW_TYPE_LOADING = 1
    private var VIEW_TYPE_ITEM = 0
    internal var context: Context
    internal var list: ArrayList<CommonPojo>?
    internal lateinit var listen: clickListen

    init {
        this.context = context
        this.list = ArrayList()
        this.list = list
    }


    /**
     * Only a null entry counts as loading. Every other entry is an item row of type 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list!![position] == null)
            VIEW_TYPE_LOADING
        else
            VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only item rows get a holder; any other view type leaves it uninitialized
        lateinit var holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ITEM) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.announcement_item, parent, false)
            holder = ItemHolder(view)
        }
        return holder
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.title.setText(list!![position].title)
            holder.name.text = list!![position].userName
            holder.date.text = list!![position].startDate + " - " + list!![position].endDate

            // Defaults for these requests cache all data on disk and show user_placeholder while
            // the image loads.
            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.user_placeholder)
                .placeholder(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder)

            // The defaults are set on the RequestManager that Glide returns for this context, so
            // later loads through that manager keep them.
            val requestManager: RequestManager =
                Glide.with(context).setDefaultRequestOptions(options)
            // The circle crop and its own error image are applied per request on top of the
            // defaults, so a failed load still shows user_placeholder.
            requestManager
                    .load(list!![position].imagePath).apply(
                        RequestOptions.circleCropTransform()
                            .error(R.drawable.user_placeholder)
                    )
                    .into(holder.userImg)
            // Both branches set the font because a reused holder may still carry the previous
            // row's typeface.
            if (list!![position].isChecked)
                holder.title.typeface = ResourcesCompat.getFont(context, R.font.avertasemibold)
            else
                holder.title.typeface = ResourcesCompat.getFont(context, R.font.averta)

            // GONE, unlike INVISIBLE, also removes the icon's space from the row layout.
            if (list!![position].fileStatus)
                holder.attachImg.visibility = View.VISIBLE
            else
                holder.attachImg.visibility = View.GONE
            // The listener looks up the list when tapped, using the position captured at bind
            // time.
            holder.lay.setOnClickListener({ listen.onClickevent(list!![position]) })
        }
    }


    override fun getItemCount(): Int {
        // A null list yields zero rows instead of throwing.
        return list?.size ?: 0
    }

     /**
      * Declared inner, so each holder keeps a reference to its adapter.
      */
     inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context = itemView.context
         var title: TextView = itemView.findViewById(R.id.title)
        var name: TextView = itemView.findViewById(R.id.name)
        var date: TextView = itemView.findViewById(R.id.date)
        var userImg: ImageView = itemView.findViewById(R.id.userImg)
      var attachImg: ImageView=itemView.findViewById(R.id.attachImg)
     var lay: RelativeLayout=itemView.findViewById(R.id.lay)

    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    /**
     * Receives only the entry of the tapped row, without its position.
     */
    interface clickListen {
        fun onClickevent(pojo: CommonPojo)
    }

}
