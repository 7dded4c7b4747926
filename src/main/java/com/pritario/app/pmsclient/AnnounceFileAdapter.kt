/*
 * Shows a list of file entries as rows, each with a name, a circular ring and a download area, and
 * reports taps through the clickListen callback. Entries with isLoaded set become blank loading
 * rows built from empty_item. All other entries inflate filelist_item into an ItemHolder. Binding
 * fills the ring fully in the primary color for checked entries and empties it otherwise, and it
 * stores item holders in AnnouncementDetail.viewList. setListen must be called before any row is
 * tapped, because the click handlers read the lateinit listen.
 */
package com.pritario.app.pmsclient

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pritario.app.helper.CircularSeekBar
import java.util.ArrayList

class AnnounceFileAdapter(context: Context, list: ArrayList<CommonPojo>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Kept at -1 so it can never equal a real position, which is always 0 or more, even though
     * item rows use their position as their view type.
     */
    private val VIEW_TYPE_LOADING = -1
    private var VIEW_TYPE_ITEM = 0
    internal var context: Context
    /**
     * Holds the caller's list by reference, so entries the caller changes are seen on the next
     * bind.
     */
    internal var list: ArrayList<CommonPojo>?
    internal lateinit var listen: clickListen

    init {
        this.context = context
        this.list = ArrayList()
        this.list = list
    }


    override fun getItemViewType(position: Int): Int {
        // Every item row uses its position as view type, so its holder is only reused for that row
        return if (list!![position].isLoaded)
            VIEW_TYPE_LOADING
        else
            position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        // Any type other than -1 is a position, so it gets an item row.
        if (viewType == VIEW_TYPE_LOADING) {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.empty_item, parent, false)
            holder = LoadingHolder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.filelist_item, parent, false)
            holder = ItemHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val filename = holder.filename
            filename.text = list!![position].fileName
            // Checked entries show a full ring in the primary color with an invisible pointer.
            // Unchecked entries show an empty ring in bgcolor. Both branches set every property
            // because a bound holder keeps whatever the last bind left.
            if (list!![position].isChecked) {
                holder.progressBar.progress = 100f
                holder.progressBar.pointerColor = Color.TRANSPARENT
                holder.progressBar.setCircleProgressColor(context.resources.getColor(R.color.colorPrimary))
            } else {
                holder.progressBar.progress = 0f
                holder.progressBar.pointerColor = context.resources.getColor(R.color.bgcolor)
                holder.progressBar.setCircleProgressColor(context.resources.getColor(R.color.bgcolor))
                holder.progressBar.pointerStrokeWidth = 0f
            }
            // Both handlers capture the position at bind time. The download area passes true and
            // the rest of the row passes false, so one callback can tell the two taps apart.
            holder.downloadImg.setOnClickListener { listen.onClickevent(list!![position], position, true) }
            holder.lay.setOnClickListener { listen.onClickevent(list!![position], position, false) }
            // Appends only when viewList has no entry at this index yet. For example, with three
            // stored holders, position 1 gives 2 < 1, which is false, so it is skipped, and
            // position 3 gives 2 < 3, so it is added.
            if ((AnnouncementDetail.viewList.size - 1) < position) {
                AnnouncementDetail.viewList.add(holder)
            }
        }
    }


    override fun getItemCount(): Int {
        return list!!.size
    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         var filename: TextView = itemView.findViewById(R.id.filename)
    var progressBar: CircularSeekBar
          var downloadImg: RelativeLayout= itemView.findViewById(R.id.download)
           var lay: RelativeLayout=itemView.findViewById(R.id.lay)
       var context: Context = itemView.context
        /**
         * Sets the pointer to bgcolor with zero stroke at creation, so the pointer blends in
         * before the first bind.
         */
        init {
            progressBar = itemView.findViewById(R.id.progress)
            progressBar.setPointerColor(context.resources.getColor(R.color.bgcolor))
            progressBar.setPointerStrokeWidth(0f)
        }

    }

    class LoadingHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    /**
     * pojo and position are the tapped row's entry and index. download is true only for taps on
     * the download area.
     */
    interface clickListen {
        fun onClickevent(pojo: CommonPojo, position: Int, download: Boolean)
    }

}
