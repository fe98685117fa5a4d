package com.norrilia.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps a card expiry field in the form "MM/YY": only digits are kept, at most four, and a "/" is
 * put at index 2 as soon as a third digit is typed. For example, typing 0827 shows "08/27".
 */
class MonthYearTextWatcher(private val editText: EditText) : TextWatcher {
    /**
     * True while this watcher rewrites the text itself, so that change is not formatted again.
     */
    private var isFormatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // setText below calls this method again. The flag stops that nested call from formatting a
        // second time.
        if (isFormatting || s == null) return
        // Anything past the fourth digit is dropped, so typing 123456 keeps "12/34".
        val digits = s.filter { it.isDigit() }.take(4).toString()
        val formatted = if (digits.length > 2) digits.substring(0, 2) + "/" + digits.substring(2) else digits
        // Rewrites only when the text differs, so the cursor is not moved on edits that are
        // already in the right form.
        if (formatted != s.toString()) {
            isFormatting = true
            editText.setText(formatted)
            // The cursor always goes to the end, even after an edit in the middle.
            editText.setSelection(formatted.length)
            isFormatting = false
        }
    }
}
