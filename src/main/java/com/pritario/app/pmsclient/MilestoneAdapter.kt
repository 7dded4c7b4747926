/*
 * Binds a list of MilestonePojo rows into a RecyclerView. getItemViewType marks null entries as
 * the loading type and all others as items. onCreateViewHolder inflates milestone_item for the
 * item type. onBindViewHolder fills an ItemHolder's task name, due date, description, progress bar
 * and percent text from the entry at that position. The list is read from the adapter field on
 * every call, and getItemCount returns its size, or zero when it is null.
 */
package com.pritario.app.pmsclient

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class MilestoneAdapter(
    internal var context: Context,
    list: ArrayList<MilestonePojo>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1

    /**
     * Set in init to the constructor's list, not a copy, so the adapter reads the caller's list as
     * it currently stands.
     */
    internal var list: ArrayList<MilestonePojo>? = ArrayList()

    /**
     * Because this is lateinit, reading it before setListen has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var listen: clickListen

    init {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only item rows have a layout; any other view type leaves the holder uninitialized.
        lateinit var holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.milestone_item, parent, false)
            holder = ItemHolder(view)

        }
        return holder
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.task_nameTxt!!.setText(list!!.get(position).taskName);
            holder.due_dateTxt!!.setText(list!!.get(position).date);
            // An empty description hides the view, while a null description is not equal to "" and
            // so stays visible with no text.
            if (list!!.get(position).description.equals("")) {
                holder.descriptionTxt.setVisibility(View.GONE);
            } else {
                holder.descriptionTxt.setVisibility(View.VISIBLE);
            }
            holder.descriptionTxt!!.setText(list!!.get(position).description);
            // "40" sets progress 40 and shows "40%"; "40.5" sets progress 40, and null or other
            // non-numeric text sets 0.
            holder.progressBarHorizontal!!.setProgress(list!!.get(position).statusBar?.toFloatOrNull()?.toInt() ?: 0);
            // Shows the raw statusBar text, so "40.5" reads "40.5%" while the bar above sits at
            // 40.
            holder.percentTxt!!.setText(list!!.get(position).statusBar + "%");
            Log.e("statusBar", "->" + list!!.get(position).statusBar);
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (list!!.get(position) == null) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    interface clickListen {
        fun onClickevent()
    }

    /**
     * Finds each row view once when the holder is built, so binding only has to set values.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var task_nameTxt: TextView
        var due_dateTxt: TextView
        var descriptionTxt: TextView
        var percentTxt: TextView
        var progressBarHorizontal: ProgressBar? = null
        var context: Context = itemView.getContext();
        var lay: LinearLayout

        init {
            this.task_nameTxt = itemView.findViewById<View>(R.id.task_name) as TextView;
            this.due_dateTxt = itemView.findViewById<View>(R.id.due_date) as TextView;
            this.descriptionTxt = itemView.findViewById<View>(R.id.description) as TextView;
            this.percentTxt = itemView.findViewById<View>(R.id.percent) as TextView;
            this.progressBarHorizontal = itemView.findViewById<View>(R.id.progressBar) as ProgressBar;
            this.lay = itemView.findViewById<View>(R.id.lay) as LinearLayout;

        }
    }

    override fun getItemCount(): Int {
        return if (list != null) list!!.size else 0
    }

}
