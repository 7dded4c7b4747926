/*
 * Binds a list of message entries to expandable comment rows in a RecyclerView. Each row shows
 * sender, date, avatar and a one-line preview. Tapping a row swaps the preview for the full HTML
 * body and a nested list of attachments. The expanded flag lives in each CommonPojo through
 * isChecked/setChecked, so a row rebound after scrolling keeps its state. Each row builds a new
 * MessageUploadedAdapter from that entry's file list, and the click listener changes both the pojo
 * flag and the views at once.
 */
package com.pritario.app.message

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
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
import com.pritario.app.pmsclient.MessageUploadedAdapter
import com.pritario.app.pmsclient.R

/**
 * The context is used for Glide and the nested adapters, and the activity is passed on to each
 * MessageUploadedAdapter.
 */
class MessageDetailAdapter(context: Context, list: ArrayList<CommonPojo>, activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Declared nullable but assigned in init, and every read uses !!, so the adapter relies on it
     * never being set to null.
     */
    internal var list: ArrayList<CommonPojo>? = null
    internal var context: Context
    internal var listen: clickListen? = null
    private val VIEW_TYPE_LOADING = -1
    private var VIEW_TYPE_ITEM = 0
    internal var activity: Activity

    init {
        this.context = context
        this.list = ArrayList()
        this.activity = activity
        this.list = list
    }

    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * A view type of -1 inflates the empty_item layout with a bare LoadingHolder. Any other value
     * inflates comment_item and wraps it in an ItemHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        if (viewType === VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_item, parent, false)
            vh = LoadingHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false)
            vh = ItemHolder(view)
        }
        return vh
    }

    /**
     * Visibility is set in three passes: expanded state, then loading state, then arrow
     * visibility. Later passes override earlier ones, so their order decides what finally shows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            holder.date.text = list!!.get(position).getStartDate()
            holder.user_name.text = list!!.get(position).getFromMsg()
            // Expanded rows show the attachment area and full description, hide the preview, and
            // turn the arrow 180 degrees to point up.
            if (list!!.get(position).isChecked()) {
                holder.recyclerLay.visibility = View.VISIBLE
                holder.description.visibility = View.VISIBLE
                holder.downarrow.rotation = 180f
                holder.comment.visibility = View.GONE
            } else {
                holder.recyclerLay.visibility = View.GONE
                // For the final row the collapsed branch leaves description and comment visibility
                // as they already were.
                if (position != list!!.size - 1) {
                    holder.description.visibility = View.GONE
                    holder.comment.visibility = View.VISIBLE
                }
                holder.downarrow.rotation = 0f
            }
            // A loaded entry replaces the date with the loading label and hides preview and arrow.
            // The arrow is set again further down from text length and attachments.
            if (list!!.get(position).isLoaded()) {
                holder.date.visibility = View.GONE
                holder.loading.visibility = View.VISIBLE
                holder.comment.visibility = View.GONE
                holder.downarrow.visibility = View.GONE
            } else {
                holder.date.visibility = View.VISIBLE
                holder.loading.visibility = View.GONE
                if (position != list!!.size - 1) {
                    holder.comment.visibility = View.VISIBLE
                }
                holder.downarrow.visibility = View.VISIBLE
            }
            // From API 24 the two-argument fromHtml with legacy mode is used; older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.description.text = Html.fromHtml(SpannableString(list!!.get(position).getComment()).toString(), Html.FROM_HTML_MODE_LEGACY).trim()
            } else {
                holder.description.text = Html.fromHtml(SpannableString(list!!.get(position).getComment()).toString()).trim()
            }
            var commts = list!!.get(position).getComment()
            // Length is measured on the rendered text, not the raw HTML. For example, 30 rendered
            // characters are cut to the first 24 plus "...", giving 27.
            if (Html.fromHtml(commts).length > 24) {
                val commt = Html.fromHtml(commts)
                commts = commt.subSequence(0, 24).toString() + "..."
                holder.comment!!.text = Html.fromHtml(SpannableString(commts).toString()).trim()
            } else {
                holder.comment!!.text = Html.fromHtml(SpannableString(list!!.get(position).getComment()).toString()).trim()
                // Only an untruncated preview is linkified; a cut preview stays plain text.
                Linkify.addLinks(holder.comment, Linkify.WEB_URLS)
            }
            // Web URLs in the full body become clickable links.
            Linkify.addLinks(holder.description, Linkify.WEB_URLS)

            // Loads the avatar as a circle. The user_placeholder drawable shows while loading and
            // when the load fails.
            Glide.with(context)
                    .load(list!!.get(position).getImagePath())
                    .apply(RequestOptions
                            .circleCropTransform()
                            .error(R.drawable.user_placeholder)
                            .placeholder(R.drawable.user_placeholder)
                            .placeholder(R.drawable.user_placeholder))
                    .into(holder.userImg)


            // A fresh copy of the entry's files, so the nested adapter never holds the pojo's own
            // list.
            val pojoArrayList = ArrayList<FilePojo>()
            pojoArrayList.addAll(list!!.get(position).getFileList())
            if (pojoArrayList.size == 0)
                holder.attachImg.visibility = View.GONE
            else
                holder.attachImg.visibility = View.VISIBLE
            // The arrow shows only when there is something to expand: a preview longer than 24
            // characters or at least one attachment. For example, a 10-character comment with no
            // files hides it.
            if (Html.fromHtml(commts).length > 24 || pojoArrayList.size != 0)
                holder.downarrow.visibility = View.VISIBLE
            else
                holder.downarrow.visibility = View.GONE
            // A new nested adapter is built on every bind, so the attachment list always matches
            // the row's current entry.
            holder.listAdapter = MessageUploadedAdapter(context, pojoArrayList, activity)
            holder.recycler_file.adapter = holder.listAdapter
            // The listener captures the bind-time position and holder, and re-reads the pojo on
            // each tap.
            holder.lay.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // Same test as the arrow: rows with short text and no files ignore taps.
                    if (Html.fromHtml(list!!.get(position).getComment()).length > 24 || list!!.get(position).getFileList().size != 0){
                        if (list!!.get(position).isChecked()) {
                            // Collapsing clears the pojo flag first, so a later rebind shows the
                            // row collapsed.
                            list!!.get(position).setChecked(false)
                            holder.recyclerLay.visibility = View.GONE
                            holder.description.visibility = View.GONE
                            holder.comment.visibility = View.VISIBLE
                            holder.downarrow.rotation = 0f
                        } else {
                            // Expanding sets the flag. The attachment area opens only when files
                            // exist, so an empty nested list is not shown.
                            list!!.get(position).setChecked(true)
                            //Expand item, showing attachments if any
                            if (list!!.get(position).getFileList().size > 0)
                                holder.recyclerLay.visibility = View.VISIBLE
                            else
                                holder.recyclerLay.visibility = View.GONE
                            holder.description.visibility = View.VISIBLE
                            holder.comment.visibility = View.GONE
                            holder.downarrow.rotation = 180f

                        }
                    }
                }
            })
        }
    }

    /**
     * Looks up every child view once per inflated row, so binding only sets content.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var context: Context
        internal var user_name: TextView
        internal var date: TextView
        internal var comment: TextView
        internal var description: TextView
        internal var userImg: ImageView
        internal var recycler_file: RecyclerView
        internal var lay:LinearLayout
        internal var recyclerLay:LinearLayout
        internal var downarrow: LinearLayout
        internal var attachImg:ImageView
        internal var loading: TextView
        internal var fileList = ArrayList<FilePojo>()
        internal var listAdapter:MessageUploadedAdapter? = null

        init {
            this.context = itemView.context
            this.user_name = itemView.findViewById(R.id.username) as TextView
            this.date = itemView.findViewById(R.id.date) as TextView
            this.comment = itemView.findViewById(R.id.comment) as TextView
            this.description = itemView.findViewById(R.id.description) as TextView
            this.userImg = itemView.findViewById(R.id.user_img) as ImageView
            this.recycler_file = itemView.findViewById(R.id.recycler_file) as RecyclerView
            this.lay = itemView.findViewById(R.id.lay) as LinearLayout
            this.recyclerLay = itemView.findViewById(R.id.recyclerLay) as LinearLayout
            this.downarrow = itemView.findViewById(R.id.downarrow) as LinearLayout
            this.attachImg = itemView.findViewById(R.id.attachImg) as ImageView
            this.loading = itemView.findViewById(R.id.loading)
            // Layout manager and divider are attached here, once per holder, so repeated binds do
            // not stack extra dividers.
            recycler_file.layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
            val dividerDrawable = ContextCompat.getDrawable(context, R.drawable.divider)
            // The cast throws if the divider drawable cannot be resolved.
            val dividerItemDecoration = DividerItemDecorator(dividerDrawable as Drawable)
            recycler_file.addItemDecoration(dividerItemDecoration)
        }
    }

    /**
     * One row per entry; an empty list shows nothing.
     */
    override fun getItemCount(): Int {
        return list!!.size
    }

    /**
     * Each position is returned as its own view type, so a holder is only reused for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    fun setListen(listen: clickListen) {
        this.listen = listen
    }

    interface clickListen {
        fun onClickevent(pojo: CommonPojo)
    }

    private fun addReadMore(text: String, textView: TextView) {
        val ss = SpannableString(text.substring(0,28) + "...")

        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
            }

            override fun updateDrawState(textPaint: TextPaint) {
                super.updateDrawState(textPaint)
                textPaint.isUnderlineText = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textPaint.color = context.resources.getColor(R.color.primaryText)
                } else {
                    textPaint.color = context.resources.getColor(R.color.primaryText);
                }
            }
        }, ss.length - 10, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView.text = ss
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun addReadLess(text: String, textView: TextView) {
        val ss = SpannableString("$text ")

        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
            }

            override fun updateDrawState(textPaint: TextPaint) {
                super.updateDrawState(textPaint)
                textPaint.isUnderlineText = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textPaint.color = context.resources.getColor(R.color.primaryText)
                } else {
                    textPaint.color = context.resources.getColor(R.color.primaryText);
                }
            }
        }, ss.length - 10, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView.text = ss
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Item ids equal positions, so an id follows the slot, not the message, when entries shift.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
