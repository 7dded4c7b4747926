/*
 * Shows the notifications for the stored user id in a paged RecyclerView, fetched through
 * ApiInterface.getnotification in pages of limit rows. onActivityCreated sets up the empty state,
 * starts the first page when connected, then binds NotificationAdapter to the shared list and
 * installs ScrollListener and the pull-to-refresh handler. Both of those feed LoadNotification,
 * whose callback drops the footer row, parses rows into list, updates the bottom-navigation badge
 * and sets loading to gate the next page. ScrollListener reads and writes list, loading, offset
 * and the item counters directly, so they form shared state.
 */
package com.pritario.app.message

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.pmsclient.BaseFragment
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.Dashboard
import com.pritario.app.pmsclient.MainActivity
import com.pritario.app.pmsclient.R
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import com.pritario.app.ticket.TicketFileAdapter

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registered with the adapter through setListen in onActivityCreated, so the adapter's clicks
 * arrive at onClickevent.
 */
class NotificationList : BaseFragment(), View.OnClickListener, NotificationAdapter.clickListen {
    internal var list: ArrayList<CommonPojo> = ArrayList()
    internal lateinit var listAdapter: NotificationAdapter
    internal var apiService: ApiInterface
    /**
     * Number of rows from the end at which ScrollListener asks for the next page.
     */
    internal val visibleThreshold = 5
    internal var isFirstTime = true
    /**
     * lastVisibleItem and totalItemCount are written by ScrollListener on each scroll and are only
     * read there.
     */
    internal var lastVisibleItem: Int = 0
    internal var totalItemCount: Int = 0
    /**
     * Page size sent as the request limit.
     */
    internal var limit = 15
    /**
     * Start index of the page being requested; ScrollListener sets it to the count of real rows
     * before the footer.
     */
    internal var offset = 0
    /**
     * True while a page request is pending or when the server has no more rows; ScrollListener
     * only requests a page while this is false.
     */
    internal var loading: Boolean = false

    init {
        // Created when the fragment is constructed; throws if ApiClient.client returns null.
        apiService = ApiClient.client!!.create(ApiInterface::class.java)
        isFirstTime = true
        limit = 15
    }

    /**
     * Inflates with attachToRoot false, so the container only supplies layout params and the
     * fragment manager attaches the view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.notification_list, container, false)
        if (view == null)
            return null
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isFirstTime = true
        val titleText = requireView().findViewById<TextView>(R.id.title)
        titleText!!.text = resources.getString(R.string.notification)
        val noItemText = requireView().findViewById<TextView>(R.id.no_data)
        noItemText!!.text = resources.getString(R.string.noitem)
        requireView().findViewById<ImageView>(R.id.nodata_icon)!!.setBackgroundResource(R.drawable.nonotification)
        //Initialize Lists
        list = ArrayList()
        if (NetworkReceiver.isConnected) {
            // The enqueued response is delivered later, after this method has assigned
            // listAdapter, so the callback can use it.
            LoadNotification(0)
            // The boolean chooses the connected or disconnected snackbar.
            Utils.showSnack(activity!!.applicationContext, requireView(), true)
        } else {
            Utils.showSnack(activity!!.applicationContext, requireView(), false)
        }
        val listView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        listView!!.layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)
        val horizontalDecoration = DividerItemDecorator(ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider)!!)
        requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.addItemDecoration(horizontalDecoration)
        listAdapter = NotificationAdapter(activity!!.applicationContext, list, activity as Activity)
        requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.adapter = listAdapter
        listAdapter.setListen(this)
        ScrollMethod()
        PullToRefreshListener()
    }

    fun PullToRefreshListener() {
        // Refresh empties the list and sets loading so scrolling cannot start a second request;
        // because the list is empty, the callback's footer removal is skipped for this load.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout)!!.setOnRefreshListener { if (NetworkReceiver.isConnected) {
            list.clear()
            listAdapter!!.notifyDataSetChanged()
            loading = true
            LoadNotification(0)
            Utils.showSnack(activity!!.applicationContext, requireView(), true)
        } else {
            Utils.showSnack(activity!!.applicationContext, requireView(), false)
        }
        }
        // Tints the refresh spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout)!!.setColorSchemeColors(ContextCompat.getColor(activity!!.applicationContext, R.color.secondaryTextDark))
    }

    fun ScrollMethod() {
        val layoutManager = (requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager as LinearLayoutManager?)
        // The cast layout manager is the LinearLayoutManager set in onActivityCreated, so this
        // must run after that assignment.
        requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.addOnScrollListener(ScrollListener(this,layoutManager!!))
    }

    /**
     * Fetches one page starting at offsetCnt; the callback relies on a footer row being the last
     * item whenever loading is true and the list is non-empty.
     */
    fun LoadNotification(offsetCnt: Int) {

        val jsonCall = apiService.getnotification(AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID), Integer.toString(offsetCnt), Integer.toString(limit))
        Log.e("load", "inbox - userid" + AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID) + ",offset" + offsetCnt + ",limit" + limit)

        jsonCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {


                // Removes the footer row ScrollListener added before the request, before new rows
                // are appended.
                if (loading && list!!.size > 0) {
                    list!!.removeAt(list!!.size - 1)
                    listAdapter!!.notifyItemRemoved(list!!.size)
                }
                // Only the first response swaps the progress overlay for the list; isAdded guards
                // against the fragment having lost its view before the reply.
                if (isFirstTime && isAdded) {
                    requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                }
                if (isAdded) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout)!!.isRefreshing = false
                }
                // Cleared on any response, successful or not, so later loads leave the overlay
                // alone.
                isFirstTime = false
                if (response.isSuccessful()) {
                    try {
                        val jsonResponse = response.body()!!.toString()

                        Log.e("jsonResponse", "NotificationList" + jsonResponse)
                        // getString and getJSONArray throw when a key is missing; the catch below
                        // logs it and leaves loading unchanged.
                        val jsonObj = JSONObject(jsonResponse)
                        val jsonstatus = jsonObj.getString("status")
                        val notifyalert = jsonObj.getString("notifyalert")
                        // Dashboard.isBadge is shared state that keeps the badge from being
                        // inflated twice into the fourth bottom-navigation item (child index 3).
                        if (notifyalert == "true") {
                            if (!Dashboard.isBadge) {
                                val bottomNavigationMenuView = MainActivity.bottomBar.getChildAt(0) as BottomNavigationMenuView
                                val v = bottomNavigationMenuView.getChildAt(3)
                                val itemView = v as BottomNavigationItemView
                                LayoutInflater.from(activity!!).inflate(R.layout.notification_badge, itemView, true)
                            }
                            Dashboard.isBadge = true
                        } else {
                            if (Dashboard.isBadge) {
                                // Removes the badge only if one was recorded as shown.
                                remove(3)
                            }
                        }
                        if (jsonstatus == "true") {
                            val jsonArray = jsonObj.getJSONArray("result")
                            // Captured after the footer removal, so it is the index of the first
                            // new row.
                            val curSize = list.size

                            run {
                                var i = 0
                                while (i <= jsonArray.length() - 1) {
                                    val dataPojo = CommonPojo()
                                    dataPojo.userName=jsonArray.getJSONObject(i).getString("created_by")
                                    dataPojo.type=jsonArray.getJSONObject(i).getString("type")
                                    dataPojo.id=jsonArray.getJSONObject(i).getString("id")
                                    dataPojo.notifyId=jsonArray.getJSONObject(i).getString("notify_id")
                                    // msg_notify and task_status are optional and stay unset when
                                    // absent; every other key is required.
                                    if (jsonArray.getJSONObject(i).has("msg_notify"))
                                        dataPojo.mode=jsonArray.getJSONObject(i).getString("msg_notify")
                                    dataPojo.startDate=jsonArray.getJSONObject(i).getString("created_at")
                                    dataPojo.comment=jsonArray.getJSONObject(i).getString("notification_event")
                                    dataPojo.imagePath=jsonArray.getJSONObject(i).getString("profile_image")
                                    if (jsonArray.getJSONObject(i).has("task_status"))
                                        dataPojo.status=jsonArray.getJSONObject(i).getString("task_status")
                                    // isChecked is true for unread rows: is_read "true" gives
                                    // false, any other value gives true.
                                    if(jsonArray.getJSONObject(i).getString("is_read")=="true")dataPojo.isChecked=false
                                    else dataPojo.isChecked=true
                                    list!!.add(dataPojo)
                                    i++
                                }
                            }
                            // Example: 15 rows held, 15 returned, so rows 15 through 29 are
                            // announced as inserted.
                            requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.adapter!!.notifyItemRangeInserted(curSize, jsonArray.length())
                            // Shows the empty-state layout only when nothing has loaded at all.
                            if (list.size == 0) {
                                requireView().findViewById<LinearLayout>(R.id.no_datalay).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.no_datalay).visibility = View.GONE
                            }
                            // An empty page leaves loading true, so ScrollListener stops
                            // requesting until a refresh resets the list.
                            if (jsonArray.length() == 0)
                                loading = true
                            else
                                loading = false
                        } else {
                            // A status other than "true" also stops further paging.
                            loading = true
                        }
                    } catch (e: Exception) {
                        Log.e("exception", "-" + e.toString())
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->" + t.toString())
                // On failure only the overlay and refresh spinner are reset; list and loading are
                // left as they were.
                if (isFirstTime && isAdded) {
                    requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                }
                if (isAdded) requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout)!!.isRefreshing = false
            }
        })
    }

    /**
     * Removes the last child of the given bottom-navigation item view, which is where the badge
     * layout is inflated, and clears the shared badge flag.
     */
    fun remove(index: Int) {
        val bottomNavigationMenuView = MainActivity.bottomBar.getChildAt(0) as BottomNavigationMenuView
        val v = bottomNavigationMenuView.getChildAt(index)
        val itemView = v as BottomNavigationItemView
        if (itemView.childCount > 0) {
            itemView.removeViewAt(itemView.childCount - 1)
        }
        Dashboard.isBadge = false
    }

    override fun onClick(v: View?) {
        val id = v!!.id
    }

    override fun onClickevent(pojo: CommonPojo, position: Int) {

    }

    companion object {
        internal var listAdapter: TicketFileAdapter? = null
        private val FILE_SELECT_CODE = 0
        var globalContext: Context? = null
        var fileArray = JSONArray()
        internal var project_id = ""
        internal var fileList = ArrayList<CommonPojo>()
        private var dialog: AlertDialog? = null
        /**
         * Creates the fragment with no arguments; the init block builds its ApiInterface at this
         * point.
         */
        fun newInstance(): NotificationList {
            return NotificationList()
        }
    }
}
