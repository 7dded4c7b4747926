/*
 * Bottom sheet that lists ComposeMessage.contactList through UsersAdapter. Picking a row closes
 * the sheet and hands the chosen CommonPojo to the listener kept in the companion object. That
 * listener is static, so setStatusSelectListen must be called before a row is tapped, and it stays
 * set for later instances. Cancel and ok only close the sheet.
 */
package com.pritario.app.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R

class UsersPopup : BottomSheetDialogFragment(), View.OnClickListener, UsersAdapter.clickListen {


    internal lateinit var recyclerView: RecyclerView
    internal lateinit var listAdapter: UsersAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ticket_status_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = linearLayoutManager
        // The adapter gets the shared contactList itself, so a selection made here leaves
        // isChecked flags on that list.
        listAdapter = UsersAdapter(activity!!.applicationContext, ComposeMessage.contactList)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        // This must run before any row can be tapped, so that the adapter's lateinit listen is
        // set.
        listAdapter.setListen(this)
        requireView().findViewById<View>(R.id.cancel).setOnClickListener(this)
        requireView().findViewById<View>(R.id.ok).setOnClickListener(this)
        setData()
    }

    fun setData() {

    }

    override fun dismiss() {
        super.dismiss()
    }

    /**
     * The sheet closes first and then the pick is forwarded. clickListener!! throws if no listener
     * has been set.
     */
    override fun onClickevent(pojo: CommonPojo) {
        dismiss()
        clickListener!!.onSelectUser(pojo)
    }

    interface UserChooseListener {
        fun onSelectUser(pojo: CommonPojo)
    }

    override fun onClick(v: View?) {
        // Neither button forwards a selection; only a row tap reaches UserChooseListener.
        when (v!!.id) {
            R.id.cancel -> dismiss()
            R.id.ok -> dismiss()
        }
    }

    companion object {
        /**
         * This is shared by every UsersPopup instance and keeps the last listener that was set.
         */
        internal var clickListener: UserChooseListener? = null

        fun setStatusSelectListen(listener: UserChooseListener) {
            clickListener = listener
        }
    }
}
