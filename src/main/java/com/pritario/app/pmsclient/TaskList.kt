/*
 * Shows one project's tasks as a list that loads more pages as the user scrolls, and lets the user
 * search the tasks and filter them by status. onCreateView reads the arguments and binds the
 * views. onActivityCreated then starts the first page request (only when connected) and wires up
 * the adapter, the click handlers, the search watcher and the scroll pager. LoadTaskList appends
 * each page to the shared list and rebuilds the companion filterList from the reply.
 * searchTaskList replaces the whole list with the results for the search text and the checked
 * status ids. The loading flag ties these together: while it is true the scroll listener asks for
 * no further page.
 */
package com.pritario.app.pmsclient

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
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

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.DividerItemDecorator
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import java.util.ArrayList

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click handler for the header buttons, as the status callback from TaskFilter and as
 * the keyboard listener registered with Utils.instance.
 */
class TaskList : BaseFragment(), View.OnClickListener, TaskFilter.StatusSelectListen, Utils.KeyboardListener {
    /**
     * Hides the soft keyboard only while this fragment is visible, so a call that arrives while
     * another screen is showing does nothing.
     */
    override fun keyboardListen() {
        if (search_edit != null && isVisible){
            Utils.hideSoftKeyboard(activity!!,search_edit)
        }
    }

    internal var project_id: String? = null
    /**
     * Backing list of the adapter; TaskListAdapter gets this same instance. While a page loads,
     * its last element may be a placeholder row with isLoaded set to true.
     */
    internal var list = ArrayList<CommonPojo>()
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var listAdapter: TaskListAdapter
    /**
     * Built when the fragment is constructed, so ApiClient.client must already be set by then or
     * the !! throws.
     */
    internal var apiService = ApiClient.client!!.create(ApiInterface::class.java!!)
    internal lateinit var backLayout: RelativeLayout
    internal lateinit var filterLay: RelativeLayout
    internal lateinit var search_iconLay: RelativeLayout
    internal lateinit var searchLayout: RelativeLayout
    internal lateinit var clearLay: LinearLayout
    internal lateinit var titleTxt: TextView
    internal lateinit var progressLay: RelativeLayout
    internal lateinit var parentLay: LinearLayout
    internal lateinit var search_edit: EditText
    /**
     * Sent with every page request as the notification id, beside the project id.
     */
    internal var notifyId: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.announcement, container, false)
        if (v != null) {
            // The arguments come from newInstance. A missing "notification_id" makes the !! on the
            // next line throw.
            project_id = arguments!!.getString("project_id")
            notifyId = arguments!!.getString("notification_id")!!
            recyclerView = v.findViewById<View>(R.id.recyclerView) as RecyclerView
            backLayout = v.findViewById<View>(R.id.back_layout) as RelativeLayout
            filterLay = v.findViewById<View>(R.id.filter) as RelativeLayout
            search_iconLay = v.findViewById<View>(R.id.search) as RelativeLayout
            searchLayout = v.findViewById<View>(R.id.search_layout) as RelativeLayout
            clearLay = v.findViewById<View>(R.id.clear) as LinearLayout
            titleTxt = v.findViewById<View>(R.id.title) as TextView
            search_edit = v.findViewById<View>(R.id.search_edit) as EditText
            progressLay = v.findViewById<View>(R.id.progressLay) as RelativeLayout
            parentLay = v.findViewById<View>(R.id.parentLayout) as LinearLayout
            filterLay.visibility = View.VISIBLE
            search_iconLay.visibility = View.VISIBLE
            val title = v.resources.getString(R.string.task)
            titleTxt.text = title

            val noData = v.findViewById<View>(R.id.no_data) as TextView
            noData.text = v.resources.getString(R.string.notask)
            // Replaces the companion filterList with a new empty list each time the view is
            // created, so statuses from an earlier instance are not shown before the first reply.
            filterList= ArrayList()
        }

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When offline, no request is made and nothing here retries later; the list stays empty
        // until a scroll or search triggers a request.
        if (NetworkReceiver.isConnected) {
            progressLay.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            Log.e("TaskPage", "oncreate")
            // offset is still 0 here, so this asks for the first page of limit rows.
            LoadTaskList(offset)
            Utils.showSnack(activity!!.applicationContext, view!!, true)
        } else {
            progressLay.visibility = View.GONE
            Utils.showSnack(activity!!.applicationContext, view!!, false)
        }


        val noIcon = view!!.findViewById<View>(R.id.nodata_icon) as ImageView
        noIcon.setBackgroundResource(R.drawable.no_task)

        // The adapter is set after the request is enqueued. Retrofit on Android delivers its
        // callbacks on the main thread, so they cannot run before this method returns and
        // listAdapter is assigned.
        recyclerView.layoutManager = LinearLayoutManager(activity!!.applicationContext, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecorator(ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider)!!))
        listAdapter = TaskListAdapter(activity!!.applicationContext, list)
        recyclerView.adapter = listAdapter

        filterLay.setOnClickListener(this)
        search_iconLay.setOnClickListener(this)
        searchLayout.setOnClickListener(this)
        clearLay.setOnClickListener(this)
        backLayout.setOnClickListener(this)
        Utils.instance!!.setKeyboardListener(this)
        editWatcher()
        ScrollMethod()


    }

    /**
     * Gate for the pager. It is true while a page is in flight, and it stays true once paging has
     * ended or a search result is showing.
     */
    internal var loading: Boolean = false
    internal var lastVisibleItem: Int = 0
    internal var totalItemCount: Int = 0
    internal var offset: Int = 0
    /**
     * How many rows before the end a new page is requested.
     */
    internal val visibleThreshold = 5
    fun ScrollMethod() {
        val mLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!loading) {
                    totalItemCount = mLayoutManager.itemCount
                    lastVisibleItem = mLayoutManager.findLastVisibleItemPosition()
                    // Example: 10 rows are loaded and the last visible position is 5, so 10 <= 5 +
                    // 5 and the next page is requested.
                    if (totalItemCount <= lastVisibleItem + visibleThreshold) {
                        // Load more items when end is reached
                        offset += limit
                        // A loading row is appended while the next page loads.
                        list.add(CommonPojo().apply { isLoaded = true })
                        // The placeholder is inserted before the request goes out, so onResponse
                        // can remove the last row when loading is true.
                        listAdapter!!.notifyItemInserted(list.size - 1)
                        // offset was already raised by limit, so after the first page this asks
                        // from row 10, then 20, and so on.
                        LoadTaskList(offset)
                        loading = true
                    }
                }
            }
        })
    }

    internal var isFirstTime = true
    internal var limit = 10
    /**
     * Requests one page of tasks starting at offsetCnt. The reply drops the loading placeholder,
     * appends the rows, refreshes the status filter list and decides whether paging may continue.
     */
    fun LoadTaskList(offsetCnt: Int) {
        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        Log.e("inputParam","-"+offsetCnt+" ProjectId "+project_id+" Userid "+userId)
        apiService.tasklist(userId, project_id!!, notifyId, offsetCnt.toString(), limit.toString()).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressLay.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                // On the first load loading is false, so no row is removed. On later pages the
                // last row is assumed to be the placeholder added by the scroll listener.
                if (loading && list.size > 0) {
                    list.removeAt(list.size - 1)
                    listAdapter!!.notifyItemRemoved(list.size)
                }

                // An empty project id shows the no-data layout whatever the reply holds. A later
                // non-empty successful page hides it again.
                if (project_id.equals("", ignoreCase = true)) {
                    val no_datalay = view!!.findViewById<View>(R.id.no_datalay) as LinearLayout
                    no_datalay.visibility = View.VISIBLE
                }
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()
                        Log.e("jsonResponse", "TaskList" + jsonResponse!!)
                        val jsonObject = JSONObject(jsonResponse)
                        val status = jsonObject.getString("status")
                        val notifyalert = jsonObject.getString("notifyalert")
                        // When the server reports no pending alert and the dashboard still shows a
                        // badge, the badge on bottom-navigation item 3 is removed.
                        if (notifyalert != "true") {
                            if (Dashboard.isBadge) {
                                remove(3)
                            }
                        }

                        // A status other than "true" adds nothing and stops paging (see the else
                        // branch).
                        if (status == "true") {
                            val results = jsonObject.getJSONArray("result")
                            for (i in 0 until results.length()) {
                                val commonPojo = CommonPojo()
                                commonPojo.id = results.getJSONObject(i).getString("id")
                                commonPojo.taskName = results.getJSONObject(i).getString("task_name")
                                commonPojo.startDate = results.getJSONObject(i).getString("start_date")
                                commonPojo.endDate = results.getJSONObject(i).getString("end_date")
                                commonPojo.status = results.getJSONObject(i).getString("status")
                                // Only page loads fill statusColor; search results leave it unset.
                                commonPojo.statusColor = results.getJSONObject(i).getString("status_color")
                                list.add(commonPojo)
                            }
                            recyclerView.adapter!!.notifyDataSetChanged()
                            // The status list is rebuilt from task_status on every page, so the
                            // checked states follow the most recent reply and any local choices
                            // are overwritten.
                            filterList.clear()
                            val taskStatus = jsonObject.getJSONArray("task_status")

                            for (i in 0 until taskStatus.length()) {
                                val commonPojo = CommonPojo()
                                commonPojo.id = taskStatus.getJSONObject(i).getString("id")
                                commonPojo.status = taskStatus.getJSONObject(i).getString("title")
                                // Checked only when isSelected is the string "true", compared
                                // case-insensitively; any other value leaves the status unchecked.
                                if (taskStatus.getJSONObject(i).getString("isSelected").equals("true",ignoreCase = true))
                                    commonPojo.isChecked=true
                                else
                                    commonPojo.isChecked=false
                                filterList.add(commonPojo)
                            }


                            if (list.size == 0) {
                                val no_datalay = view!!.findViewById<View>(R.id.no_datalay) as LinearLayout
                                no_datalay.visibility = View.VISIBLE
                            } else {
                                val no_datalay = view!!.findViewById<View>(R.id.no_datalay) as LinearLayout
                                no_datalay.visibility = View.GONE
                            }

                            // An empty page leaves loading true, so scrolling asks for nothing
                            // more. A non-empty page lets the pager run again.
                            if (results.length() == 0) loading = true else loading = false
                        } else {
                            loading = true
                        }
                    } catch (e: Exception) {
                        Log.e("onFailure", "->$$e")
                    }

                }
            }

            // On failure the progress view is hidden, but loading and the placeholder row stay as
            // they were.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                progressLay.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Removes the last child view of the bottom-navigation item at index, taken from the first
     * child of MainActivity.bottomBar, and then clears Dashboard.isBadge so this runs only once
     * per badge.
     */
    fun remove(index: Int) {
        val bottomNavigationMenuView = MainActivity.bottomBar!!.getChildAt(0) as BottomNavigationMenuView
        val v = bottomNavigationMenuView.getChildAt(index)
        val itemView = v as BottomNavigationItemView

        if (itemView.childCount > 0) {
            // Runs only if the item has a child to remove; otherwise only the flag is cleared.
            itemView.removeViewAt(itemView.childCount - 1) //Deletes the last view
        }
        Dashboard.isBadge=false
    }

    /**
     * Sends the current search text and the comma-joined ids of the checked statuses. The reply
     * replaces the whole list.
     */
    fun searchTaskList(isFilter: Boolean) {
        var s = ""
        // Example: ids 1, 2 and 3 checked false, true, true give "" after the first entry, then
        // ",2", then ",2,3". Only a checked first entry starts without a comma.
        for (i in (0 until filterList!!.size)) {
            s=if (i==0) {
                if (filterList!![i].isChecked)
                    filterList!![i].id
                else
                    ""
            } else {
                s+if (filterList!![i].isChecked)
                    ","+filterList!![i].id
                else
                    ""
            }
        }
        Log.e("inputParam","-"+searchKey+"- "+s+" - "+project_id)
        // searchKey may be empty, for example after the clear button, and is still sent.
        apiService.searchtask(searchKey!!,project_id!!,s).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                recyclerView.visibility = View.VISIBLE
                progressLay.visibility = View.GONE
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()
                        Log.e("jsonResponse", "SearchTask" + jsonResponse!!)
                        val jsonObject = JSONObject(jsonResponse)
                        val status = jsonObject.getString("status")

                        // When the status is not "true", the list and the no-data view are left as
                        // they were.
                        if (status == "true") {
                            val results = jsonObject.getJSONArray("result")
                            // Search results replace the whole list and are not paged: the pager stops.
                            list.clear()
                            // Only a reply to a page request can set loading back to false, and
                            // the scroll listener starts no such request while it is true, so
                            // paging stays stopped after a search.
                            loading = true
                            for (i in 0 until results.length()) {
                                val commonPojo = CommonPojo()
                                commonPojo.id = results.getJSONObject(i).getString("id")
                                commonPojo.taskName = results.getJSONObject(i).getString("task_name")
                                commonPojo.startDate = results.getJSONObject(i).getString("start_date")
                                commonPojo.endDate = results.getJSONObject(i).getString("end_date")
                                commonPojo.status = results.getJSONObject(i).getString("status")
                                list.add(commonPojo)
                            }
                            recyclerView.adapter!!.notifyDataSetChanged()

                            if (list.size == 0) {
                                val no_datalay = view!!.findViewById<View>(R.id.no_datalay) as LinearLayout
                                no_datalay.visibility = View.VISIBLE
                            } else {
                                val no_datalay = view!!.findViewById<View>(R.id.no_datalay) as LinearLayout
                                no_datalay.visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("onFailure", "->$$e")
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                recyclerView.visibility = View.VISIBLE
                progressLay.visibility = View.GONE
            }
        })
    }

    /**
     * Updated on every edit of the search field and read by searchTaskList.
     */
    internal var searchKey="";
    fun editWatcher() {
        search_edit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Every change, including each keystroke and the setText("") from the clear button,
            // sends a new search request.
            override fun afterTextChanged(s: Editable) {
                Log.e("char","-"+s.toString())
                searchKey=s.toString()
                if (NetworkReceiver.isConnected) {
                    searchTaskList(false)
                    Utils.showSnack(activity!!.applicationContext, view!!, true)
                } else {
                    Utils.showSnack(activity!!.applicationContext, view!!, false)
                }
            }
        })


        search_edit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {

                // Only the Done action is consumed, to hide the keyboard; other actions return
                // false and keep their default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Utils.hideSoftKeyboard(activity!!, search_edit)
                    return true
                }
                return false
            }

        })

        // Caps the search text at 180 characters; the filter array also applies
        // Utils.EMOJI_FILTER.
        val lengthFilter = InputFilter.LengthFilter(180)

        search_edit.setFilters(arrayOf(Utils.EMOJI_FILTER, lengthFilter))

        // Walks the whole tree under parentLayout, so it must run after the view exists.
        setupUI(activity!!, view!!.findViewById(R.id.parentLayout))
    }

    override fun onClick(v: View?) {
        val id = v!!.id
        when (id) {
            R.id.filter -> {
                // The filter dialog opens only after a page reply has filled filterList with
                // statuses.
                if (filterList.size>0) {
                    // The listener is set on the TaskFilter class, not on the dialog instance,
                    // before the dialog is shown.
                    TaskFilter.setSelectListen(this)
                    val filter = TaskFilter()
                    filter.show(activity!!.supportFragmentManager, "Dialog")
                }
            }
            R.id.search -> {
                search_iconLay.visibility = View.GONE
                searchLayout.visibility = View.VISIBLE
                titleTxt.visibility = View.GONE
                openKeyboard()
            }
            // Restores the title bar. Clearing the text fires the watcher, which sends a search
            // with an empty key.
            R.id.clear -> {
                search_iconLay.visibility = View.VISIBLE
                searchLayout.visibility = View.GONE
                titleTxt.visibility = View.VISIBLE
                search_edit.setText("")
                Utils.hideSoftKeyboard(activity!!, search_edit)
            }
            R.id.back_layout -> {
                activity!!.onBackPressed()
            }
        }
    }

    /**
     * The status argument is not read; the search uses the checked states held in filterList.
     */
    override fun onStatusSelect(status: String) {
        if (Utils.isInternetOn(activity!!)) {
            progressLay.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            // The no-data view is hidden until the search reply shows or hides it again.
            view!!.findViewById<LinearLayout>(R.id.no_datalay).visibility=View.GONE
            searchTaskList(true)
        }
    }

    fun openKeyboard() {
        search_edit.isFocusableInTouchMode = true
        // Focus and the keyboard are posted so they happen after the search layout has just been
        // made visible.
        search_edit.post {
            search_edit.requestFocus()
            Utils.showSoftKeyboard(context!!, search_edit)
        }
    }

    /**
     * Recursively attaches a touch listener to every view that is not an EditText, starting from
     * view.
     */
    fun setupUI(act: Activity, view: View) {
        if (view !is EditText) {
            // Touching anywhere outside a text field hides the keyboard
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    Utils.hideSoftKeyboard(act, v)
                    // Returning false leaves the touch unconsumed, so buttons and the list still
                    // get their clicks and scrolls.
                    return false
                }
            })
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(act, innerView)
            }
        }
    }

    companion object {
        /**
         * One list held in the companion and shared by all TaskList instances; onCreateView
         * replaces it and each page reply rebuilds it.
         */
        var filterList = ArrayList<CommonPojo>()

        /**
         * Stores both ids under the keys that onCreateView reads. Creating the fragment any other
         * way leaves arguments null, and the !! in onCreateView throws.
         */
        fun newInstance(project_id: String,notify_id:String): TaskList {
            val bundle = Bundle()
            bundle.putString("project_id", project_id)
            bundle.putString("notification_id", notify_id)

            val fragment = TaskList()
            fragment.arguments = bundle
            return fragment
        }

    }
}
