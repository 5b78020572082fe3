package com.miberen.mapapp;

/**
 * Carries an ErrorInfo. Its message becomes the exception message, so errorInfo must not be null.
 */
class AppException extends Exception {

    ErrorInfo error;

    AppException(ErrorInfo errorInfo) {
        this(errorInfo, null);
    }

    AppException(ErrorInfo errorInfo, Exception e) {
        super(errorInfo.getMessage(), e);
        error = errorInfo;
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
