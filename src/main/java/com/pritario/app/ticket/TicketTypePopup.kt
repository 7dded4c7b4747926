/*
 * Bottom sheet that lists the ticket types from TicketFragment.ticket_typeList in a vertical
 * RecyclerView and reports the one picked. A tap in TypeListAdapter reaches onClickevent, which
 * closes the sheet and forwards the chosen CommonPojo to the listener stored in the companion
 * object.
 */
package com.pritario.app.ticket

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R

class TicketTypePopup : BottomSheetDialogFragment(), View.OnClickListener, TypeListAdapter.clickListen {
    internal lateinit var listAdapter: TypeListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ticket_type, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter is built on the application context and is registered with this fragment as
        // its click target right after it is attached.
        listAdapter = TypeListAdapter(requireActivity().applicationContext, TicketFragment.ticket_typeList)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        listAdapter.setListen(this)

    }

    override fun dismiss() {
        super.dismiss()
    }


    override fun onClickevent(pojo: CommonPojo) {
        dismiss()
        // typeListener must be registered through setStatusSelectListen before a type is picked,
        // because it is unwrapped with !!. The sheet is already dismissed when the listener runs.
        typeListener!!.onTypeSelect(pojo)
    }


    override fun onClick(v: View?) {
        when (v!!.id) {

        }
    }

    interface TypeListener {
        fun onTypeSelect(pojo: CommonPojo)
    }

    companion object {
        internal var typeListener: TypeListener? = null

        fun setStatusSelectListen(typeListener: TypeListener) {
            this.typeListener = typeListener
        }
    }
}
