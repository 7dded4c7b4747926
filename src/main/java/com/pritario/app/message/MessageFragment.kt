/*
 * Shows the messaging hub screen. onCreateView inflates the layout, then onViewCreated wires the
 * inbox row, the sent row and the floating button to onClick, and registers the fragment with
 * Utils as its message click listener. Each tap pushes InboxList, SentItemList or ComposeMessage
 * through mFragmentNavigation. MessageClick pushes MessageDetail built from the given id, mode and
 * notifyId.
 */
package com.pritario.app.message

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pritario.app.helper.Utils
import com.pritario.app.pmsclient.CommonPojo
import com.pritario.app.pmsclient.R
import com.pritario.app.ticket.TicketFileAdapter

import java.util.ArrayList

import org.json.JSONArray

class MessageFragment : com.pritario.app.pmsclient.BaseFragment(), View.OnClickListener, com.pritario.app.helper.Utils.MessageClickListener {

    override fun MessageClick(id: String, mode: String, notifyId: String) {
        mFragmentNavigation!!.pushFragment(MessageDetail.newInstance(id, mode, notifyId))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.message_fragment, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // this.view is set only once onCreateView has returned, which is why these lookups happen
        // here rather than during inflation.
        this.view!!.findViewById<RelativeLayout>(R.id.inboxLay).setOnClickListener(this)
        this.view!!.findViewById<RelativeLayout>(R.id.sendLay).setOnClickListener(this)
        this.view!!.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)
        // Registering with the shared Utils instance is what lets MessageClick calls reach this
        // fragment.
        Utils.instance.setMessageListener(this)

    }

    /**
     * These fields belong to the class, so every MessageFragment instance shares them and they
     * outlive any single fragment.
     */
    companion object {
        private var dialog: AlertDialog? = null
        var globalContext: Context? = null
        internal var listAdapter: TicketFileAdapter? = null
        private val FILE_SELECT_CODE = 0
        var fileArray = JSONArray()
        internal var fileList: ArrayList<CommonPojo> = ArrayList()
        internal var project_id: String = ""
        fun newInstance(): MessageFragment {
            return MessageFragment()
        }
    }

    override fun onClick(v: View?) {
        // Each branch checks mFragmentNavigation first, so a tap before navigation is attached
        // does nothing, and clicks from any other view id are ignored.
        when (v!!.id) {
            R.id.inboxLay -> {
                if (mFragmentNavigation != null)
                    mFragmentNavigation!!.pushFragment(InboxList.newInstance())

            }
            R.id.sendLay -> {
                if (mFragmentNavigation != null)
                    mFragmentNavigation!!.pushFragment(SentItemList.newInstance())
            }
            R.id.fab -> {
                if (mFragmentNavigation != null)
                    mFragmentNavigation!!.pushFragment(ComposeMessage.newInstance())
            }

        }
    }

}
