/*
 * Shows the signed-in user's inbox as a paged, searchable list and opens a message or the compose
 * screen on tap. Each page is fetched by LoadInboxList with a search key, offset and limit, and
 * its rows are parsed into CommonPojo items in the shared list that InboxAdapter displays. The
 * loading flag is shared by the scroll listener, the pull-to-refresh listener, the search watcher
 * and the response callback. While a request is in flight, or once a short or empty page has
 * arrived, it blocks further page requests. Typing in the search field replaces the list with
 * matches, and clearing the field or refreshing starts again from offset 0.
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
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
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

class InboxList : BaseFragment(), View.OnClickListener, InboxAdapter.clickListen {

    /**
     * The scroll listener asks for the next page once the last visible row is within this many
     * rows of the end.
     */
    internal val visibleThreshold = 5
    /**
     * True while a page request is in flight or after the last page has arrived; in both cases
     * scrolling fetches nothing.
     */
    internal var loading = false
    /**
     * While true, the first response or failure hides the progress layout and shows the recycler
     * view.
     */
    internal var isFirstTime = true
    /**
     * Set by the search watcher and cleared by pull-to-refresh; when true, a response for offset 0
     * replaces the list instead of appending to it.
     */
    internal var isSearch = false
    /**
     * Holds the rows that listAdapter displays; the same instance is handed to every adapter this
     * fragment creates.
     */
    internal var list = ArrayList<CommonPojo>()
    internal lateinit var listAdapter: InboxAdapter
    internal var totalItemCount: Int = 0
    internal var lastVisibleItem: Int = 0
    /**
     * Advanced by 15 per scroll-triggered page, the same step as limit, so page requests go 0, 15,
     * 30 and so on.
     */
    internal var offset = 0
    internal var limit = 15
    internal var searchKey = ""
    /**
     * Its tag is used as a Boolean flag: the text watcher reloads only when the tag is true.
     */
    internal var search_edit: EditText? = null

    internal var apiService: ApiInterface = ApiClient.client!!.create(ApiInterface::class.java)


    /**
     * These fields live in the companion object, so every InboxList instance shares them rather
     * than having its own copy.
     */
    companion object {

        private val FILE_SELECT_CODE = 0
        private var dialog : AlertDialog? = null
        var globalContext: Context? = null
        internal var listAdapter: TicketFileAdapter? = null
        var fileArray = JSONArray()
        internal var fileList = ArrayList<CommonPojo>()
        internal var project_id = ""

        fun newInstance(): InboxList {
            return InboxList()
        }
    }

    /**
     * Inflates the inbox layout; nothing is wired here, since setup waits for onActivityCreated,
     * when the view exists.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.inbox_list, container, false)
        if (view == null) {
            return null
        } else
            return view
    }

    /**
     * Resets the paging flags, fills the header and empty-state views, starts the first fetch,
     * then attaches the adapter and listeners. LoadInboxList runs before listAdapter is assigned.
     * This works because enqueue is asynchronous and its callback runs on the main thread, which
     * cannot happen before this method returns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isFirstTime = true
        loading = false
        isSearch = false

        val fab: FloatingActionButton = requireView().findViewById<View>(R.id.fab) as FloatingActionButton
        fab.visibility = View.VISIBLE

        val message = requireView().findViewById<View>(R.id.title) as TextView
        message.text = resources.getString(R.string.inbox)

        val nodata = requireView().findViewById<View>(R.id.no_data) as TextView
        nodata.text = resources.getString(R.string.nomsg)

        val icon = requireView().findViewById<View>(R.id.nodata_icon) as ImageView
        icon.setBackgroundResource(R.drawable.no_message)

        search_edit = requireView().findViewById<View>(R.id.search_edit) as EditText
        // Clears any rows left from an earlier view of this fragment, so the first page does not
        // append to stale entries.
        list.clear()
        if (NetworkReceiver.isConnected) {
            LoadInboxList(0)
            Utils.showSnack(requireActivity().applicationContext, requireView(), true)
        } else {
            Utils.showSnack(requireActivity().applicationContext, requireView(), false)
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(requireActivity().applicationContext, LinearLayoutManager.VERTICAL, false)
        val itemDecoration = DividerItemDecorator(ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.divider)!!)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)
        listAdapter = InboxAdapter(requireActivity().applicationContext, list, "inbox")
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        listAdapter.setListen(this)
        requireView().findViewById<View>(R.id.back_layout).setOnClickListener(this)
        requireView().findViewById<View>(R.id.fab).setOnClickListener(this)
        requireView().findViewById<View>(R.id.search).setOnClickListener(this)
        requireView().findViewById<View>(R.id.clear).setOnClickListener(this)


        ScrollMethod()
        editWatcher()
        PullToRefreshListener()

    }

    /**
     * A pull empties the list at once, sets loading so scrolling cannot fire a parallel request,
     * and leaves search mode before fetching from offset 0.
     */
    fun PullToRefreshListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).setOnRefreshListener {
            if (NetworkReceiver.isConnected) {
                list.clear()
                listAdapter.notifyDataSetChanged()
                loading = true
                isSearch = false
                LoadInboxList(0)
                Utils.showSnack(requireActivity().applicationContext, requireView(), true)
            } else {
                Utils.showSnack(requireActivity().applicationContext, requireView(), false)
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).setColorSchemeColors(ContextCompat.getColor(requireActivity().applicationContext, R.color.secondaryTextDark))
    }

    /**
     * The layoutManager cast relies on onActivityCreated having already set a LinearLayoutManager
     * on the recycler view.
     */
    fun ScrollMethod() {
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItemCount = layoutManager.itemCount
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // Triggers only on downward scrolls. For example, with 15 items and the last
                // visible position at 10, 15 <= 10 + 5 holds and the next page is requested.
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold && dy > 0) {
                    if (NetworkReceiver.isConnected) {
                        // Appends a placeholder row built from an empty string and true. The
                        // response callback removes the last row when loading is set, which takes
                        // this placeholder away again.
                        list.add(CommonPojo("", true))
                        listAdapter.notifyItemInserted(list.size - 1)
                        offset += 15
                        LoadInboxList(offset)
                        loading = true
                    } else {
                        Utils.showSnack(requireActivity().applicationContext, requireView(), false)
                    }
                }
            }
        })

    }

    /**
     * Fetches one page of messages for the stored user id and the current searchKey, with limit as
     * the page size. The response updates the list, the empty-state view, the refresh indicator
     * and the loading flag.
     */
    fun LoadInboxList(offsetCnt: Int) {
        // The pager counts on from the page last asked for.
        offset = offsetCnt
        val userId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        Log.e("load", "inbox - userid" + userId + "search" + searchKey + ",offset" + offsetCnt + ",limit" + limit)
        val jsonCall: Call<String> = apiService.inbox(userId, searchKey, offsetCnt.toString(), limit.toString())
        jsonCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Drops the last row whenever a request was flagged as loading. After a scroll
                // that row is the placeholder; after a refresh or search the list was just
                // cleared.
                if (loading && list.size > 0) {
                    list.removeAt(list.size - 1)
                    listAdapter.notifyItemRemoved(list.size)

                }
                // The view != null checks guard against responses that arrive after the fragment's
                // view has been destroyed.
                if (isFirstTime && view != null) {
                    requireView().findViewById<View>(R.id.progressBarLay).visibility = View.GONE
                    requireView().findViewById<View>(R.id.recycler_view).visibility = View.VISIBLE
                }
                if (view != null)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                // Cleared on every response, including unsuccessful ones, so the progress layout
                // is hidden only once.
                isFirstTime = false

                if (response.isSuccessful) {
                    try {
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "InboxList" + jsonResponse)
                        val jsonObject: JSONObject = JSONObject(jsonResponse)
                        val status = jsonObject.getString("status")
                        if (status == "true") {
                            val result = jsonObject.getJSONArray("result")
                            // A search's first page replaces the rows instead of appending.
                            if (isSearch && offsetCnt == 0) {
                                list.clear()
                            }
                            if (result.length() - 1 >= 0) {
                                for (i in 0..result.length() - 1) {
                                    val item = CommonPojo()
                                    val id = result.getJSONObject(i).getString("id")
                                    item.id = id
                                    // isChecked is the inverse of read_status: it is true only
                                    // when read_status is not exactly "true", which marks the
                                    // message as unread.
                                    if (result.getJSONObject(i).getString("read_status") == "true") {
                                        item.isChecked = false
                                    } else {
                                        item.isChecked = true
                                    }
                                    val subject = result.getJSONObject(i).getString("subject")
                                    item.subject = subject
                                    val from = result.getJSONObject(i).getString("from")
                                    item.userName = from
                                    val imagePath = result.getJSONObject(i).getString("profile_image")
                                    item.imagePath = imagePath
                                    val startDate = result.getJSONObject(i).getString("created_at")
                                    item.startDate = startDate
                                    // Unlike read_status, file_status is compared ignoring case,
                                    // so "TRUE" and "True" also set fileStatus.
                                    if(result.getJSONObject(i).getString("file_status").equals("true",true)) {
                                        item.fileStatus = true
                                    } else {
                                        item.fileStatus = false
                                    }
                                    val statusitem = result.getJSONObject(i).getString("status")
                                    item.status = statusitem
                                    list.add(item)
                                }
                            }
                            listAdapter.notifyDataSetChanged()
                            // The empty-state layout is shown when no rows remain after this page,
                            // for example when a search matches nothing.
                            if (list.size == 0) {
                                requireView().findViewById<View>(R.id.no_datalay).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<View>(R.id.no_datalay).visibility = View.GONE
                            }
                            // A reply shorter than limit counts as the last page, so loading
                            // stays true and scrolling requests nothing more.
                            if (result.length() == 0 || result.length() < limit) {
                                loading = true
                            } else {
                                loading = false
                            }
                        } else {
                            // A reply whose status is not "true" also stops further paging, in the
                            // same way as a last page.
                            loading = true
                        }
                    } catch (e: Exception) {
                        // A missing key or malformed JSON skips the rest of this page and leaves
                        // loading as it was before the reply.
                        Log.e("exception", "-" + e.toString())
                    }

                }
            }

            // On a network failure only the progress and refresh indicators are reset; the list
            // and the loading flag are left unchanged.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->" + t)
                if (isFirstTime && view != null) {
                    requireView().findViewById<View>(R.id.progressBarLay).visibility = View.GONE
                    requireView().findViewById<View>(R.id.recycler_view).visibility = View.VISIBLE
                }
                if(isVisible)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
            }
        })
    }

    /**
     * Handles a tap on a row once the home-page permissions are granted; otherwise it asks for
     * them instead. The tag is set to false before the field is emptied, so the text watcher does
     * not start a reload while the detail screen is pushed.
     */
    override fun onClickevent(pojo: CommonPojo, position: Int) {
        if (Utils.checkPermissionsArray(PermissionUtils.HOMEPAGE_PERMISSION, requireActivity())) {
            if(mFragmentNavigation != null) {
                search_edit!!.tag = false
                search_edit!!.setText("")
                searchKey = ""
                mFragmentNavigation!!.pushFragment(MessageDetail.newInstance(pojo.id, "inbox", ""))
            }
        } else {
            Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, requireActivity())
        }

    }


    /**
     * Routes taps on the back area, the compose button, the search icon and the clear button. The
     * search and clear branches switch the header between title mode and search mode.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_layout ->
                requireActivity().onBackPressed()
            R.id.fab ->
                if(mFragmentNavigation != null)
                mFragmentNavigation!!.pushFragment(ComposeMessage.newInstance())
            R.id.search -> {
                requireView().findViewById<View>(R.id.search).visibility = View.GONE
                requireView().findViewById<View>(R.id.search_layout).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.title).visibility = View.GONE
                openKeyboard()
            }
            // Emptying the field here fires the text watcher. If the field has had focus, its tag
            // is true, so the full list is fetched again from offset 0.
            R.id.clear -> {
                searchKey = ""
                search_edit!!.setText("")
                requireView().findViewById<View>(R.id.search).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.search_layout).visibility = View.GONE
                requireView().findViewById<View>(R.id.title).visibility = View.VISIBLE
                Utils.hideSoftKeyboard(requireActivity(), search_edit!!)

            }

        }
    }

    /**
     * Wires the search field. The tag starts false and becomes true on the first focus change, so
     * text set before the user touches the field starts no search.
     */
    fun editWatcher() {
        //Search Result
        search_edit!!.tag = false
        search_edit!!.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            search_edit!!.tag = true
        }
        search_edit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Each edit restarts the search from offset 0. It sets loading to block scroll paging,
            // empties the list, clears the recycled view pool and attaches a fresh adapter on the
            // same list. The request is sent only while the fragment is visible.
            override fun afterTextChanged(s: Editable?) {
                Log.e("char", "-" + s.toString())
                searchKey = s.toString()
                if (search_edit!!.tag as Boolean) {
                    if (NetworkReceiver.isConnected) {
                        loading = true
                        isSearch = true
                        list.clear()
                        listAdapter.notifyDataSetChanged()
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).recycledViewPool.clear()
                        listAdapter = InboxAdapter(requireActivity().applicationContext, list, "inbox")
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
                        listAdapter.setListen(this@InboxList)

                        if(isVisible) {
                            LoadInboxList(0)
                        }
                        Utils.showSnack(requireActivity().applicationContext, requireView(), true)
                    } else {
                        Utils.showSnack(requireActivity().applicationContext, requireView(), false)
                    }
                }
            }

        })
        // The Done action only hides the keyboard and returns true to consume the event; searching
        // already happens on every text change.
        search_edit!!.setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.hideSoftKeyboard(requireActivity(), search_edit!!)
                true
            } else
                false
        }
        // Search input is capped at 180 characters, and Utils.EMOJI_FILTER is applied alongside
        // that limit.
        val filter = InputFilter.LengthFilter(180)

        search_edit!!.filters = arrayOf<InputFilter>(Utils.EMOJI_FILTER,filter)

        setupUI(requireActivity(), requireView().findViewById(R.id.parentLay))

    }

    /**
     * Focus and the keyboard request are posted to run after the search layout that onClick just
     * made visible has been laid out.
     */
    fun openKeyboard() {
        search_edit!!.setFocusableInTouchMode(true)
        search_edit!!.post {
            search_edit!!.requestFocus()
            Utils.showSoftKeyboard(requireContext(), search_edit!!)

        }
    }

    /**
     * Walks the view tree from the given root, depth first. Every view that is not an EditText
     * gets a touch listener that hides the keyboard.
     */
    fun setupUI(act: Activity, view: View) {
        if (view !is EditText) {
            // Touching anything other than a text field hides the keyboard
            view.setOnTouchListener { v, event ->
                Utils.hideSoftKeyboard(act, v)
                // Returns false so the touch is not consumed and the view's normal click handling
                // still runs.
                false
            }
        }
        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            var i = 0
            val len = view.childCount
            while (i < len) {
                setupUI(act, view.getChildAt(i))
                i++
            }
        }
    }

}
