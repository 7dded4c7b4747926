/*
 * Bottom sheet with three toggle rows that switch the New, Open and Close status filters on and
 * off. The checked state lives in the shared TicketFragment.ticket_filterList at indexes 0, 1 and
 * 2, while isNew, isOpen and isClose mirror it for the open sheet. setData copies the shared state
 * in when the view is created. Each tap flips both copies, swaps the row icon and calls the
 * listener held in the companion object. Because that listener is static, the last one registered
 * receives taps from any instance.
 */
package com.pritario.app.ticket

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pritario.app.pmsclient.R

class TicketFilterPopup : BottomSheetDialogFragment(), View.OnClickListener {
    /**
     * Local mirrors of filter entries 0, 1 and 2. They start false and are raised only by setData
     * or by a tap.
     */
    var isNew = false
    var isOpen = false
    var isClose = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ticket_filter_popup, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RelativeLayout>(R.id.new_lay).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.open_lay).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.close_lay).setOnClickListener(this)
        // This runs once the view exists and its rows are wired, since setData looks up the icons
        // through requireView.
        setData()
    }

    override fun dismiss() {
        super.dismiss()
    }


    override fun onClick(v: View?) {
        // A tap toggles the matching entry. For example, tapping new_lay while entry 0 is
        // unchecked sets it and isNew to true and shows the select icon, and a second tap reverses
        // both.
        when (v!!.id) {
            R.id.new_lay -> {
                if (!isNew) {
                    isNew = true
                    TicketFragment.ticket_filterList[0].isChecked = true
                    requireView().findViewById<ImageView>(R.id.new_img).setBackgroundResource(R.drawable.select)
                } else {
                    isNew = false
                    TicketFragment.ticket_filterList[0].isChecked = false
                    requireView().findViewById<ImageView>(R.id.new_img).setBackgroundResource(R.drawable.unselect)
                }
                // statusClickListen must be set through setStatusSelectListen before any tap,
                // because it is unwrapped with !!.
                statusClickListen!!.onStatusSelect()

            }
            R.id.open_lay -> {
                if (!isOpen) {
                    isOpen = true
                    TicketFragment.ticket_filterList[1].isChecked = true
                    requireView().findViewById<ImageView>(R.id.openimg).setBackgroundResource(R.drawable.select)
                } else {
                    isOpen = false
                    TicketFragment.ticket_filterList[1].isChecked = false
                    requireView().findViewById<ImageView>(R.id.openimg).setBackgroundResource(R.drawable.unselect)
                }
                statusClickListen!!.onStatusSelect()


            }
            R.id.close_lay -> {
                if (!isClose) {
                    isClose = true
                    TicketFragment.ticket_filterList[2].isChecked = true
                    requireView().findViewById<ImageView>(R.id.close_img).setBackgroundResource(R.drawable.select)
                } else {
                    isClose = false
                    TicketFragment.ticket_filterList[2].isChecked = false
                    requireView().findViewById<ImageView>(R.id.close_img).setBackgroundResource(R.drawable.unselect)
                }
                statusClickListen!!.onStatusSelect()

            }
        }
    }

    /**
     * Only raises flags and icons for entries that are already checked, so unchecked rows keep the
     * icon the layout defines. ticket_filterList must hold at least three entries.
     */
    fun setData() {
        if (TicketFragment.ticket_filterList[0].isChecked) {
            requireView().findViewById<ImageView>(R.id.new_img).setBackgroundResource(R.drawable.select)
            isNew = true
        }
        if (TicketFragment.ticket_filterList[1].isChecked) {
            requireView().findViewById<ImageView>(R.id.openimg).setBackgroundResource(R.drawable.select)
            isOpen = true
        }
        if (TicketFragment.ticket_filterList[2].isChecked) {
            requireView().findViewById<ImageView>(R.id.close_img).setBackgroundResource(R.drawable.select)
            isClose = true
        }
    }

    interface TicketStatusListener {
        fun onStatusSelect()
    }

    companion object{
        /**
         * Shared by every instance of the sheet and kept after it is dismissed, until
         * setStatusSelectListen replaces it.
         */
        internal var statusClickListen: TicketStatusListener? = null

        fun setStatusSelectListen(clickListen: TicketStatusListener) {
            statusClickListen = clickListen
        }
    }
}
