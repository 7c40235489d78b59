/*
 * Keeps a confirm button in step with a name field as it is edited.
 */
package app.dialog

import android.text.Editable
import android.text.TextWatcher
import android.view.View

/**
 * Enables the confirm view only while the name field holds text.
 */
class NameTextWatcher(private val confirmView: View?) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Only empty or null text disables it; a single space still counts as text.
        confirmView?.isEnabled = !s.isNullOrEmpty()
    }
}
