package com.miberen.mapapp;

/**
 * Carries an ErrorInfo. Its message becomes the exception message, so eoi must not be null.
 */
class AppException extends Exception {

    ErrorInfo error;

    AppException(ErrorInfo eoi) {
        this(eoi, null);
    }

    AppException(ErrorInfo eoi, Exception e) {
        super(eoi.getMessage(), e);
        error = eoi;
    }

    AppException(int errorNo, String errmsg) {
        this(new ErrorInfo(errorNo, errmsg));
    }

    AppException(int errorNo, String errmsg, Exception e) {
        this(new ErrorInfo(errorNo, errmsg), e);
    }

    ErrorInfo getError() {
        return error;
    }
}
