/*
 * Shows a client's project home screen, filled from one API call. onCreateView binds the views,
 * onActivityCreated attaches the milestone adapter and click listeners, and onResume,
 * pull-to-refresh and a project pick from the bottom sheet all go through LoadHome. LoadHome sends
 * the stored client id and selectProjectID, then the callback refills milestonelist, replaces
 * projectList, sets section visibility from the permissions object and writes the header through
 * setData. selectProjectID and projectList live in the companion object, so the click handlers and
 * every Dashboard instance read whatever the last successful load left there. Taps push detail,
 * task or file fragments through mFragmentNavigation, or switch the bottom navigation tab.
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
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.PermissionUtils
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.Utils
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Dashboard : BaseFragment(), View.OnClickListener, CustomBottomSheetDialogFragment.ProjectSelectListen, Utils.TaskClickListener {
    /**
     * Called through Utils.TaskClickListener once onActivityCreated registers this fragment;
     * unlike onClick it does not check mFragmentNavigation for null, so the !! throws if
     * navigation is unset.
     */
    override fun TaskClick(id: String, notifyId: String) {
        mFragmentNavigation!!.pushFragment(TaskList.newInstance(id, notifyId))
    }

    /**
     * These lateinit views are assigned only in onCreateView when inflation returns a view;
     * reading one earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var parentLay: LinearLayout
    internal lateinit var detailLay: RelativeLayout
    internal lateinit var taskLay: RelativeLayout
    /**
     * LoadHome clears and refills this same list instead of reassigning it, then notifies the
     * adapter it was handed in onActivityCreated.
     */
    internal var milestonelist: ArrayList<MilestonePojo> = ArrayList<MilestonePojo>()
    internal lateinit var listAdapter: MilestoneAdapter
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var fileLayout: RelativeLayout
    internal lateinit var progressLay: RelativeLayout
    internal lateinit var project_name: TextView
    /**
     * Built when the fragment is constructed; the !! throws right away if ApiClient.client is
     * null.
     */
    internal var apiService = ApiClient.client!!.create(ApiInterface::class.java)
    private var dialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dashboard, container,
                false)
        if (rootView != null) {
            recyclerView = rootView.findViewById(R.id.recyclerView)
            fileLayout = rootView.findViewById(R.id.fileLay)
            taskLay = rootView.findViewById(R.id.tasklay)
            detailLay = rootView.findViewById(R.id.detailLay)
            progressLay = rootView.findViewById(R.id.progressLay)
            parentLay = rootView.findViewById(R.id.projectLayout)
            project_name = rootView.findViewById(R.id.projectname)
            // isBadge is a companion field, so this reset reaches every Dashboard instance each
            // time a view is created.
            isBadge = false
        }

        return rootView
    }


    /**
     * Every resume reloads while connected; offline, both the content and the spinner are hidden,
     * so only the snack bar shows.
     */
    override fun onResume() {
        super.onResume()
        if (NetworkReceiver.isConnected) {
            LoadHome()
            Utils.showSnack(activity!!.applicationContext, view!!, true)
        } else {
            parentLay.visibility = View.GONE
            progressLay.visibility = View.GONE
            Utils.showSnack(activity!!.applicationContext, view!!, false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.e("api", "DashBoard")
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)
        // The adapter is given milestonelist itself, which is why LoadHome mutates that list
        // rather than replacing it.
        listAdapter = MilestoneAdapter(activity!!.applicationContext, milestonelist)
        recyclerView.setAdapter(listAdapter)
        setDialog()
        // Registers this fragment so that TaskClick receives task taps coming through Utils.
        Utils.instance.setTaskClickListener(this)
        taskLay.setOnClickListener(this)
        fileLayout.setOnClickListener(this)
        detailLay.setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.myproject).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ticket_lay).setOnClickListener(this)
        // Must run after the view exists, since PullToRefreshListener looks the swipe layout up
        // through view!!.
        PullToRefreshListener()
    }

    /**
     * Offline, the indicator is stopped here because no request will run to stop it; online,
     * LoadHome's callbacks clear it on both success and failure.
     */
    fun PullToRefreshListener() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).setOnRefreshListener {
            if (NetworkReceiver.isConnected) {
                LoadHome()
                Utils.showSnack(activity!!.applicationContext, view!!, true)
            } else {
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                Utils.showSnack(activity!!.applicationContext, view!!, false)
            }
        }
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).setColorSchemeColors(ContextCompat.getColor(activity!!.applicationContext, R.color.secondaryTextDark))
    }

    /**
     * Shows the spinner and hides the content, then enqueues the request. The callbacks below
     * restore the view and, on status "true", overwrite selectProjectID with the server's
     * project_id, which later loads and taps then use.
     */
    fun LoadHome() {
        progressLay.visibility = View.VISIBLE
        parentLay.visibility = View.GONE
        val clientId = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_CLIENT_ID)
        Log.e("inputParam", "DashboardclId-" + clientId + "projectId" + selectProjectID)

        val call = apiService.home(clientId,
                selectProjectID)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // The loading state is reset before isSuccessful is checked, so an HTTP error also
                // stops the spinner and the pull-to-refresh indicator; a destroyed view is left alone.
                if (view != null) {
                    progressLay.visibility = View.GONE
                    parentLay.visibility = View.VISIBLE
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                }
                if (response.isSuccessful) {
                    try {
                        // A null body makes the !! throw, which the catch below absorbs like any
                        // parse error.
                        val jsonResponse = response.body()!!.toString()
                        Log.e("jsonResponse", "Home" + jsonResponse)
                        val jsonObj = JSONObject(jsonResponse)
                        val status = jsonObj.getString("status")
                        // Any other status changes no data; the content that was already shown
                        // stays on screen.
                        if (status.equals("true")) {
                            val resultparm = jsonObj.getJSONObject("result")
                            // Assigned before the rest is parsed, so if a later key is missing the
                            // new id is kept while the lists and header stay partly old.
                            selectProjectID = resultparm.getString("project_id")
                            val project_name = resultparm.getString("project_name")
                            val project_status = resultparm.getString("status")
                            val ticketNew = resultparm.getString("ticket_new")
                            val ticketOpen = resultparm.getString("ticket_open")
                            val milestoneObj = resultparm.getJSONArray("milestone")
                            // Cleared before refilling; if an item throws partway, the catch still
                            // notifies the adapter so it sees the shortened list.
                            milestonelist.clear()
                            // For an empty array the range is 0..-1 and the loop body never runs.
                            for (i in 0..milestoneObj.length() - 1) {
                                val milestone = MilestonePojo()
                                milestone.taskName = milestoneObj.getJSONObject(i).getString("taskname")
                                milestone.date = milestoneObj.getJSONObject(i).getString("due_date")
                                milestone.description = milestoneObj.getJSONObject(i).getString("work_description")
                                milestone.statusBar = milestoneObj.getJSONObject(i).getString("statusbar")
                                milestonelist.add(milestone)
                            }

                            val projectArray = resultparm.getJSONArray("projects")
                            // Unlike milestonelist, projectList is replaced with a fresh list on
                            // each successful load.
                            projectList = ArrayList<CommonPojo>()
                            for (i in 0..projectArray.length() - 1) {
                                val pojo = CommonPojo()
                                pojo.setId(projectArray.getJSONObject(i).getString("id"))
                                pojo.setProjectName(projectArray.getJSONObject(i).getString("project_name"))
                                pojo.setStatus(projectArray.getJSONObject(i).getString("status"))
                                projectList.add(pojo)
                            }

                            val permissionArray = resultparm.getJSONObject("permissions")
                            val viewFile = permissionArray.getString("view_project_files")
                            val addFile = permissionArray.getString("add_project_files")
                            val viewTask = permissionArray.getString("view_project_tasks")
                            val viewMilestone = permissionArray.getString("view_milestones")
                            // Matches the myproject tap, which opens the picker only for more than
                            // one project: with one project the arrow is hidden and the tap does
                            // nothing.
                            if (projectList.size > 1) {
                                view!!.findViewById<ImageView>(R.id.downarrow).visibility = View.VISIBLE
                            } else {
                                view!!.findViewById<ImageView>(R.id.downarrow).visibility = View.GONE
                            }
                            if (viewFile.equals("")) {
                                view!!.findViewById<RelativeLayout>(R.id.fileLay).visibility = View.GONE
                            } else {
                                view!!.findViewById<RelativeLayout>(R.id.fileLay).visibility = View.VISIBLE
                            }
                            if (viewTask.equals("")) {
                                taskLay.visibility = View.GONE
                            } else {
                                taskLay.visibility = View.VISIBLE
                            }

                            // The milestone section needs both a non-empty permission and at least
                            // one milestone; for example, a non-empty permission with zero
                            // milestones still ends hidden.
                            if (viewMilestone.equals("")) {
                                view!!.findViewById<LinearLayout>(R.id.milestoneLay).visibility = View.GONE
                            } else {
                                view!!.findViewById<LinearLayout>(R.id.milestoneLay).visibility = View.VISIBLE
                                if (milestonelist.size == 0) {
                                    view!!.findViewById<LinearLayout>(R.id.milestoneLay).visibility = View.GONE
                                } else {
                                    view!!.findViewById<LinearLayout>(R.id.milestoneLay).visibility = View.VISIBLE
                                }
                            }
                            // Persisted under PREF_KEY_ADDPROJECT so that code outside this
                            // fragment can read it.
                            AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_ADDPROJECT, addFile)
                            recyclerView.getAdapter()!!.notifyDataSetChanged()
                            // Runs last, after the lists and visibility are set; it writes the id
                            // from the response as the project number.
                            setData(project_name, selectProjectID, project_status, ticketNew, ticketOpen)
                        }
                    } catch (e: Exception) {
                        Log.e("onFailure", "->$$e")
                        listAdapter.notifyDataSetChanged()
                    }

                }

            }

            // Network or conversion failures are only logged; there is no retry, and the UI is
            // reset only while the view exists.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("onFailure", "->$t")
                if (view != null) {
                    progressLay.visibility = View.GONE
                    parentLay.visibility = View.VISIBLE
                    view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refreshlayout).isRefreshing = false
                }
            }
        })
    }

    /**
     * Fills the header text views, then colours the status text; it uses view!! and activity!!, so
     * it needs an attached fragment with a live view.
     */
    fun setData(projectName: String, project_No: String, projectStatus: String, ticketNew: String, ticketOpen: String) {
        project_name.text = projectName
        view!!.findViewById<TextView>(R.id.project_status).text = projectStatus
        view!!.findViewById<TextView>(R.id.project_no).text = project_No
        view!!.findViewById<TextView>(R.id.ticket_new).text = ticketNew
        view!!.findViewById<TextView>(R.id.ticket_open).text = ticketOpen
        // Colour the status text by its value
        if (projectStatus.equals("Open", ignoreCase = true)) {
            view!!.findViewById<TextView>(R.id.project_status).setTextColor(ContextCompat.getColor(activity!!.applicationContext, R.color.open_color))
        } else if (projectStatus.equals("Pending", ignoreCase = true)) {
            view!!.findViewById<TextView>(R.id.project_status).setTextColor(ContextCompat.getColor(activity!!.applicationContext, R.color.new_color))
        } else if (projectStatus.equals("Client review", ignoreCase = true)) {
            view!!.findViewById<TextView>(R.id.project_status).setTextColor(ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary))
        } else if (projectStatus.equals("sow", ignoreCase = true)) {
            view!!.findViewById<TextView>(R.id.project_status).setTextColor(ContextCompat.getColor(activity!!.applicationContext, R.color.close_color))
        } else if (projectStatus.equals("Completed", ignoreCase = true)) {
            // A status matching none of the five values keeps whatever colour the previous load
            // set; for example, after "Open" any other value still shows the open colour.
            view!!.findViewById<TextView>(R.id.project_status).setTextColor(ContextCompat.getColor(activity!!.applicationContext, R.color.done_color))
        }
    }

    /**
     * Casts the first child of MainActivity.bottomBar to the menu view and its child at index 3 to
     * an item view, then removes that item's last child; a different hierarchy throws
     * ClassCastException, and an item with no children makes the index -1.
     */
    fun remove() {
        val v = MainActivity.bottomBar.getChildAt(0)
        val bottomNavigationMenuView = v as BottomNavigationMenuView

        val v1 = bottomNavigationMenuView.getChildAt(3)
        val itemView = v1 as BottomNavigationItemView
        itemView.removeViewAt(itemView.childCount - 1)
    }

    /**
     * Needs an attached activity for the builder.
     */
    private fun setDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(R.layout.progress)
        dialog = builder.create()
    }

    /**
     * The id is stored before the connectivity check, so offline the choice is kept and the next
     * resume or refresh loads it; a null id makes the !! throw.
     */
    override fun onProjectSelect(pojo: CommonPojo) {
        selectProjectID = pojo.getId()!!
        if (NetworkReceiver.isConnected) {
            LoadHome()
            Utils.showSnack(activity!!.applicationContext, view!!, true)
        } else {
            Utils.showSnack(activity!!.applicationContext, view!!, false)
        }
    }


    override fun onClick(view: View?) {

        when (view!!.id) {

            R.id.detailLay -> if (mFragmentNavigation != null) {
                mFragmentNavigation!!.pushFragment(ProjectDetail.newInstance(selectProjectID))
            }

            R.id.tasklay -> if (mFragmentNavigation != null) {
                mFragmentNavigation!!.pushFragment(TaskList.newInstance(selectProjectID, ""))
            }

            // The listener is set on the class before showing, so onProjectSelect here receives
            // the pick.
            R.id.myproject -> if (projectList.size > 1) {
                CustomBottomSheetDialogFragment.setProjectSelectListen(this)
                val customBottomSheetDialogFragment = CustomBottomSheetDialogFragment()
                customBottomSheetDialogFragment.show(activity!!.supportFragmentManager, "Dialog")
            }

            // Without the permissions it only requests them and does not navigate; the user has to
            // tap again after granting.
            R.id.fileLay ->
                if (Utils.checkPermissionsArray((PermissionUtils.HOMEPAGE_PERMISSION), activity!!)) {
                    if (mFragmentNavigation != null) {
                        mFragmentNavigation!!.pushFragment(FileList.newInstance(selectProjectID))
                    }
                } else {
                    Utils.verifyPermissions(PermissionUtils.HOMEPAGE_PERMISSION, activity!!)
                }

            // Switches tabs by changing the selected item id; no fragment is pushed from here.
            R.id.ticket_lay -> MainActivity.bottomBar.selectedItemId = R.id.navigation_tickets

        }
    }

    /**
     * These fields are static, so they outlive fragment recreation and are shared by every
     * Dashboard instance.
     */
    companion object {

        var projectList: ArrayList<CommonPojo> = ArrayList()

        var selectProjectID = ""
        var announceNotify: Boolean = false
        var isBadge: Boolean = false
        var profileBadge: Boolean = false

        fun newInstance(): Dashboard {
            return Dashboard()
        }

    }

}
