/*
 * The setters only store values in fields, and onCreateView copies them into the inflated layout,
 * so every setter must run before showDialog. A button is bound only when its listener exists.
 * Each listener's onclick is wrapped in a lambda for the shared button helper, which hides the
 * view when there is none. showDialog needs the fragment given to the constructor; with null the
 * !! throws.
 */
package com.velnetec.buwanshouji.mvvm.view.custom.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.velnetec.buwanshouji.DismissClickListener
import com.velnetec.buwanshouji.NegativeClickListener
import com.velnetec.buwanshouji.PositiveClickListener
import com.velnetec.buwanshouji.R

/**
 * A title, a message and up to three buttons; a button shows only when its listener is set, and
 * each one calls its listener, then closes the dialog. Shown on [fragment]'s child fragments.
 */
class MessageDialog(private val fragment: Fragment? = null) : DialogFragment() {
    private var title = ""
    private var message = ""
    private var messageGravity = Gravity.CENTER
    private var positiveText = ""
    private var negativeText = ""
    private var positive: PositiveClickListener? = null
    private var negative: NegativeClickListener? = null
    private var dismissListener: DismissClickListener? = null

    fun setDialogCancelable(cancelable: Boolean) {
        // With false, back presses and outside taps do not close the dialog, leaving only its
        // buttons.
        isCancelable = cancelable
    }

    fun setTitleText(text: String) {
        title = text
    }

    fun setMessageText(text: String) {
        message = text
    }

    fun setMessageGravity(gravity: Int) {
        messageGravity = gravity
    }

    fun setPositiveButton(text: String, listener: PositiveClickListener) {
        positiveText = text
        positive = listener
    }

    fun setNegativeButton(text: String, listener: NegativeClickListener) {
        negativeText = text
        negative = listener
    }

    fun setDismissClickListener(listener: DismissClickListener) {
        dismissListener = listener
    }

    fun showDialog() {
        // Shown on the given fragment's child manager, which is where checkOpenAction looks up TAG
        // to find an open prompt.
        show(fragment!!.childFragmentManager, TAG)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_message, container, false)
        view.findViewById<TextView>(R.id.tv_message_title).text = title
        view.findViewById<TextView>(R.id.tv_message_content).apply {
            text = message
            // This gravity sets how the text is aligned inside the message view.
            gravity = messageGravity
        }
        button(view, R.id.btn_message_positive, positiveText, positive?.let { { it.onclick() } })
        button(view, R.id.btn_message_negative, negativeText, negative?.let { { it.onclick() } })
        // The dismiss button gets null text, so it keeps the label from the layout.
        button(view, R.id.btn_message_dismiss, null, dismissListener?.let { { it.onclick() } })
        return view
    }

    /**
     * A null action hides the button. A null text keeps the layout's label. A click runs the
     * action before dismiss.
     */
    private fun button(view: View, id: Int, text: String?, action: (() -> Unit)?) {
        val button = view.findViewById<TextView>(id)
        if (action == null) {
            button.visibility = View.GONE
            return
        }
        if (text != null) button.text = text
        button.setOnClickListener {
            action()
            dismiss()
        }
    }

    companion object {
        /**
         * Every MessageDialog uses this one tag, so checkOpenAction treats any of them on that
         * manager as an open prompt.
         */
        const val TAG = "MessageDialog"
    }
}
