/*
 * Base fragment that reads an integer from its arguments when created and, once attached to a host
 * implementing FragmentNavigation, keeps that host so subclasses can push fragments.
 */
package com.pritario.app.pmsclient

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    /**
     * Set only when the host implements FragmentNavigation; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFragmentNavigation: FragmentNavigation

    internal var mInt: Int = 0

    interface FragmentNavigation {
        fun pushFragment(fragment: Fragment)
    }

    companion object {
        const val ARGS_INSTANCE = "com.pritario.app.pmsclient.argsInstance" // PackageName + ArgsInstance
        const val NOTIFICATION_ID = "notification_id"
        const val PROJECT_ID = "project_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args: Bundle? = arguments
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, matching the field's default.
            mInt = args.getInt(ARGS_INSTANCE)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentNavigation) {
            mFragmentNavigation = context
        }
    }
}
