/*
 * Binds a list of CommonPojo ticket comments into RecyclerView rows. Each row shows the author,
 * date and avatar, plus either a 24-character preview or the full HTML-rendered text with an
 * attachment list. onCreateViewHolder inflates the row layout, and onBindViewHolder reads each
 * item's checked and loaded flags to set view visibility. It then installs a click handler that
 * flips the checked flag and updates the same views directly. The expanded state is kept in each
 * CommonPojo through setChecked, so a later bind restores it; the nested file adapter gets the
 * same context and activity.
 */
package com.pritario.app.ticket

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.FilePojo
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R
import com.pritario.app.pmsclient.UploadedFileListAdapter

class TicketCommentAdapter(context: Context, list: ArrayList<CommonPojo>, activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    internal var context: Context
    internal var list: ArrayList<CommonPojo>? = ArrayList()
    internal var activity: Activity
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = -1
    init {
        this.context = context
        this.list = list
        this.activity = activity
    }


    /**
     * Chooses the layout by view type: VIEW_TYPE_LOADING inflates empty_item into a LoadingHolder,
     * and any other value inflates comment_item into an ItemHolder, the only holder type that
     * onBindViewHolder fills.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_item, parent, false)
            viewHolder = LoadingHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false)
            viewHolder = ItemHolder(view)
        }

        return viewHolder
    }

    /**
     * The click listener below captures position, which the lint suppression covers, so a tap
     * indexes list with the position from the time of binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {


        if (holder is ItemHolder) {

            holder.date.text = list!![position].getStartDate()
            holder.user_name.text = list!![position].getUserName()

            // Checked means expanded: full description and attachment area shown, preview hidden,
            // arrow turned 180 degrees.
            if (list!![position].isChecked()) {
                holder.recyclerLay.visibility = View.VISIBLE
                holder.description.visibility = View.VISIBLE
                holder.downarrow.rotation=180F
                holder.comment.visibility = View.GONE
            } else {
                holder.recyclerLay.visibility = View.GONE
                // When collapsed, the last row keeps whatever description and preview visibility
                // its view already has; every other row switches to the preview.
                if (position != list!!.size-1) {
                    holder.description.visibility = View.GONE
                    holder.comment.visibility = View.VISIBLE
                }
                holder.downarrow.rotation=0F
            }

            // A loaded item shows the loading text in place of the date, preview and arrow, though
            // the arrow's visibility is set again further down.
            if (list!![position].isLoaded()) {
                holder.date.visibility = View.GONE
                holder.loading.visibility = View.VISIBLE
                holder.comment.visibility = View.GONE
                holder.downarrow.visibility = View.GONE
            } else {
                holder.date.visibility = View.VISIBLE
                holder.loading.visibility = View.GONE
                if (position != list!!.size-1) {
                    holder.comment.visibility = View.VISIBLE
                }
                holder.downarrow.visibility = View.VISIBLE
            }

            // API 24 and later use the flags-based fromHtml; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {

                holder.description.text = Html.fromHtml(SpannableString(list!![position].getDescription()).toString(), Html.FROM_HTML_MODE_LEGACY).trim()
            } else {
                holder.description.text = Html.fromHtml(SpannableString(list!![position].getDescription()).toString()).trim()
            }

            // comment starts as the raw HTML and is replaced by a truncated plain-text prefix when
            // long. For example, a description that renders to 30 characters becomes its first 24
            // characters plus "...", 27 characters, which is parsed as HTML again for the preview.
            var comment = list!![position].getDescription()
            // Collapsed preview shows at most 24 characters of the rendered text
            if (Html.fromHtml(comment).length > 24) {
                comment = Html.fromHtml(comment).subSequence(0, 24).toString() + "..."
                holder.comment.text = Html.fromHtml(SpannableString(comment).toString()).trim()
            } else {
                holder.comment.text = Html.fromHtml(SpannableString(list!![position].getDescription()).toString()).trim()
                // Links are added to the preview only when it holds the full text, not the
                // truncated prefix.
                Linkify.addLinks(holder.comment, Linkify.WEB_URLS)
            }


            Linkify.addLinks(holder.description, Linkify.WEB_URLS)

            Glide.with(context).load(list!![position].getImagePath()).apply(RequestOptions.circleCropTransform().error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder)).into(holder.userImg)


            // Copies the item's files into a new list for the nested adapter; an empty copy hides
            // the attachment icon.
            val fileList = ArrayList<FilePojo>()
            fileList.addAll(list!![position].getFileList())

            if (fileList.size == 0) {
                holder.attachImg.visibility = View.GONE
            } else {
                holder.attachImg.visibility = View.VISIBLE
            }
            // Runs after the loaded check, so it decides the arrow's final visibility. A truncated
            // comment renders to 27 characters, so the arrow is hidden only when the full text is
            // at most 24 characters and there are no files.
            if (Html.fromHtml(comment).length <= 24 && fileList.size==0) {
                holder.downarrow.visibility = View.GONE
            } else {
                holder.downarrow.visibility = View.VISIBLE
            }

            // A new file adapter is built and attached on every bind.
            holder.listAdapter = UploadedFileListAdapter(context, fileList,activity)
            holder.recycler_file.setAdapter(holder.listAdapter)

            // Rows with short text and no files ignore taps. Otherwise a tap flips the item's
            // checked flag and changes the views in place without notifying the adapter. Expanding
            // shows the attachment area only when files exist, while the bind path shows it for
            // any checked item.
            holder.lay.setOnClickListener {

                if (Html.fromHtml(list!![position].getDescription()).length <= 24 && list!![position].getFileList().size == 0) {
                } else {

                    if (list!![position].isChecked()) {
                        list!![position].setChecked(false)
                        holder.recyclerLay.visibility = View.GONE
                        holder.description.visibility = View.GONE
                        holder.comment.visibility = View.VISIBLE
                        holder.downarrow.rotation = 0F

                    } else {
                        list!![position].setChecked(true)
                        if (list!![position].getFileList().size > 0) {
                            holder.recyclerLay.visibility = View.VISIBLE
                        } else {
                            holder.recyclerLay.visibility = View.GONE
                        }

                        holder.description.visibility = View.VISIBLE
                        holder.comment.visibility = View.GONE
                        holder.downarrow.rotation = 180F

                    }

                }
            }

        }


    }

    override fun getItemCount(): Int {

        return list!!.size
    }

    /**
     * Holds the callback given to setListen; the interface passes a CommonPojo to onClickevent.
     */
    internal var listen: clickListen? = null
    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    interface clickListen {
        fun onClickevent(pojo: CommonPojo)
    }

    /**
     * Item id and view type both equal the position, so every position has its own view type and
     * holders are pooled per position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Looks up all row views once per holder and gives the attachment list a vertical layout with
     * a divider. The divider drawable is force-unwrapped, so creating the holder throws if it is
     * missing.
     */
    internal inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var listAdapter: UploadedFileListAdapter?=null
        var context: Context
        var fileList = ArrayList<FilePojo>()

        var user_name: TextView
        var date: TextView
        var comment: TextView
        var description: TextView
        var userImg: ImageView
        var recycler_file: RecyclerView
        var lay: LinearLayout
        var recyclerLay: LinearLayout
        var downarrow: LinearLayout
        var attachImg: ImageView
        var loading: TextView


        init {
           context = itemView.context
            user_name = itemView.findViewById(R.id.username)
            date = itemView.findViewById(R.id.date)
            comment = itemView.findViewById(R.id.comment)
            description = itemView.findViewById(R.id.description)
            userImg = itemView.findViewById(R.id.user_img)
            recycler_file = itemView.findViewById(R.id.recycler_file)
            lay = itemView.findViewById(R.id.lay)
            recyclerLay = itemView.findViewById(R.id.recyclerLay)
            downarrow = itemView.findViewById(R.id.downarrow)
            attachImg = itemView.findViewById(R.id.attachImg)
            loading = itemView.findViewById(R.id.loading)
            recycler_file.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
            val decoration = DividerItemDecorator(ContextCompat.getDrawable(context, R.drawable.divider)!!)
            recycler_file.addItemDecoration(decoration)

        }
    }

}
