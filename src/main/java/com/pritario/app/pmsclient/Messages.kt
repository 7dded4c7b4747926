/*
 * A fragment that shows one button labelled with its class name and instance number. Tapping the
 * button pushes a new Messages fragment numbered one higher through mFragmentNavigation.
 * newInstance stores that number in the arguments bundle.
 */
package com.pritario.app.pmsclient

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

class Messages : BaseFragment() {
    lateinit var btn: Button
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_main, container, false)
        if (v != null) {
            // btn is lateinit and onViewCreated uses it, so it must be assigned here before the
            // view is returned.
            btn = v.findViewById(R.id.button)
        }
        return v
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("api", "Messages")
        btn.setOnClickListener {
            mFragmentNavigation.pushFragment(newInstance(mInt + 1))
        }
        // With mInt equal to 2, the label reads "Messages 2" and a tap pushes an instance built
        // with 3.
        btn.text = javaClass.getSimpleName() + " " + mInt
    }

    companion object {
        fun newInstance(instance: Int): Messages {
            val messages = Messages()
            val args = Bundle()
            args.putInt("com.pritario.app.pmsclient.argsInstance", instance)
            messages.setArguments(args)
            return messages
        }
    }
}
