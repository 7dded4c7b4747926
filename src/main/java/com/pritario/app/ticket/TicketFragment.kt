/*
 * Shows the client's tickets as a paged list that can be searched and filtered, and opens ticket
 * detail and ticket creation screens. Every fetch goes through LoadList, which builds the request
 * from the shared filter list and search key, then fills the shared list that the adapter
 * displays. Scrolling near the end, pull-to-refresh, typing in the search box and choosing a
 * filter in TicketFilterPopup each reset or advance the offset and call LoadList again. The
 * loading flag blocks further page requests while a page is in flight, and also once a short page
 * shows that no rows are left.
 */
package com.pritario.app.ticket

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.pmsclient.BaseFragment
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.Dashboard
import com.pritario.app.pmsclient.R
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click target for its own views, for rows of TicketAdapter, for the filter popup's
 * selection callback and for the Utils fragment-click callback registered in onActivityCreated.
 */
class TicketFragment : BaseFragment(), View.OnClickListener, TicketAdapter.clickListen, TicketFilterPopup.TicketStatusListener, Utils.FragmentClickListener {
    /**
     * Opens the detail screen for a ticket id and a notification id delivered through Utils.
     */
    override fun fragmentClick(id: String, notifyId: String) {
        mFragmentNavigation!!.pushFragment(TicketDetail.newInstance(id, notifyId))
    }

    /**
     * Backing list shared by reference with listAdapter. Parsed rows are appended here, and while
     * a page is loading the last element can be a placeholder row with isLoaded set.
     */
    internal var list: ArrayList<CommonPojo> = ArrayList()
    /**
     * Page size sent to the server. It is also the number of rows a response must reach for paging
     * to continue.
     */
    internal var limit = 10
    internal var offset = 0
    /**
     * True while a page request is in flight, or after a page came back shorter than limit. While
     * it is true the scroll listener requests no more pages.
     */
    internal var loading = false
    internal var apiService = ApiClient.client!!.create(ApiInterface::class.java)
    internal var search_edit: EditText? = null
    internal var isSearch = false

    /**
     * Number of rows left below the last visible one at which the next page is requested.
     */
    internal val visibleThreshold = 5
    internal var lastVisibleItem : Int = 0
    internal var totalItemCount : Int = 0

    internal lateinit var listAdapter: TicketAdapter
    internal var project_id:String? = null
    internal var isFirstTime = true

    /**
     * These companion values are shared by every instance and by LoadListTask. The filter popup's
     * selection is read from ticket_filterList.
     */
    companion object {
        var ticket_typeList = ArrayList<CommonPojo>()
        var ticket_filterList = ArrayList<CommonPojo>()
        internal var searchKey:String = ""
        fun newInstance(): TicketFragment {
            return TicketFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ticket_list, container, false)
    }

    /**
     * Runs after the view exists, so requireView() is safe. It resets paging state, wires up the
     * RecyclerView, and starts the first load only when a network connection is reported.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        search_edit = requireView().findViewById(R.id.search_edit) as EditText?

        list.clear()
        // Start from a clean first page, because the fragment object and its list can outlive its
        // view.
        loading = false
        offset = 0
        isSearch = false

        // Restores the filter options from Utils.getList() each time the view is built, so
        // selections are not carried over into a new view.
        ticket_filterList.clear()
        ticket_filterList.addAll(Utils.getList())

        val title = requireView().findViewById<TextView>(R.id.title)
        title.text = resources.getString(R.string.tickets)
        val filter = requireView().findViewById<RelativeLayout>(R.id.filter)
        filter.visibility = View.VISIBLE
        val search = requireView().findViewById<RelativeLayout>(R.id.search)
        search.visibility = View.VISIBLE
        val progressBarLay = requireView().findViewById<RelativeLayout>(R.id.progressBarLay)
        progressBarLay.visibility = View.GONE
        val nodata = requireView().findViewById<TextView>(R.id.no_data)
        nodata.text = resources.getString(R.string.noticket)

        val fab = requireView().findViewById<FloatingActionButton>(R.id.fab)
        fab.visibility = View.VISIBLE

        requireView().findViewById<FloatingActionButton>(R.id.fab).setBackgroundResource(R.drawable.add_plus)
        requireView().findViewById<ImageView>(R.id.nodata_icon).setBackgroundResource(R.drawable.no_ticket)

        if (NetworkReceiver.isConnected) {

            requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            Log.e("TaskPage","oncreate")

            // The request is asynchronous. Its callback runs only after this method has returned,
            // and by then listAdapter below has been assigned.
            LoadList(offset)
            Utils.showSnack(requireActivity().applicationContext, requireView(), true)

        } else {
            requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.GONE
            Utils.showSnack(requireActivity().applicationContext, requireView(), false)

        }

        // A vertical LinearLayoutManager is required, because ScrollMethod casts the layout
        // manager to LinearLayoutManager.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(requireActivity().applicationContext, LinearLayoutManager.VERTICAL, false)

        // Divider between list items
        val divider = ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.divider)
        val dividerItemDecoration = DividerItemDecorator(divider as Drawable)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerItemDecoration)

        //Set RecyclerView adapter
        listAdapter = TicketAdapter(requireActivity().applicationContext, list, this)
        // The adapter holds the same list instance, so changes made to list are shown after a
        // notify call.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter

        // The order of these calls matters. ScrollMethod needs the layout manager set above, and
        // editWatcher needs search_edit and the adapter.
        ScrollMethod()
        editWatcher()
        Utils.instance.setFragmentClickListener(this)
        PullToRefreshListener()

        search.setOnClickListener(this)
        filter.setOnClickListener(this)
        fab.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.clear).setOnClickListener(this)
    }

    /**
     * Pull-to-refresh empties the list, turns off search replacement and reloads from offset 0.
     * The spinner is stopped in LoadList's callbacks.
     */
    fun PullToRefreshListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).setOnRefreshListener {
            if (NetworkReceiver.isConnected) {
                list.clear()
                listAdapter.notifyDataSetChanged()
                // Setting loading to true blocks scroll paging until the refresh response decides
                // whether more pages exist. The list is already empty, so the callback removes no
                // placeholder row.
                loading = true
                isSearch = false
                LoadList(0)
                Utils.showSnack(requireActivity().applicationContext, requireView(), true)
            } else
                Utils.showSnack(requireActivity().applicationContext, requireView(), false)
        }
        // Setting the colors for Swipe Refresh Layout
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).setColorSchemeColors(ContextCompat.getColor(requireActivity().applicationContext, R.color.secondaryTextDark))
    }

    /**
     * Scroll-based paging. It reacts only to downward scrolls (dy > 0) and only when no request is
     * pending.
     */
    fun ScrollMethod() {
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = layoutManager.itemCount
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // Load the next page when scrolling towards the end of the list
                if (dy > 0) {
                    // For example, with 10 rows and the last visible position 5, the check is 10
                    // <= 5 + 5, which is true, so the next page is requested.
                    if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        loading = true
                        // Appends a placeholder row flagged isLoaded, which the adapter can draw
                        // as a loading item. onResponse removes it when loading is still true.
                        list.add(CommonPojo().apply { isLoaded = true })
                        listAdapter.notifyItemInserted(list.size - 1)
                        // The offset advances by one page, so with limit 10 the offsets go 0, 10,
                        // 20 and so on.
                        offset += limit
                        LoadList(offset)
                    }
                }
            }
        })
    }

    /**
     * Fetches one page of tickets at offsetCnt with Retrofit's enqueue and merges it into list on
     * the callback.
     */
    fun LoadList(offsetCnt: Int) {
        // The pager counts on from the page last asked for.
        offset = offsetCnt
        var filterStatus = ""
        // Joins the fileName of each checked filter with commas. For example, if entries 0 and 2
        // are checked with names "a" and "c", the result is "a,c".
        for (filterCntu in 0 until ticket_filterList.size) {
            if(filterCntu == 0) {
                if (ticket_filterList[filterCntu].isChecked)
                    filterStatus = ticket_filterList[filterCntu].fileName
            }else {
                if (ticket_filterList[filterCntu].isChecked)
                 filterStatus = "$filterStatus,${ticket_filterList[filterCntu].fileName}"
            }
        }
        var list_type = ""
        // The request type is "non_search" only when both the search key and the filter string are
        // empty. Otherwise it is "search".
        if (searchKey == "" && filterStatus == "") {
            list_type = "non_search"
        }else {
            list_type = "search"
        }
        Log.e("inputParams","-"+offsetCnt+","+filterStatus+",search "+searchKey+list_type)
        val clientId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_CLIENT_ID)
        // Sends the stored client id, search key, filters, offset, limit and type as strings. The
        // body is read as a raw JSON string.
        val call: Call<String> = apiService.ticketlist(clientId,searchKey,filterStatus,offsetCnt.toString(),limit.toString(),list_type)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // The view can be gone by the time the response arrives, so view-only updates are
                // guarded here.
                if (view != null) {
                    requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                }
                // Drops the trailing placeholder row added by the scroll listener. After a refresh
                // or a search the list is empty, so nothing is removed.
                if (loading && list.size > 0) {
                    list.removeAt(list.size - 1)
                    listAdapter.notifyItemRemoved(list.size)
                }
                if (response.isSuccessful) {
                    try {
                        val jsonResponse: String = response.body()!!.toString()
                        Log.e("jsonResponse", "TicketList$jsonResponse")

                        val obj = JSONObject(jsonResponse)
                        val status = obj.getString("status")
                        // Rows are read only when the body's status string equals "true". Any
                        // other value leaves the list as it is. A parse error is caught below and
                        // logged.
                        if (status == "true") {
                            val jsonArray: JSONArray = obj.getJSONArray("result")
                            // The first page of a search replaces the rows on screen. Any other
                            // response appends its rows to the list.
                            if(isSearch && offsetCnt == 0)
                            {
                                // Clearing here as well as before the request also removes any
                                // rows added while the search request was in flight.
                                list.clear()
                            }
                            // Each element must have id, title, date, assigned_to, profile_image,
                            // status and admin_replied. If any of them is missing, getString
                            // throws and the remaining rows of the page are skipped.
                            for (i in 0 until jsonArray.length()) {
                                val task = CommonPojo()
                                val id = jsonArray.getJSONObject(i).getString("id")
                                task.id = id
                                val title = jsonArray.getJSONObject(i).getString("title")
                                task.title = title
                                val date = jsonArray.getJSONObject(i).getString("date")
                                task.startDate = date
                                val due_user_name = jsonArray.getJSONObject(i).getString("assigned_to")
                                task.assignedTo = due_user_name
                                val image_path = jsonArray.getJSONObject(i).getString("profile_image")
                                task.imagePath = image_path

                                val status = jsonArray.getJSONObject(i).getString("status")
                                task.status = status

                                val admin_replied = jsonArray.getJSONObject(i).getString("admin_replied")
                                // isChecked is the inverse of admin_replied: it is false when the
                                // server sends "true", and true for any other value.
                                if (admin_replied == "true")

                                    task.isChecked = false
                                else
                                    task.isChecked = true

                                list.add(task)
                            }

                            // Ticket type list
                            if (obj.has("ticket_types")) {
                                // When present, the ticket types replace the shared
                                // ticket_typeList with a fresh list rather than adding to the old
                                // one.
                                val jsonArrayticket_types = obj.getJSONArray("ticket_types")
                                ticket_typeList = ArrayList()
                                for (i in 0 until jsonArrayticket_types.length()) {
                                    var tickettype = CommonPojo()
                                    tickettype.id = jsonArrayticket_types.getJSONObject(i).getString("id")
                                    tickettype.title = jsonArrayticket_types.getJSONObject(i).getString("title")
                                    tickettype.status = jsonArrayticket_types.getJSONObject(i).getString("status")
                                    ticket_typeList.add(tickettype)
                                }
                            }


                            // Redraws the whole list. This call runs even when the view is null,
                            // unlike the guarded block below.
                            val adapters = requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter
                            adapters!!.notifyDataSetChanged()

                            if (view != null) {
                                if (list.size == 0) {
                                    requireView().findViewById<LinearLayout>(R.id.no_datalay).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.no_datalay).visibility = View.GONE
                                }
                            }


                            // A short page marks the end of the data. For example, with limit 10,
                            // a page of 7 rows leaves loading true, so scrolling stops requesting
                            // pages. A full page of 10 re-enables paging.
                            if (jsonArray.length() == 0 || jsonArray.length() < limit) {
                                loading = true
                            } else
                                loading = false

                        }

                    } catch (e: java.lang.Exception) {
                        // Any JSON or view exception thrown while the response is handled ends up
                        // here and is logged.
                        Log.e("onFailure", "->\$" + e.toString())
                    }
                }

            }

            // On a network failure only the spinners are hidden. The list and the loading flag are
            // left as they were.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")

                if (view != null) {
                    requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                }
            }

        })

    }


    /**
     * Called by TicketFilterPopup after the user changes the filters. It clears the list and
     * reloads page 0 with the new ticket_filterList selection.
     */
    override fun onStatusSelect() {
        list.clear()
        listAdapter.notifyDataSetChanged()
        // A new adapter is created over the same list instance, replacing the one bound earlier.
        listAdapter = TicketAdapter(requireActivity().applicationContext, list, this)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        requireView().findViewById<RelativeLayout>(R.id.progressBarLay).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.no_datalay).visibility = View.GONE
        LoadList(0)
    }



    /**
     * Opens a ticket only when the HOMEPAGE permissions are granted. Otherwise it asks for them,
     * and the tap does nothing further.
     */
    override fun onClickevent(pojo: CommonPojo) {
        if(Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, requireActivity())) {
            if (mFragmentNavigation != null) {
                // The tag is set to false before the text is cleared, so the text watcher skips
                // the reload that setText("") would otherwise start.
                search_edit!!.tag = false
                search_edit!!.setText("")
                searchKey = ""
                mFragmentNavigation!!.pushFragment(TicketDetail.newInstance(pojo.id!!, ""))
            }
        }else {
            Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, requireActivity())
        }

    }

    /**
     * Dispatches clicks from the search icon, the filter button, the add button and the search
     * clear button.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.search -> {
                    requireView().findViewById<RelativeLayout>(R.id.search).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.search_layout).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.title).visibility = View.GONE
                    openKeyboard()
            }
            R.id.filter -> {
                // Registers this fragment as the receiver of the popup's selection before showing
                // it, so onStatusSelect runs on confirm.
                TicketFilterPopup.setStatusSelectListen(this)
                val dialog_fragment: androidx.fragment.app.DialogFragment = TicketFilterPopup()
                dialog_fragment.show(requireActivity().supportFragmentManager, "Dialog")
            }

            R.id.fab -> {
                if (mFragmentNavigation != null) {
                    // Requires Dashboard.selectProjectID to be set, because it is unwrapped with
                    // !!.
                    mFragmentNavigation!!.pushFragment(CreateTicket.newInstance(Dashboard.selectProjectID!!))
                }
            }
            // The tag is normally true here, so setText("") fires the watcher, which reloads page
            // 0 with an empty search key.
            R.id.clear -> {
                searchKey = ""
                search_edit!!.setText("")
                requireView().findViewById<RelativeLayout>(R.id.search).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.search_layout).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.title).visibility = View.VISIBLE
                Utils.hideSoftKeyboard(requireActivity(), search_edit!!)
            }
        }
    }

    /**
     * Focus and the keyboard request are posted to run after the search layout has become visible.
     */
    fun openKeyboard() {
        search_edit!!.isFocusableInTouchMode = true
        search_edit!!.post(Runnable {
            search_edit!!.requestFocus()
            Utils.showSoftKeyboard(requireContext(), search_edit!!)
        })
    }

    /**
     * Sets up the search box. The tag starts as false, is set to true on the first focus change,
     * and decides whether a text change triggers a search.
     */
    fun editWatcher(){

        search_edit!!.tag = false
        search_edit!!.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            search_edit!!.tag = true
        }


        search_edit!!.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            // When the tag is false, the change only re-arms the tag, so the first unfocused
            // change is ignored. When the tag is true and the network is connected, each change
            // clears the list and reloads page 0 with the new key.
            override fun afterTextChanged(s: Editable) {
                Log.e("char","-"+s.toString())
                searchKey = s.toString()
                if (search_edit!!.tag as Boolean) {
                    if (NetworkReceiver.isConnected) {
                        loading = true
                        list.clear()
                        isSearch = true
                        listAdapter.notifyDataSetChanged()

                        // Drop recycled item views before attaching a fresh adapter
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).recycledViewPool.clear()
                         // Clearing the recycled pool drops item views that were built for the
                         // previous adapter before the new adapter is attached.
                         listAdapter = TicketAdapter(requireActivity().applicationContext, list, this@TicketFragment)
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter

                        // The request is sent only while the fragment is visible. The searchKey
                        // stored above is still used by the next load.
                        if (isVisible) {
                            LoadList(0)
                        }
                        Utils.showSnack(requireActivity().applicationContext, requireView(), true)
                    } else
                        Utils.showSnack(requireActivity().applicationContext, requireView(), false)
                } else {
                    search_edit!!.tag = true
                }
            }
        })

        // Hides the keyboard on the Done action and consumes it. Returning false for other actions
        // leaves them to the default handling.
        search_edit!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var isSubmit = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.hideSoftKeyboard(requireActivity(), search_edit!!)
                    isSubmit = true
                }
                return isSubmit
            }
        });
        // Limits the search text to 180 characters and applies Utils.EMOJI_FILTER.
        val filter: InputFilter = InputFilter.LengthFilter(180)
        search_edit!!.setFilters(arrayOf(Utils.EMOJI_FILTER, filter))


        setupUI(requireActivity(), requireView().findViewById(R.id.parentLay));
    }


    /**
     * Walks the view tree recursively. Every view that is not an EditText hides the keyboard when
     * touched.
     */
    fun setupUI(act: Activity, view: View) {

        if (view !is EditText) {

            // Returning false lets the touch continue to the view's normal handling.
            view.setOnTouchListener { v, event ->
                Utils.hideSoftKeyboard(act, v)
                false
            }
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView: View = view.getChildAt(i)
                setupUI(act, innerView)
            }
        }
    }

    /**
     * Background task that fetches one ticket page synchronously. The filter string and request
     * type are computed in init from the shared companion state at construction time.
     */
    class LoadListTask(array: ByteArray, offset: Int, lmt: Int, recycler_View: RecyclerView) : AsyncTask<Void?, Void?, JSONObject?>() {

        var apiUploadService = ApiClient.client!!.create(ApiInterface::class.java)
        val arrayByte: ByteArray
        var fileName = ""
        var filterStatus = ""
        var list_type = ""
        var recyclerView: RecyclerView
        var offsetCnt = 0
        var limit = 0
        init
        {
            arrayByte = array
            offsetCnt = offset
            limit = lmt
            recyclerView = recycler_View

            // Builds the same comma-joined filter string and search or non_search type as
            // LoadList.
            for (filterCntu in 0 until ticket_filterList.size) {
                if(filterCntu == 0) {
                    if (ticket_filterList[filterCntu].isChecked)
                    filterStatus = ticket_filterList[filterCntu].fileName
                }else {
                    if (ticket_filterList[filterCntu].isChecked)
                        filterStatus = "$filterStatus,${ticket_filterList[filterCntu].fileName}"
                }
            }
            if (searchKey == "" && filterStatus == "") {
                list_type = "non_search"
            }else {
                list_type = "search"
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()

        }

        /**
         * Runs the ticketlist call on the worker thread with execute. It returns the parsed body,
         * or null if the response is unsuccessful or any exception is thrown.
         */
        override fun doInBackground(vararg params: Void?): JSONObject? {
            val jsonObject: JSONObject? = null
            val clientId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_CLIENT_ID)
            Log.e("inputParams","-"+offsetCnt+","+filterStatus+",search "+searchKey+list_type)
            val call = apiUploadService.ticketlist(clientId,searchKey,filterStatus,offsetCnt.toString(),limit.toString(),list_type)
            try {
                // execute() blocks the calling thread, which is acceptable here because
                // doInBackground runs off the main thread.
                val response = call.execute()
                if (response.isSuccessful) {
                    Log.e("response", "->" + response.body()!!.toString())
                    val jsonResponse = response.body()!!.toString()
                    Log.e("jsonResponse", "TicketList$jsonResponse")
                    return JSONObject(jsonResponse)
                } else {
                    Log.e("response", "->response isSuccesful false " + response.body()!!.toString())
                }
            } catch (e: Exception) {
                Log.e("exception", "->$e")
            }
            return jsonObject
        }

        /**
         * The result is passed here on the main thread, and nothing is done with it.
         */
        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)


        }
    }


}
