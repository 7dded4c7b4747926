package com.pritario.app.pmsclient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CustomBottomSheetDialogFragment : BottomSheetDialogFragment(), ProjectListAdapter.clickListen {
    internal lateinit var recyclerView: RecyclerView

    internal lateinit var listAdapter: ProjectListAdapter

    companion object {
        /**
         * Held in the companion object, so it is shared by every instance and outlives each sheet.
         * It must be set before a project is clicked.
         */
        internal var projectClkListen: ProjectSelectListen? = null

        /**
         * Setter method for ProjectSelectListen
         *
         * @param clickListen: listener notified when a project is selected
         */
        fun setProjectSelectListen(clickListen: ProjectSelectListen) {
            projectClkListen = clickListen
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating Bottom sheet layout
        val view: View? = inflater.inflate(R.layout.bottom_sheet, container, false)
        if (view != null) {
            /*Assigning recycler view for displaying project list*/
            recyclerView = view.findViewById(R.id.project_list)
            /* Checking and updating checked status based on selected project item*/
            for (i in 0 until Dashboard.projectList!!.size) {
                // The comparison ignores case, so "ab" matches "AB".
                if (Dashboard.selectProjectID.equals(Dashboard.projectList!![i].id, ignoreCase = true)) {
                    Dashboard.projectList!![i].isChecked = true
                } else {
                    Dashboard.projectList!![i].isChecked = false
                }
            }
            /*Assigning recycler view configuration*/
            recyclerView.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            // Throws when the fragment has no activity.
            listAdapter = activity?.applicationContext?.let { ProjectListAdapter(it, Dashboard.projectList) }!!
            recyclerView.adapter = listAdapter

            /*set on item click listener*/
            listAdapter.setListen(this)
        }
        return view
    }

    override fun dismiss() {
        super.dismiss()
    }

    /**
     * Called from Project List Adapter while some project item is clicked.
     *
     * @param pojo : send the selected project from the `ProjectListAdapter`.
     */
    override fun onClickevent(pojo: CommonPojo) {
        // The listener is notified before dismissing. This throws NullPointerException if
        // setProjectSelectListen was never called.
        projectClkListen!!.onProjectSelect(pojo)
        dismiss()
    }

    /**
     * `ProjectSelectListen` and its method declaration.
     */
    interface ProjectSelectListen {
        fun onProjectSelect(pojo: CommonPojo)
    }
}
