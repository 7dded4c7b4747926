/*
 * Shows a bottom sheet for picking a ticket's project from the shared Dashboard.projectList. On
 * open it marks as checked only the entry whose id matches CreateTicket.project_id, ignoring case.
 * It then shows that list through a ProjectListAdapter, with this sheet as the click listener. A
 * tap passes the chosen pojo to the shared projectClkListen and closes the sheet, so
 * setProjectSelectListen must run first.
 */
package com.pritario.app.pmsclient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pritario.app.ticket.CreateTicket

class TicketProjectPopup : BottomSheetDialogFragment(), ProjectListAdapter.clickListen {
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var listAdapter: ProjectListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet, container, false)
        view?.run {
            recyclerView = findViewById(R.id.project_list)
            // Check only the project already chosen for the ticket
            for (i in 0..Dashboard.projectList.size - 1) {
                if (CreateTicket.project_id.equals(Dashboard.projectList.get(i).id, true)) {
                    Dashboard.projectList.get(i).setChecked(true)
                } else {
                    Dashboard.projectList.get(i).setChecked(false)
                }
            }

            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            listAdapter = ProjectListAdapter(activity!!.applicationContext, Dashboard.projectList)
            recyclerView.adapter = listAdapter
            listAdapter.setListen(this@TicketProjectPopup)
        }
        return view
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun onClickevent(pojo: CommonPojo) {

        // Throws if no listener is set; the listener runs before the sheet closes.
        projectClkListen!!.onProjectSelect(pojo)
        dismiss()
    }

    interface TicketProjectSelectListen {
        fun onProjectSelect(pojo: CommonPojo)
    }

    companion object {
        /**
         * Nothing in this class clears it, so it keeps the last listener after the sheet closes.
         */
        internal var projectClkListen: TicketProjectSelectListen? = null

        fun setProjectSelectListen(clickListen: TicketProjectSelectListen) {
            TicketProjectPopup.projectClkListen = clickListen
        }
    }
}
