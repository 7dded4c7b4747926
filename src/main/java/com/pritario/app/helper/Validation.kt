/*
 * Connects EditText fields to one ValidateListener: EditWatcher hooks a field's text and focus
 * events and tags them with the given type string, so one listener can handle many fields.
 */
package com.pritario.app.helper

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Forwards each watched field's edits, and its loss of focus, to the listener with the field's type tag.
 */
class Validation(context: Context, s: String) {

    private var listener: ValidateListener? = null

    interface ValidateListener {
        fun afterTextChanged(editText: EditText, editable: Editable, type: String)
        fun onFocusChanged(editText: EditText, type: String)
    }

    fun setListener(listener: ValidateListener) {
        this.listener = listener
    }

    fun EditWatcher(editText: EditText, type: String) {
        // Each call adds another watcher, so watching the same field twice reports every edit
        // twice; the listener is read only when an event fires, so it can be set after
        // EditWatcher.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                listener?.afterTextChanged(editText, s, type)
            }
        })
        // This replaces any earlier focus listener on the field, and only a loss of focus is
        // reported.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) listener?.onFocusChanged(editText, type)
        }
    }
}
