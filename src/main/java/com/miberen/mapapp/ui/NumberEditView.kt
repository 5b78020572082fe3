/*
 * A horizontal compound view that edits an integer kept within minVal..maxVal, with a text field
 * between decrease and increase buttons. The bounds and starting value can come from XML
 * attributes, which init reads before the layout is inflated. The value setter is the single point
 * that syncs the text, the button states and the listener, and typed text, button clicks and bound
 * changes all route through it. A text change feeds back into value, and value writes back into
 * the text; the equality check in the setter stops that loop.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.miberen.mapapp.util.AppLog

/**
 * A number edit class with +- buttons.
 */
class NumberEditView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(ctx, attrs, defStyleAttr) {

    /**
     * True only while XML attributes are read; the setters then just store the field with no range
     * checks, because editText and the buttons are not yet assigned.
     */
    private var initializing = false

    var hintText: String? = null

    private val textInputLayout: TextInputLayout
    private val editText: TextInputEditText
    private val decreaseButton: ImageButton
    private val increaseButton: ImageButton

    /**
     * The value for the minimum allowed value. If a minimum value higher than the current maximum is set the call will be ignored.
     */
    var minVal = 0
        set(value) {
            if (initializing) {
                field = value
            } else if (value <= maxVal) {
                field = value
                // Raising the minimum above the current value pulls the value up, e.g. value 50
                // with minVal set to 60 becomes 60 and notifies the listener; field is stored
                // first so the new value passes the range check.
                if (this.value < value) {
                    this.value = value
                }
                updateHint()
            }
        }

    /**
     * The value for the maximum allowed value. If a maximum value lower than the current minimum is set the call will be ignored.
     */
    var maxVal = 100
        set(value) {
            if (initializing) {
                field = value
            } else if (value >= minVal) {
                field = value
                if (this.value > value) {
                    this.value = value
                }
                updateHint()
            }
        }

    /**
     * The current value as an integer. Setting a value that is lower than the current minimum or higher than the current maximum will be ignored.
     */
    var value: Int = 50
        set(value) {
            if (initializing) {
                field = value
            } else if (value <= maxVal && value >= minVal) {
                // Skips equal values, which ends the round trip where setText fires
                // afterTextChanged and that assigns the same number back.
                if (field != value) {
                    field = value
                    editText.setText(field.toString())
                    updateButtons()
                    valueChangedListener?.onValueChanged(value)
                }
            }
        }

    var valueChangedListener: OnValueChangedListener? = null

    init {
        // Without attrs the defaults 0, 100 and 50 stay.
        if (attrs != null) {
            initializing = true
            val arr = context.obtainStyledAttributes(attrs, R.styleable.NumberEditView)
            if (arr.hasValue(R.styleable.NumberEditView_minVal)) {
                minVal = arr.getInt(R.styleable.NumberEditView_minVal, minVal)
            }
            if (arr.hasValue(R.styleable.NumberEditView_maxVal)) {
                maxVal = arr.getInt(R.styleable.NumberEditView_maxVal, maxVal)
            }
            if (arr.hasValue(R.styleable.NumberEditView_value)) {
                value = arr.getInt(R.styleable.NumberEditView_value, value)
            }
            if (arr.hasValue(R.styleable.NumberEditView_hintText)) {
                hintText = arr.getString(R.styleable.NumberEditView_hintText)
            }
            arr.recycle()
            initializing = false
        }

        orientation = HORIZONTAL
        View.inflate(context, R.layout.number_edit_view, this)

        textInputLayout = findViewById(R.id.textInputLayout)
        editText = findViewById(R.id.etNumber)
        decreaseButton = findViewById(R.id.btDecrease)
        increaseButton = findViewById(R.id.btIncrease)

        decreaseButton.setOnClickListener { v -> decrement(v) }
        increaseButton.setOnClickListener { v -> increment(v) }
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Text that parses but lies outside the bounds is ignored by the setter;
                    // non-numeric text, including an emptied field, is replaced by the current
                    // value.
                    value = s.toString().toInt()
                } catch (e: NumberFormatException) {
                    editText.setText(value.toString())
                    AppLog.logException(e)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        hintText?.let { textInputLayout.hint = it }
        updateHint()
        // Runs after the TextWatcher is attached, so it passes through afterTextChanged; the value
        // is unchanged, so the setter does nothing.
        editText.setText(value.toString())
    }

    private fun decrement(v: View) {
        try {
            // Steps from the number shown in the field rather than from value, and stops at
            // minVal; unparseable text is reset instead.
            val shown = editText.text.toString().toInt()
            if (shown > minVal) {
                value = shown - 1
                editText.setText(value.toString())
                updateButtons()
            }
        } catch (e: NumberFormatException) {
            editText.setText(value.toString())
            AppLog.logException(e)
        }

    }

    private fun increment(v: View) {
        try {
            val shown = editText.text.toString().toInt()
            if (shown < maxVal) {
                value = shown + 1
                editText.setText(value.toString())
                updateButtons()
            }
        } catch (e: NumberFormatException) {
            editText.setText(value.toString())
            AppLog.logException(e)
        }

    }

    private fun updateButtons() {
        decreaseButton.isEnabled = value > minVal
        increaseButton.isEnabled = value < maxVal
    }

    /**
     * Builds the range hint, e.g. hintText "Count" with bounds 0 and 100 gives "Count (0..100)",
     * and a blank hintText gives "0..100".
     */
    private fun updateHint() {
        val hint = StringBuilder()
        if (!hintText.isNullOrBlank()) {
            hint.append(hintText)
            hint.append(" (")
            hint.append(minVal)
            hint.append("..")
            hint.append(maxVal)
            hint.append(")")
        } else {
            hint.append(minVal)
            hint.append("..")
            hint.append(maxVal)
        }
        editText.hint = hint.toString()
    }

    interface OnValueChangedListener {
        fun onValueChanged(value: Int)
    }
}
