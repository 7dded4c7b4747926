/*
 * Binds a list of CommonPojo rows to a RecyclerView. Each row shows a file name and a circular
 * bar, which is full when the row is checked and empty otherwise. Rows whose isLoaded flag is set
 * get a plain loading layout instead. Taps go to the clickListen given through setListen, which
 * must be called before any tap. Each bound ItemHolder at a new highest position is also kept in
 * FileList.viewList.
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

/**
 * The list argument replaces the default empty list in init, so the adapter holds the caller's own
 * ArrayList reference.
 */
class FileListAdapter(// /   Context
  internal var context: Context, list: ArrayList<CommonPojo>  ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  // //    listener for itemclick
  internal lateinit var listen: clickListen
  // /////////////   recyclerview layout
  private var VIEW_TYPE_ITEM = 0
  private val VIEW_TYPE_LOADING = -1
  internal var list: ArrayList<CommonPojo>? = ArrayList()

  init {
    this.list = list
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    if (viewType == VIEW_TYPE_LOADING) {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_item, parent, false)
      return LoadingHolder(view)
    } else {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.filelist_item, parent, false)
      return ItemHolder(view)
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ItemHolder) {
      holder.filename.text = list!![position].fileName
      if (list!![position].isChecked) {
        // Checked rows show a full ring in the primary colour with the pointer hidden.
        holder.progressBar.progress = 100f
        holder.progressBar.setPointerColor(Color.TRANSPARENT)
        holder.progressBar.setCircleProgressColor(context.resources.getColor(R.color.colorPrimary))
      } else {
        holder.progressBar.progress = 0f
        holder.progressBar.setPointerColor(context.resources.getColor(R.color.bgcolor))
        holder.progressBar.setCircleProgressColor(context.resources.getColor(R.color.bgcolor))
        holder.progressBar.setPointerStrokeWidth(0f)
      }
      // Both handlers pass the position captured at bind time; the download area sends true as the
      // last argument and the row body sends false.
      holder.downloadImg.setOnClickListener { listen.onClickevent(list!![position], position, true) }
      holder.lay.setOnClickListener {
        listen.onClickevent(list!![position], position, false)
      }
      // Appends only when the position is past the last stored index: with 3 holders stored,
      // binding position 3 adds one, while rebinding position 1 adds nothing.
      if (FileList.viewList.size - 1 < position) {
        FileList.viewList.add(holder)
      }
    }
  }


  override fun getItemCount(): Int {
    return list!!.size
  }

  override fun getItemViewType(position: Int): Int {
    // Returns -1 for loaded rows and the row's own position otherwise, so every ordinary row gets
    // its own view type; position 4 gives type 4, which onCreateViewHolder turns into an
    // ItemHolder.
    return if (list!![position].isLoaded) VIEW_TYPE_LOADING else position
  }



  fun setListen(listen: clickListen) {
    this.listen = listen
  }
  class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var context: Context
    var filename: TextView
    var progressBar: CircularSeekBar
    var downloadImg: RelativeLayout
    var lay: RelativeLayout


    init {
      this.context = itemView.context
      filename = itemView.findViewById(R.id.filename)
      downloadImg = itemView.findViewById(R.id.download)
      lay = itemView.findViewById(R.id.lay)
      progressBar = itemView.findViewById(R.id.progress)
      progressBar.setPointerColor(context.resources.getColor(R.color.bgcolor))
      progressBar.setPointerStrokeWidth(0f)
    }
  }

  internal class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  interface clickListen {
    fun onClickevent(pojo: CommonPojo, position: Int, download: Boolean)
  }
}
