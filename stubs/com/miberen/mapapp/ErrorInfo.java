package com.miberen.mapapp;

/**
 * Stand-in for the in-app billing library's result object (response code and message), as
 * InAppBillingManager and AppException use it. Response 0 is success.
 */
class ErrorInfo {
    private final int response;
    private final String message;

    ErrorInfo(int response, String message) {
        this.response = response;
        this.message = message;
    }

    int getResponse() {
        return response;
    }

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return response == 0;
    }

    boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "ErrorInfo: " + message + " (" + response + ")";
    }
}
