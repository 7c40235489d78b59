/*
 * A URL entry field inflated from a layout holding an edit text, a clear button and a paste
 * button. The constructor sends both button clicks to onClick and attaches this view as the
 * field's text watcher. afterTextChanged shows the clear button only while there is text and
 * forwards the text to textChangeListener. Paste clicks go to pasteClickListener. Every child
 * lookup goes through findCachedViewById.
 */
package com.video.downloader.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.all.social.video.downloader.R

class URLInputView : ConstraintLayout, View.OnClickListener, TextWatcher {

    /**
     * Created on the first lookup; maps view ids to the children found for them.
     */
    var childrenCache: HashMap<Int, View>? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.url_input_view, this)
        findCachedViewById(R.id.btnClearInput)?.setOnClickListener(this)
        (findCachedViewById(R.id.etInputUrl) as EditText?)?.addTextChangedListener(this)
        findCachedViewById(R.id.btnPaste)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                // Clearing the field fires afterTextChanged, which hides the clear button and
                // passes an empty string to the listener.
                R.id.btnClearInput -> (findCachedViewById(R.id.etInputUrl) as EditText?)?.setText("")
                R.id.btnPaste -> pasteClickListener?.invoke()
            }
        }

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        s?.let {
            if (s.isNotEmpty()) {
                findCachedViewById(R.id.btnClearInput)?.visibility = View.VISIBLE
            } else {
                findCachedViewById(R.id.btnClearInput)?.visibility = View.GONE
            }
            textChangeListener?.invoke(s.toString())
        }
    }

    fun setOnTextChangeListener(listener: ((editText: String) -> Unit)?) {
        this.textChangeListener = listener
    }

    fun setOnPasteClickListener(listener: (() -> Unit)?) {
        this.pasteClickListener = listener
    }

    var textChangeListener: ((editText: String) -> Unit)? = null
    var pasteClickListener: (() -> Unit)? = null
    val text: String get() = (findCachedViewById(R.id.etInputUrl) as EditText).text.toString()

    // Looks up a child view by id, remembering the result for later calls
    fun findCachedViewById(id: Int): View? {
        if (childrenCache == null) {
            childrenCache = HashMap()
        }
        // A lookup that found nothing is stored as null, so findViewById runs again the next time
        // that id is asked for.
        var view = childrenCache!![id]
        if (view == null) {
            val found = findViewById<View>(id)
            childrenCache!![id] = found
            view = found
        }
        return view
    }

    fun setText(text: String) {
        val item = findCachedViewById(R.id.etInputUrl) as EditText
        item.setText(text)
        // Setting the text also fires afterTextChanged and the text listener; the cursor is then
        // moved to the end of the new text.
        item.setSelection(item.text.length);
    }

    fun setTextColor(color: Int) {
        (findCachedViewById(R.id.etInputUrl) as EditText).setTextColor(color)
    }
}
