/*
 * Triggers paging for NotificationList: on a downward scroll that comes within visibleThreshold
 * rows of the end while no load is pending, it appends a footer row and requests the next page.
 */
package com.pritario.app.message

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritario.app.helper.NetworkReceiver
import com.pritario.app.helper.Utils
import com.pritario.app.pmsclient.CommonPojo

/**
 * Loads the fragment's next page, behind a footer row, when a downward scroll nears the list's end.
 */
class ScrollListener constructor(internal val recyclerViewLinearLayoutManager: NotificationList, internal var manager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        with(recyclerViewLinearLayoutManager) {
            totalItemCount = manager.itemCount
            lastVisibleItem = manager.findLastVisibleItemPosition()
            // Example: 15 items, last visible position 10 gives 15 <= 10 + 5, so a scroll with dy
            // > 0 triggers; upward scrolls never do.
            if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold && dy > 0) {
                if (NetworkReceiver.isConnected) {
                    list.add(CommonPojo("", true))
                    listAdapter.notifyItemInserted(list.size - 1)
                    // The footer was just added, so size - 1 is the number of real rows, which
                    // becomes the next offset.
                    offset = list.size - 1
                    LoadNotification(offset)
                    // Set after the asynchronous enqueue, so it is already true when the response
                    // checks it and removes the footer.
                    loading = true
                } else {
                    Utils.showSnack(requireActivity().applicationContext, requireView(), false)
                }
            }
        }
    }
}
