package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

/**
 * Check for supported services.
 */
class ServiceCheck {
    /**
     * The primary service(s).
     * Could be a bitmask in case you want to check for multiple primary services.
     */
    private final int primaryCode;

    /**
     * The fallback service(s).
     * Could be a bitmask in case you want to check for multiple fallback services.
     */
    private final int fallbackCode;

    /**
     * Required service(s).
     */
    protected final int requiredCode;

    Reporter reporter;

    /**
     * Callback for async services
     */
    interface Callback {
        /**
         * Fired when callback is done.
         */
        void onResult(Result result);
    }

    /**
     * Each code is a bit mask. The primary mask is tested by isAvailableForCode. The fallback and
     * required masks are tested by isAvailableForFallback.
     */
    ServiceCheck(int primaryCode, int fallbackCode, int requiredCode){
        this.primaryCode = primaryCode;
        this.fallbackCode = fallbackCode;
        this.requiredCode = requiredCode;
    }

    /**
     * Reset this service.
     */
    void reset(){}

    void showNotImplemented(FragmentActivity activity){
        Toast.makeText(activity, "NOT IMPLEMENTED!!!", Toast.LENGTH_LONG).show();
    }

    /**
     * @param ctx The context
     * @param msg The message
     */
    void showNotImplementedMessage(FragmentActivity ctx, String msg) {
        Toast.makeText(ctx, "NOT IMPLEMENTED!!!", Toast.LENGTH_LONG).show();
    }

    void setReporter(Reporter reporter){
        this.reporter = reporter;
    }

    void dispatchResult(Callback cb){
        if (cb != null){
            // Always reports OK whatever the actual availability. A null callback is ignored.
            Result result = new Result(Result.ResultCode.OK);
            cb.onResult(result);
        }
    }

    boolean hasFlag(int code, int mask){
        // The test is "> 0", not "!= 0". E.g. hasFlag(5, 4) is true and hasFlag(5, 2) is false.
        // Mask 0 is always false, as is a match on the sign bit alone, since that gives a negative
        // result.
        return (code & mask) > 0;
    }

    /**
     * Handle the result of the request of an activity.<br/>
     * Return <code>true</code> if the request could be handled, <code>false</code>
     * if caller should handle it.
     */
    boolean handleResult(int requestCode, int resultCode, Intent data){
        return false;
    }

    /**
     * Indicating the service's availability.
     */
    boolean isAvailable(Context ctx){
        // The base class reports the service as never available.
        return false;
    }

    boolean isAvailableForCode(Context ctx, int code){
        // True when any bit of code is in primaryCode, not all of them. E.g. primaryCode 256 with
        // code 257 gives true.
        return hasFlag(primaryCode, code);
    }

    /**
     * Checks the primary service(s) for the given code mask and shows a notice if not available.
     * @return <code>true</code> if available, <code>false</code> otherwise.
     */
    boolean resolveOrShowError(FragmentActivity ctx, int code) {
        boolean primary = isAvailableForCode(ctx, code);
        // The notice is shown only on failure, and the caller still receives false to act on.
        if (!primary){
            AppHelper.showFeatureNotAvailable(ctx, code);
        }
        return primary;
    }

    void showNotImplementedForCode(FragmentActivity ctx, int code) {
        Toast.makeText(ctx, "NOT IMPLEMENTED!!!", Toast.LENGTH_LONG).show();
    }

    boolean isAvailableForFallback(Context ctx, int code) {
        // A bit found in either the fallback or the required mask is enough.
        return hasFlag(fallbackCode, code) || hasFlag(requiredCode, code);
    }

    /**
     * The possible outcome of such an service's availability check
     */
    static class Result {
        enum ResultCode {
            OK,
            FALLBACK,
            ERROR
        }

        final ResultCode code;
        String message;

        Result(ResultCode code){
            this.code = code;
        }
    }

    abstract static class Reporter {
        abstract void reportMessage(String msg);
    }
}
