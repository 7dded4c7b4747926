/*
 * Fetches the current client's announcements from the server and shows them in a vertical,
 * swipe-to-refresh list. onCreateView binds the views and builds the adapter over the shared list,
 * then onActivityCreated sets the first-load flag, fills the empty-state text and icon, starts
 * LoadList when online and installs the refresh listener. LoadList's callback appends a CommonPojo
 * per JSON row to that list and notifies the adapter. Tapping a row opens the announcement's
 * detail fragment once the home-page permissions are granted, and the back layout pops the
 * activity's back stack.
 */
package com.pritario.app.pmsclient

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnnouncementList : BaseFragment(), View.OnClickListener, AnnouncementAdapter.clickListen {
    lateinit var recyclerView: RecyclerView
    lateinit var backLayout: RelativeLayout
    internal lateinit var progressLay: RelativeLayout
    internal lateinit var parentLay: LinearLayout
    internal lateinit var titleTxt: TextView

    /**
     * The adapter holds this same instance. LoadList only appends to it, so any reload has to
     * clear it first, or every row would appear twice.
     */
    internal var list: ArrayList<CommonPojo> = ArrayList()
    internal lateinit var listAdapter: AnnouncementAdapter

    /**
     * Set to true in onActivityCreated and to false only after a successful response. A failed
     * first load keeps it true, so the next load shows the full-screen progress overlay again.
     */
    internal var isFirstTime: Boolean = false

    /**
     * Built when the fragment is constructed. The !! throws at that point if ApiClient.client is
     * null.
     */
    internal var apiService: ApiInterface = ApiClient.client!!.create(ApiInterface::class.java)

    fun PullToRefreshListener() {
        (view!!.findViewById<View>(R.id.swipe_refreshlayout) as SwipeRefreshLayout)
                .setOnRefreshListener {
                    // The list is cleared and the adapter notified before the new request starts,
                    // because LoadList appends to whatever rows are already there.
                    if (NetworkReceiver.isConnected) {
                        list.clear()
                        listAdapter.notifyDataSetChanged()
                        LoadList()
                        Utils.showSnack(activity!!.applicationContext, view!!, true)
                    } else {
                        (view!!.findViewById<View>(R.id.swipe_refreshlayout) as SwipeRefreshLayout).isRefreshing = false
                        Utils.showSnack(activity!!.applicationContext, view!!, false)
                    }
                }
        // Configure the refreshing colors
        (view!!.findViewById<View>(R.id.swipe_refreshlayout) as SwipeRefreshLayout).setColorSchemeColors(
        ContextCompat.getColor(activity!!.applicationContext,
            R.color.secondaryTextDark))

    }

    fun LoadList() {
        // Only the first load swaps the content for the progress overlay. Later loads come from a
        // pull and rely on the swipe spinner instead.
        if (isFirstTime) {
            progressLay.visibility = View.VISIBLE
            parentLay.visibility = View.GONE
        }
        val user_id = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_CLIENT_ID)

        val call = apiService.announcements(user_id)

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {

                // The response can arrive after the fragment's view is gone, so view-bound updates
                // are skipped when view is null.
                if (view != null) {
                    progressLay.visibility = View.GONE
                    parentLay.visibility = View.VISIBLE
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                }
                // A non-2xx response only hides the progress indicators. The list keeps its state,
                // which is empty after a refresh has cleared it.
                if (response.isSuccessful) {
                    try {
                        isFirstTime = false
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "AnnouncementList$jsonResponse")
                        val jsonRootObject = JSONObject(jsonResponse)
                        val status = jsonRootObject.getString("status")
                        if (status == "true") {
                            val jsonArray = jsonRootObject.getJSONArray("result")
                            for (i in 0 until jsonArray.length()) {
                                val values = CommonPojo()
                                values.id = jsonArray.getJSONObject(i).getString("id")
                                values.title = jsonArray.getJSONObject(i).getString("name")
                                // The flag is inverted here: "true" gives isChecked false, and any
                                // other value, such as "false", gives isChecked true.
                                if (jsonArray.getJSONObject(i).getString("read_status") == "true")
                                    values.isChecked = false
                                else
                                    values.isChecked = true
                                values.userName = jsonArray.getJSONObject(i).getString("created_by")
                                values.startDate = jsonArray.getJSONObject(i).getString("start_date")
                                values.endDate = jsonArray.getJSONObject(i).getString("end_date")
                                values.description = jsonArray.getJSONObject(i).getString("description")
                                values.imagePath = jsonArray.getJSONObject(i).getString("profile_image")
                                // This is an exact string match, so any value other than "true",
                                // including a missing-case variant, is stored as false.
                                if (jsonArray.getJSONObject(i).getString("file_status") == "true")
                                    values.setFileStatus(true)
                                else
                                    values.setFileStatus(false)
                                list.add(values)
                            }
                            // This refers to the same object as listAdapter, which was assigned in
                            // onCreateView.
                            recyclerView.adapter!!.notifyDataSetChanged()

                            if (view != null) {
                                // The empty-state layout is updated only when status is "true".
                                // Any other status leaves both the list and the empty-state view
                                // unchanged.
                                if (list.size == 0) {
                                    view!!.findViewById<LinearLayout>(R.id.no_datalay).visibility = View.VISIBLE
                                } else
                                    view!!.findViewById<LinearLayout>(R.id.no_datalay).visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                        // A missing key or malformed JSON ends parsing here; rows added before the
                        // failing one stay in the list and are shown.
                        Log.e("onFailure", "->$e")
                        listAdapter.notifyDataSetChanged()

                    }

                }
            }

            // Called on transport-level failures, such as no connection or a timeout. The list and
            // the empty-state view are left as they were, and only the loading indicators are
            // reset.
            override fun onFailure(call: Call<String>, t: Throwable) {
                // Log error here since request failed
                Log.e("onFailure", "->$t")
                if (view != null) {
                    progressLay.visibility = View.GONE
                    parentLay.visibility = View.VISIBLE
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.announcement_list, container, false)
        if (view != null) {
            Log.v("onCreateView", "onCreateView")
            recyclerView = view.findViewById<View>(R.id.activity_recycler_view) as RecyclerView
            backLayout = view.findViewById<View>(R.id.back_layout) as RelativeLayout
            progressLay = view.findViewById<View>(R.id.progress_layout) as RelativeLayout
            parentLay = view.findViewById<View>(R.id.parentLayout) as LinearLayout
            titleTxt = view.findViewById<View>(R.id.title) as TextView
            titleTxt.text = view.resources.getString(R.string.announcement)

            // A fresh list is created before the adapter is built so that both share one instance.
            // Reassigning the list after this point would disconnect it from the adapter.
            list = ArrayList<CommonPojo>()
            recyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)
            val dividerItemDecoration = DividerItemDecorator(ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider)!!)
            recyclerView.addItemDecoration(dividerItemDecoration)

            listAdapter = AnnouncementAdapter(activity!!.applicationContext, list)
            recyclerView.adapter = listAdapter
            listAdapter.setListen(this)
            backLayout.setOnClickListener(this)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must be set before LoadList so that the initial load shows the progress overlay.
        isFirstTime = true
        (view!!.findViewById<View>(R.id.no_data) as TextView).setText(resources.getString(R.string.noannounce))
        (view!!.findViewById<View>(R.id.nodata_icon) as ImageView)!!.setBackgroundResource(R.drawable.no_announcement)

        // When offline, no request is made. The list stays empty and the empty-state layout keeps
        // its inflated visibility until a refresh succeeds.
        if (NetworkReceiver.isConnected) {
            LoadList()
            Utils.showSnack(activity!!.applicationContext, view!!, true)
        } else {
            Utils.showSnack(activity!!.applicationContext, view!!, false)
        }

        // Installed whether or not the first load ran, so an offline start can still be recovered
        // with a pull.
        PullToRefreshListener()
        backLayout.setOnClickListener(this)

    }

    companion object {

        /**
         * Returns a new fragment with no arguments bundle attached.
         */
        fun newInstance(project_id: String): AnnouncementList {
            val fragment = AnnouncementList()
            return fragment
        }
    }

    /**
     * Called by the adapter through the listener set with setListen. If the permissions are
     * missing, it asks for them and does not navigate, so the user has to tap again after granting
     * them. The !! on pojo.id throws if the id is null. Rows built in LoadList always have an id,
     * because getString fails on a missing key.
     */
    override fun onClickevent(pojo: CommonPojo) {
        if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)) {

            if (mFragmentNavigation != null) {
                mFragmentNavigation!!.pushFragment(AnnouncementDetail.newInstance(pojo.id!!))
            }
        } else {

            Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)

        }

    }

    /**
     * Only the back layout is registered with this listener. Any other id matches no branch and
     * does nothing.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_layout -> activity!!.onBackPressed()
        }
    }

}
