/*
 * Holds the result code of the last validate call and maps it to a localized message from the
 * app's string resources.
 */
package com.miberen.mapapp.util;

import android.content.Context;

import de.miberen.tilemapview.R;

/**
 * Base class for input validators.
 */
public abstract class InputValidator<T> {

    public static final int OK = 0;
    public static final int INPUT_OUT_OF_RANGE = 1;
    public static final int INPUT_INVALID_FORMAT = 2;
    public static final int NO_INPUT = 3;
    protected int errorCode = OK;


    /**
     * Returns null for OK and for any code not listed, so a null means there is no message to
     * show.
     */
    public String getErrorMessage(Context ctx) {
        String result = null;
        switch (errorCode) {
            case INPUT_OUT_OF_RANGE:
                result = ctx.getString(R.string.err_out_of_range);
                break;
            case INPUT_INVALID_FORMAT:
                result = ctx.getString(R.string.err_invalid_format);
                break;
            case NO_INPUT:
                result = ctx.getString(R.string.err_no_input);
                break;
        }
        return result;
    }

    /**
     * Validates the input and sets the error code.
     */
    public boolean validate(T input) {
        // Only absent input is checked here: null, or a String that trims to empty, sets NO_INPUT;
        // anything else resets errorCode to OK and clears an earlier error.
        boolean result = false;
        if(input == null){
            errorCode = NO_INPUT;
        } else if(input instanceof String && ((String)input).trim().length() == 0){
            errorCode = NO_INPUT;
        } else {
            errorCode = OK;
            result = true;
        }
        return result;
    }
}
