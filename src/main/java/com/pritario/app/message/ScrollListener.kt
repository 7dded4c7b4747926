package com.pritario.app.message

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the list's LinearLayoutManager; the fragment argument is not stored.
 */
class ScrollListener constructor(recyclerViewLinearLayoutManager: NotificationList, internal var manager: LinearLayoutManager) : RecyclerView.OnScrollListener()
