/*
 * Shows a list of notification records in a RecyclerView, turning each record into an HTML-styled
 * text line, an optional status line, a circular avatar and a click action. The adapter keeps the
 * list given at construction. getItemViewType decides for each row whether onCreateViewHolder
 * inflates the empty placeholder layout or a notification row, and onBindViewHolder fills only the
 * notification rows. Clicks are sent to Utils.instance according to the record's type, and ticket
 * and message rows first check HOMEPAGE_PERMISSION on the activity. Every access uses list!!, so
 * the list must never be null.
 */
package com.pritario.app.message

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Utils
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R

import java.util.ArrayList

class NotificationAdapter(
    context: Context,
    list: ArrayList<CommonPojo>,
    activity: Activity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every other view type returned by getItemViewType is a position of 0 or more, so -1 cannot
     * clash with a real row.
     */
    private val VIEW_TYPE_LOADING = -1
    internal var context: Context
    internal var activity: Activity
    internal var list: ArrayList<CommonPojo>? = ArrayList()
    /**
     * Assigned only through setListen; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var listen: clickListen


    init {
        this.context = context
        this.activity = activity

        this.list = list
    }

    /**
     * A viewType of -1 gets the empty_item layout in a LoadingHolder; any other value, which is a
     * row position, gets a notification row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.empty_item, parent, false)
            return LoadingHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.notificationlist_item, parent, false)
            return ItemHolder(view)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // LoadingHolder rows have no views to fill, so they are left as inflated.
        if (holder is ItemHolder) {
            holder.dateTxt.setText(list!!.get(position).startDate)
            // The type is matched case-sensitively. For example, a ticket with id 12 and comment
            // "closed" renders as "<userName> - Ticket #12 closed.", with everything after the
            // dash coloured gray.
            if (list!!.get(position).type.equals("ticket")) {
                val content: String
                // An unchecked record gets the lighter gray #555555 and the regular averta font. A
                // checked record gets #444444 and avertasemibold on the whole line.
                if (!list!!.get(position).isChecked) {
                    content =
                        list!!.get(position).userName + " - " + "<font color='#555555'>" + "Ticket #" + list!!.get(
                            position
                        ).id + " " + list!!.get(position).comment + "</font>."
                    holder.userName.typeface = ResourcesCompat.getFont(context, R.font.averta)
                } else {
                    content =
                        list!!.get(position).userName + " - " + "<font color='#444444'>" + "Ticket #" + list!!.get(
                            position
                        ).id + " " + list!!.get(position).comment + "</font>."
                    holder.userName.typeface = ResourcesCompat.getFont(context, R.font.avertasemibold)
                }
                // fromHtml turns the font tag into a colour span; any markup inside userName or
                // comment is parsed in the same way.
                holder.userName.text = Html.fromHtml(content)
            }else if (list!!.get(position).type.equals("task")){
                val content: String
                if (!list!!.get(position).isChecked) {
                    content =
                        list!!.get(position).userName + " - " + "<font color='#555555'>" + "Task #" + list!!.get(
                            position
                        ).id + " " + list!!.get(position).comment + "</font>."
                    holder.userName.typeface = ResourcesCompat.getFont(context, R.font.averta)
                } else {
                    content =
                        list!!.get(position).userName + " - " + "<font color='#444444'>" + "Task #" + list!!.get(
                            position
                        ).id + " " + list!!.get(position).comment + "</font>."
                    holder.userName.typeface = ResourcesCompat.getFont(context, R.font.avertasemibold)
                }
                holder.userName.text = Html.fromHtml(content)
                
            } else {
                // This branch covers "message" and every other type, and shows the comment without
                // an id prefix.
                val content: String
                if (!list!!.get(position).isChecked) {
                    content =
                        list!!.get(position).userName + " - " + "<font color='#555555'>" + list!!.get(position).comment + "</font>."
                    holder.userName.typeface = ResourcesCompat.getFont(context, R.font.averta)
                } else {
                    content =
                        list!!.get(position).userName + " - " + "<font color='#444444'>" + list!!.get(position).comment + "</font>."
                    holder.userName.typeface = ResourcesCompat.getFont(context, R.font.avertasemibold)
                }
                holder.userName.text = Html.fromHtml(content)
            }
            // The status line appears only for tasks; for other types it is set to GONE so the row
            // collapses around the name line.
            if(list!!.get(position).type.equals("task")){
                holder.content.visibility = View.VISIBLE
                // The status is compared to "done" ignoring case, so "Done" is shown in green
                // #0dbd4f, while "open" or any other value is shown in blue #0065ff.
                if (list!!.get(position).status.equals("done",true)) {
                    val content ="Status : " + "<font color='#0dbd4f'>"+""+ list!!.get(position).status +""+ "</font>"
                    holder.content.text = Html.fromHtml(content)
                } else {
                    val content ="Status : " + "<font color='#0065ff'>"+""+ list!!.get(position).status +""+ "</font>"
                    holder.content.text = Html.fromHtml(content)
                }
            }else{
                holder.content.visibility = View.GONE
            }
            // The image is cropped to a circle, and user_placeholder is shown while it loads and
            // if loading fails.
            Glide.with(context).load(list!!.get(position).imagePath)
                .apply(
                    RequestOptions.circleCropTransform().error(R.drawable.user_placeholder)
                        .placeholder(R.drawable.user_placeholder)
                ).into(holder.userImg)

            // The listener captures the position at bind time and reads the list again when
            // clicked, so the list must not shrink before the row is rebound.
            holder.lay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Tickets call fragmentClick and messages call MessageClick, which also takes
                    // mode, but only once the permission check passes; otherwise verifyPermissions
                    // is asked to request it. Tasks call TaskClick with no check, and other types
                    // do nothing.
                    if (list!!.get(position).type.equals("ticket")) {
                        if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION,activity)){
                            Utils.instance.fragmentClick(list!!.get(position).id,list!!.get(position).notifyId)
                        }else{
                            Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity)
                        }
                    } else if(list!!.get(position).type.equals("message")) {
                        if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION,activity)){
                            Utils.instance.MessageClick(list!!.get(position).id,list!!.get(position).mode,list!!.get(position).notifyId)
                        }else{
                            Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity)
                        }
                    }else if(list!!.get(position).type.equals("task")){
                        Utils.instance.TaskClick(list!!.get(position).id,list!!.get(position).notifyId)
                    }
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return list!!.size
    }

    // Loading placeholders share one view type; every other item uses its own position.
    override fun getItemViewType(position: Int): Int {
        // Because each position has its own view type, RecyclerView reuses a holder only for the
        // same position.
        return if (list!!.get(position).isLoaded) VIEW_TYPE_LOADING else position
    }

    /**
     * Looks up the row's views once when the holder is created; the casts throw if
     * notificationlist_item lacks one of these ids or uses a different widget class.
     */
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context
        var userName: TextView
        var content: TextView
        var batch_cnt: TextView
        var dateTxt: TextView

        var userImg: ImageView
        var lay: RelativeLayout

        init {

            context = itemView.context
            userName = itemView.findViewById(R.id.userName) as TextView
            content = itemView.findViewById(R.id.content) as TextView
            batch_cnt = itemView.findViewById(R.id.batch_cnt) as TextView
            dateTxt = itemView.findViewById(R.id.dateTxt) as TextView
            userImg = itemView.findViewById(R.id.userImg) as ImageView
            lay = itemView.findViewById(R.id.lay) as RelativeLayout
        }
    }

    /**
     * Callback that receives a tapped record together with its position.
     */
    interface clickListen {
        fun onClickevent(pojo: CommonPojo, position: Int)
    }


    /**
     * Holds the empty_item layout and has no fields, since nothing is bound into it.
     */
    class LoadingHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView)

    /**
     * Must be called before anything reads listen.
     */
    fun setListen(listen: clickListen) {
        this.listen = listen
    }
}
