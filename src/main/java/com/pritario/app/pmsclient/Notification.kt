/*
 * A fragment that shows a single button labelled with its class name and mInt. Each tap pushes a
 * new Notification through mFragmentNavigation. newInstance puts the instance number into the
 * arguments bundle.
 */
package com.pritario.app.pmsclient

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

class Notification : BaseFragment() {

    lateinit var btn: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_main, container, false)
        rootView?.apply {
            // onViewCreated reads btn and runs after this method returns, so btn must be assigned
            // here.
            btn = findViewById(R.id.button)
        }
        return rootView
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("api", "Notification")
        // Each tap pushes the next instance, so a fragment showing 2 pushes one created with 3.
        btn.setOnClickListener { mFragmentNavigation.pushFragment(newInstance(mInt + 1)) }
        btn.text = this::class.java.simpleName + " " + mInt
    }

    companion object {
        fun newInstance(instance: Int): Notification {
            val args = Bundle().apply {
                putInt("com.pritario.app.pmsclient.argsInstance", instance)
            }
            return Notification().apply {
                arguments = args
            }
        }
    }
}
