/*
 * Shows a bottom sheet that lists TaskList.filterList through a FilterListAdapter and reports a
 * tapped row to one listener shared by all sheets. onCreateView inflates the layout and finds the
 * list. onViewCreated then attaches the layout manager and adapter and registers this sheet as the
 * adapter's click listener. A tap arrives in onClickevent, which calls the shared
 * StatusSelectListen with an empty status string, so setSelectListen has to run before the first
 * tap.
 */
package com.pritario.app.pmsclient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class TaskFilter : BottomSheetDialogFragment(), FilterListAdapter.clickListen, View.OnClickListener {
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var listAdapter: FilterListAdapter
    var todoCheck: Boolean = false
    var inprocessCheck: Boolean = false
    var doneCheck: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.task_filter, container, false)
        view?.run {

            recyclerView = findViewById(R.id.project_list)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // activity!! throws if the sheet is not attached to an activity; the adapter gets the
        // application context and the shared TaskList.filterList.
        listAdapter = FilterListAdapter(activity!!.applicationContext, TaskList.filterList)
        recyclerView.adapter = listAdapter
        listAdapter.setListen(this)
    }

    override fun onClick(view: View?) {

        when (view!!.getId()) {


        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        statusListen = null
    }

    override fun onClickevent(pojo: CommonPojo) {
        // Throws if no listener was ever set, or if onDestroy has already cleared it.
        statusListen!!.onStatusSelect("")
    }

    interface StatusSelectListen {
        fun onStatusSelect(status: String)
    }

    companion object {
        /**
         * Shared by every TaskFilter instance. The last setSelectListen call wins; a closed sheet
         * clears it, so it keeps no closed screen.
         */
        internal var statusListen: StatusSelectListen? = null

        fun setSelectListen(statusListen: StatusSelectListen) {
            TaskFilter.statusListen = statusListen
        }
    }
}
