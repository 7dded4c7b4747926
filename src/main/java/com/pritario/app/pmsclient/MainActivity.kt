/*
 * Keeps, for each tab, a list whose last fragment is the one on screen; switchTab, pushFragment
 * and onBackPressed each change the fragment manager and that list together so the two stay in
 * step. A tab's position in tabIds selects its stack, so that order must match the order of the
 * roots. Screens named in the launching intent are pushed onto the first tab.
 */
package com.pritario.app.pmsclient

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pritario.app.helper.Utils
import com.pritario.app.message.MessageDetail
import com.pritario.app.message.MessageFragment
import com.pritario.app.message.NotificationList
import com.pritario.app.ticket.TicketDetail
import com.pritario.app.ticket.TicketFragment

/**
 * Hosts the five bottom tabs, each with its own stack of fragments. Tab roots are created at start
 * and only hidden on a tab switch; a push detaches the tab's top, back removes it again.
 */
class MainActivity : AppCompatActivity(), BaseFragment.FragmentNavigation {

    private val tabIds = intArrayOf(R.id.navigation_home, R.id.navigation_messages, R.id.navigation_tickets,
            R.id.navigation_notifications, R.id.navigation_profile)
    private val stacks = List(tabIds.size) { ArrayList<Fragment>() }
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is discarded so the fragment manager does not restore old fragments
        // alongside the freshly added roots; the stacks are rebuilt from scratch on every create.
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        bottomBar = findViewById(R.id.bottom_navigation)
        Dashboard.profileBadge = false
        val roots = listOf(Dashboard.newInstance(), MessageFragment.newInstance(), TicketFragment.newInstance(),
                NotificationList.newInstance(), Profile.newInstance(4))
        val transaction = supportFragmentManager.beginTransaction()
        roots.forEachIndexed { index, root ->
            stacks[index].add(root)
            transaction.add(R.id.container, root)
            // Hidden roots are capped at STARTED, so only the visible tab's fragment reaches
            // RESUMED.
            if (index != currentTab) transaction.hide(root).setMaxLifecycle(root, Lifecycle.State.STARTED)
        }
        transaction.commit()
        bottomBar.setOnNavigationItemSelectedListener { item ->
            switchTab(tabIds.indexOf(item.itemId))
            true
        }
        // A launch that carries both id and type pushes that item onto the home tab; an unknown
        // type pushes nothing.
        val id = intent.getStringExtra("id")
        if (id != null) {
            when (intent.getStringExtra("type")) {
                "ticket" -> pushFragment(TicketDetail.newInstance(id, ""))
                "message" -> pushFragment(MessageDetail.newInstance(id, "inbox", ""))
                "task" -> pushFragment(TaskList.newInstance(id, ""))
            }
        }
    }

    private fun switchTab(index: Int) {
        if (index == currentTab) return
        Utils.instance.keyboardUpdate()
        // Only the stack tops move: the target tab's top is shown and resumed, and the current top
        // is hidden and capped, so deeper screens keep their place within each tab.
        val shown = stacks[index].last()
        val hidden = stacks[currentTab].last()
        supportFragmentManager.beginTransaction()
                .hide(hidden).setMaxLifecycle(hidden, Lifecycle.State.STARTED)
                .show(shown).setMaxLifecycle(shown, Lifecycle.State.RESUMED)
                .commit()
        currentTab = index
    }

    override fun pushFragment(fragment: Fragment) {
        val stack = stacks[currentTab]
        // Detach keeps the old top in the manager and in its stack but drops its view; a later
        // back reattaches it, which rebuilds the view.
        supportFragmentManager.beginTransaction().detach(stack.last()).add(R.id.container, fragment).commit()
        stack.add(fragment)
    }

    override fun onBackPressed() {
        val stack = stacks[currentTab]
        // The top is removed from both the list and the manager, and the one beneath is
        // reattached; at a tab's root, back falls through to the default handling.
        if (stack.size > 1) {
            supportFragmentManager.beginTransaction().remove(stack.removeAt(stack.size - 1)).attach(stack.last()).commit()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was cancelled, so it counts as not granted.
        if (requestCode == Utils.VERIFY_PERMISSIONS_REQUEST && grantResults.isNotEmpty()
                && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            Utils.instance.permissionUpdate()
        }
    }

    companion object {
        /**
         * Static handle to the bar, reassigned on each onCreate, so code without a reference to
         * the activity can still select tabs.
         */
        lateinit var bottomBar: BottomNavigationView
    }
}
