/*
 * Wraps an EditText created in code inside a FrameLayout. The hint and inputType written on the
 * InputField tag are copied to that EditText, and text, setText and showError all act on it.
 */
package io.openim.android.ouicore.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout

/** A form field: an EditText that takes the layout's android:hint and android:inputType. */
class InputField(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val editText = EditText(context)
    val text: String?
        get() = editText.text?.toString()

    init {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.hint, android.R.attr.inputType))
        editText.hint = a.getText(0)
        // Without an inputType in the layout, the EditText keeps its default.
        editText.inputType = a.getInt(1, editText.inputType)
        a.recycle()
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setText(text: String) = editText.setText(text)

    fun showError(message: String) {
        editText.error = message
        editText.requestFocus()
    }
}
