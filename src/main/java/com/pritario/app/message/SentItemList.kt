/*
 * Shows the sent messages for the user id stored in AppPreferences as a paged, searchable
 * RecyclerView, fetched through Retrofit as JSON strings. onActivityCreated binds the views,
 * requests the first page at offset 0, then installs the scroll pager, the search watcher and
 * pull-to-refresh. Each of these paths calls LoadSentList, whose callback appends to or replaces
 * the shared list that InboxAdapter displays. The flags loading, isSearch and isFirstTime are
 * shared by all these callbacks: they decide whether a footer row is removed, whether the list is
 * replaced, and whether another page may be requested. Tapping a row opens MessageDetail, and the
 * fab opens ComposeMessage.
 */
package com.pritario.app.message

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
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

import androidx.appcompat.app.AlertDialog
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
import com.pritario.app.pmsclient.R
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import com.pritario.app.ticket.TicketFileAdapter

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles its own view clicks and, through InboxAdapter.clickListen, taps on list rows. The fields
 * below hold paging and search state that the scroll listener, search watcher, refresh handler and
 * network callback all read and write.
 */
class SentItemList : BaseFragment(), View.OnClickListener, InboxAdapter.clickListen {
    /**
     * Bound in onActivityCreated. Its tag holds a Boolean that decides whether a text change
     * starts a search.
     */
    internal var search_edit: EditText? = null
    /**
     * Held by reference by InboxAdapter and changed in place, so the adapter sees every change.
     * While a scroll page loads, the last element is a footer placeholder, CommonPojo("", true).
     */
    internal var list = ArrayList<CommonPojo>()
    internal lateinit var listAdapter: InboxAdapter
    /**
     * Created when the fragment is constructed. The !! throws if ApiClient.client is null.
     */
    internal var apiService = ApiClient.client!!.create(ApiInterface::class.java)
    /**
     * The scroll pager stays idle until the list holds more rows than this.
     */
    internal val visibleThreshold = 5
    internal var isFirstTime = true
    /**
     * Page size, sent as a string. It is also the count a response must reach before paging is
     * allowed to continue.
     */
    internal var limit = 15
    /**
     * Sent with every request, so a refresh or a next page keeps filtering by the current search
     * text.
     */
    internal var searchKey = ""
    internal var isSearch = false
    internal var lastVisibleItem = 0
    /**
     * When true, the scroll pager makes no request, and onResponse treats the last row as a footer
     * to remove.
     */
    internal var loading: Boolean = false
    internal var offset = 0
    internal var totalItemCount = 0

    /**
     * Inflates inbox_list. onActivityCreated then swaps in the sent-items title, empty-state text
     * and icon.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.inbox_list, container, false) ?: return null
        return view
    }

    /**
     * Resets the flags on each activity creation, so a recreated fragment starts again from its
     * first page.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isFirstTime = true
        loading = false
        isSearch = false
        (requireView().findViewById<View>(R.id.fab) as FloatingActionButton).visibility = View.VISIBLE
        (requireView().findViewById<View>(R.id.title) as TextView).text = resources.getString(R.string.sentitems)
        (requireView().findViewById<View>(R.id.no_data) as TextView).text = resources.getString(R.string.nosent)
        (requireView().findViewById<View>(R.id.nodata_icon) as ImageView).setBackgroundResource(R.drawable.no_message)
        search_edit = requireView().findViewById<EditText>(R.id.search_edit)
        list = ArrayList()
        // enqueue is asynchronous, so the callback, which uses list and listAdapter, runs after
        // this method has assigned both below.
        if (NetworkReceiver.isConnected) {
            LoadSentList(0)
            Utils.showSnack(activity!!.applicationContext, requireView(), true)
        } else
            Utils.showSnack(activity!!.applicationContext, requireView(), false)
        (requireView().findViewById<View>(R.id.recycler_view) as RecyclerView).layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)
        val inboxdivider = ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.divider)
        val inboxDividerItemDecoration = DividerItemDecorator(inboxdivider!!)
        (requireView().findViewById<View>(R.id.recycler_view) as RecyclerView).addItemDecoration(inboxDividerItemDecoration)
        // The "sentitem" mode string passed here is the same tag later passed to MessageDetail.
        listAdapter = InboxAdapter(activity!!.applicationContext, list, "sentitem")
        (requireView().findViewById<View>(R.id.recycler_view) as RecyclerView).adapter = listAdapter
        // Registers this fragment so row taps reach onClickevent.
        listAdapter.setListen(this)
        (requireView().findViewById<View>(R.id.back_layout) as RelativeLayout).setOnClickListener(this)
        (requireView().findViewById<View>(R.id.fab) as FloatingActionButton).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.search).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.clear).setOnClickListener(this)
        // These listeners use listAdapter and the RecyclerView's layout manager, so they are
        // installed only after both are set above.
        ScrollMethod()
        editWatcher()
        PullToRefreshListener()
    }

    /**
     * On a swipe with a connection, empties the list and reloads from offset 0. Without a
     * connection, the list is kept as it is.
     */
    fun PullToRefreshListener() {
        val pullToRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout)
        pullToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (NetworkReceiver.isConnected) {
                    list.clear()
                    listAdapter.notifyDataSetChanged()
                    // Blocks the scroll pager during the reload. Because the list is already
                    // empty, onResponse finds no footer to remove.
                    loading = true
                    // With isSearch false, the first page is appended to the emptied list.
                    // searchKey is unchanged, so current search text still filters the results.
                    isSearch = false
                    LoadSentList(0)
                    Utils.showSnack(activity!!.applicationContext, requireView(), true)
                } else
                    Utils.showSnack(activity!!.applicationContext, requireView(), false)

            }
        })
        pullToRefresh.setColorSchemeColors(ContextCompat.getColor(activity!!.applicationContext, R.color.secondaryTextDark))
    }

    fun ScrollMethod() {
        // Read once and cast. The cast throws if the layout manager were still unset, which is why
        // this runs after it is assigned in onActivityCreated.
        val mLayoutManager = (requireView().findViewById<View>(R.id.recycler_view) as RecyclerView).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) { // Modify with appropriate condition
                    totalItemCount = mLayoutManager.itemCount
                    lastVisibleItem = mLayoutManager.findLastVisibleItemPosition()
                    // Paging starts only on a downward scroll, when the last row is visible, the
                    // list holds more than visibleThreshold (5) rows and no load is running.
                    if (!loading && lastVisibleItem == totalItemCount - 1 && totalItemCount > visibleThreshold) {
                        // Adds a footer row. onResponse removes the last element while loading is
                        // set. Example: with 15 rows and the last visible index at 14, the footer
                        // makes the size 16, and the next request is sent with offset 15.
                        list.add(CommonPojo("", true))
                        listAdapter.notifyItemInserted(list.size - 1)
                        // The next request's offset is the number of rows listed, footer excluded.
                        offset = list.size - 1
                        if (offset != 0) {
                            LoadSentList(offset)
                            // Set after the call, which is fine because the response arrives later
                            // on the callback.
                            loading = true
                        }

                    }
                }
            }
        })
    }

    /**
     * Sends the stored user id, searchKey, offsetCnt and limit, all as strings. The callback then
     * updates the list and the loading flag.
     */
    fun LoadSentList(offsetCnt: Int) {
        val user_id = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        Log.e("load", "inbox - useridsearchKey " + searchKey + " " + user_id + ",offset" + offsetCnt + ",limit" + limit)
        val call = apiService.sentitems(user_id, searchKey, offsetCnt.toString(), limit.toString())
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // While loading, the last row is taken to be the scroll footer. After a search or
                // refresh the list is already empty, so nothing is removed.
                if (loading && list.size > 0) {
                    list.removeAt(list.size - 1)
                    listAdapter.notifyItemRemoved(list.size)
                }


                // The progress overlay is hidden only on the first response. The view null checks
                // skip UI work when the callback arrives after the view is gone.
                if(isFirstTime && view!=null){
                    (requireView().findViewById<View>(R.id.progressBarLay) as RelativeLayout).visibility = View.GONE
                    (requireView().findViewById<View>(R.id.recycler_view) as RecyclerView).visibility = View.VISIBLE
                }
                if (view != null) (requireView().findViewById<View>(R.id.swipe_refreshlayout) as SwipeRefreshLayout).isRefreshing = false

                // Cleared on every response, including unsuccessful ones.
                isFirstTime = false
                // On a non-2xx response nothing is parsed, and loading keeps whatever value it
                // had.
                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()
                        // A null body makes !! throw, and the catch below only logs it.
                        Log.e("jsonResponse", "SentItemList" + jsonResponse!!)

                        val jsonobj = JSONObject(jsonResponse)
                        val status = jsonobj.getString("status")
                        // This comparison is case-sensitive, unlike the file_status check below.
                        if (status.equals("true")) {
                            val jsonArray = jsonobj.getJSONArray("result")
                            // While isSearch is set, a first page replaces the list instead of
                            // appending to it. Only a refresh sets isSearch back to false.
                            if (isSearch && offsetCnt == 0) list.clear()
                            // getString throws JSONException for a missing key, which jumps
                            // straight to the catch block.
                            for (i in 0 until jsonArray.length()) {
                                val commonPojo = CommonPojo()
                                commonPojo.id = jsonArray.getJSONObject(i).getString("id")
                                commonPojo.subject = jsonArray.getJSONObject(i).getString("subject")
                                commonPojo.userName = jsonArray.getJSONObject(i).getString("user_name")
                                commonPojo.imagePath = jsonArray.getJSONObject(i).getString("profile_image")
                                commonPojo.startDate = jsonArray.getJSONObject(i).getString("created_at")
                                // Compared ignoring case, so "TRUE" also marks the row as having
                                // files.
                                if (jsonArray.getJSONObject(i).getString("file_status").equals("true", ignoreCase = true))
                                    commonPojo.setFileStatus(true)
                                else
                                    commonPojo.setFileStatus(false)
                                commonPojo.status = jsonArray.getJSONObject(i).getString("status")
                                list.add(commonPojo)
                            }
                            // A full change notification is used because the list may have been
                            // both cleared and appended to.
                            listAdapter.notifyDataSetChanged()
                            if (view != null) {
                                if (list.size == 0) {
                                    (requireView().findViewById<View>(R.id.no_datalay) as LinearLayout).visibility = View.VISIBLE
                                } else {
                                    (requireView().findViewById<View>(R.id.no_datalay) as LinearLayout).visibility = View.GONE
                                }
                            }
                            // Only a full page (limit rows) clears loading. A shorter page, an
                            // empty page or a false status leaves it set, and the scroll listener
                            // pages only while it is clear.
                            if (jsonArray.length() != 0 && jsonArray.length() >= limit) {
                                loading = false
                            } else {
                                loading = true
                            }
                        } else {
                            // A false status stops scroll paging until a refresh or a search
                            // resets loading.
                            loading = true
                        }
                    } catch (e: Exception) {
                        Log.e("exception", "-" + e.toString())
                    }

                }
            }

            // Only the progress overlay and the refresh spinner are reset here. The list and
            // loading are left as they stand.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->" + t)
                if(isFirstTime && view != null){
                    (requireView().findViewById<View>(R.id.progressBarLay) as RelativeLayout).visibility = View.GONE
                    (requireView().findViewById<View>(R.id.recycler_view) as RecyclerView).visibility = View.VISIBLE
                }
                if (view != null) (requireView().findViewById<View>(R.id.swipe_refreshlayout) as SwipeRefreshLayout).isRefreshing = false
            }
        })
    }

    /**
     * Without the HOMEPAGE permissions, asks for them and does nothing else. With them, and a
     * navigation host present, it clears the search and pushes MessageDetail for the row's id.
     */
    override fun onClickevent(pojo: CommonPojo, position: Int) {
        if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION,activity!!)) {
            if(mFragmentNavigation!=null){
                // The tag must be false before setText, so that afterTextChanged stores the empty
                // key without starting a reload.
                search_edit!!.tag = false
                search_edit!!.setText("")
                searchKey = ""
                mFragmentNavigation!!.pushFragment(MessageDetail.newInstance(pojo.id,"sentitem",""))
            }

        } else Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)

    }

    override fun onClick(view: View?) {
        // view!! throws if the click passes a null view.
        when (view!!.id) {
            R.id.fab -> {
                if(mFragmentNavigation!=null) {
                    mFragmentNavigation!!.pushFragment(ComposeMessage.newInstance())
                }
            }
            // Shows the search bar. openKeyboard then focuses the field, and that focus change
            // sets the tag to true, which enables live search.
            R.id.search -> {
                (requireView().findViewById<View>(R.id.search) as RelativeLayout).visibility = View.GONE
                (requireView().findViewById<View>(R.id.search_layout) as RelativeLayout).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.title) as TextView).visibility = View.GONE
                openKeyboard()
            }
            // Hides the search bar. setText("") still runs afterTextChanged, so if the field was
            // focused earlier, this reloads page 0 with an empty key.
            R.id.clear -> {
                (requireView().findViewById<View>(R.id.search) as RelativeLayout).visibility = View.VISIBLE
                (requireView().findViewById<View>(R.id.search_layout) as RelativeLayout).visibility = View.GONE
                (requireView().findViewById<View>(R.id.title) as TextView).visibility = View.VISIBLE
                searchKey = ""
                search_edit!!.setText("")
                Utils.hideSoftKeyboard(activity!!, search_edit!!)
            }
            R.id.back_layout -> { activity!!.onBackPressed()
            }
        }
    }

    /**
     * The tag starts false, so no text change starts a search before the field first gets a focus
     * change.
     */
    fun editWatcher() {

        search_edit!!.tag = false
        search_edit!!.onFocusChangeListener  = object :View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, p1: Boolean) {
                // p1 is ignored, so losing focus sets the tag to true just as gaining it does.
                search_edit!!.tag = true
            }
        }

        search_edit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Every edit stores the text as searchKey. When the tag is true and there is a
            // connection, it empties the list, installs a new adapter over the same list and
            // requests page 0, which means one request per keystroke.
            override fun afterTextChanged(s: Editable) {
                Log.e("char", "-" + s.toString())
                searchKey = s.toString()
                if (search_edit!!.tag as Boolean) {
                    if (NetworkReceiver.isConnected) {
                        // Blocks scroll paging until the search response arrives. That response
                        // then removes no footer, because the list is empty.
                        loading = true
                        isSearch = true
                        list.clear()

                        listAdapter.notifyDataSetChanged()
                        // The new adapter replaces the field's old one and needs its row listener
                        // registered again on the next lines.
                        listAdapter = InboxAdapter(activity!!.applicationContext, list, "sentitem")
                        (requireView().findViewById<View>(R.id.recycler_view) as RecyclerView).adapter = listAdapter
                        listAdapter.setListen(this@SentItemList)
                        // The request is sent only while the fragment is visible. Otherwise the
                        // list is left empty.
                        if (this@SentItemList.isVisible)
                            LoadSentList(0)
                        Utils.showSnack(activity!!.applicationContext, requireView(), true)
                    } else
                        Utils.showSnack(activity!!.applicationContext, requireView(), false)
                }
            }
        })
        // The Done action hides the keyboard and is consumed. Any other action returns false, so
        // the default handling runs.
        search_edit!!.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.hideSoftKeyboard(activity!!, search_edit!!)
                return@OnEditorActionListener true
            }
            false
        })
        val maxLength = 200
        // Both slots are filled before assignment: the emoji filter runs first, then the
        // 200-character limit.
        val fArray = arrayOfNulls<InputFilter>(2)
        fArray[1] = InputFilter.LengthFilter(maxLength)
        fArray[0] = Utils.EMOJI_FILTER
        search_edit!!.filters = fArray

        // Set up touch listener for non-text box views to hide keyboard.
        setupUI(activity!!, requireView().findViewById<View>(R.id.parentLay))
    }

    /**
     * post defers the focus and the keyboard until the view's message queue runs, after the
     * visibility changes made in onClick.
     */
    fun openKeyboard() {
        search_edit!!.isFocusableInTouchMode = true
        search_edit!!.post(Runnable {
            search_edit!!.requestFocus()
            Utils.showSoftKeyboard(context!!, search_edit!!)
        })
    }

    /**
     * Walks the view tree recursively. setOnTouchListener replaces any touch listener already on
     * those views.
     */
    fun setupUI(act: Activity, view: View) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    Utils.hideSoftKeyboard(act, v)
                    // Returning false lets the touch continue to the view's normal handling after
                    // the keyboard is hidden.
                    return false
                }
            })
        }
        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(act, innerView)
            }
        }
    }

    /**
     * These are static fields shared across all instances of the fragment.
     */
    companion object {
        var globalContext: Context? = null
        private val FILE_SELECT_CODE = 0
        /**
         * This is a separate property from the instance listAdapter. Unqualified uses inside the
         * instance methods resolve to the instance property.
         */
        internal var listAdapter: TicketFileAdapter? = null
        var fileArray = JSONArray()
        private var dialog: AlertDialog? = null
        internal var project_id = ""
        internal var fileList = ArrayList<CommonPojo>()
    
        /**
         * Takes no arguments, because the fragment reads the user id from preferences and loads
         * everything else from the server.
         */
        fun newInstance(): SentItemList {
            return SentItemList()
        }
    }
}
