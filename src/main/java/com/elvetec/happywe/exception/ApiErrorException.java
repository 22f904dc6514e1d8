/*
 * Exception that holds a list of API error messages and reports the first one as its message. One
 * constructor copies every entry of an ApiErrorResponse's errors array, and the other wraps a
 * single text in a new ApiErrorMessage. Neither constructor passes a message to Exception, so the
 * fallback in getMessage yields null.
 */
package com.elvetec.happywe.exception;

import com.elvetec.happywe.backend.models.ApiErrorMessage;
import com.elvetec.happywe.backend.models.ApiErrorResponse;

import java.util.ArrayList;
import java.util.List;

public class ApiErrorException extends Exception {
    private List<ApiErrorMessage> apiErrors;

    public ApiErrorException(ApiErrorResponse response) {
        apiErrors = new ArrayList<>();

        // errors must be non-null here; an empty array leaves the list empty, a case that
        // getMessage handles.
        for (ApiErrorMessage message : response.errors) {
            apiErrors.add(message);
        }
    }

    public ApiErrorException(String message) {
        apiErrors = new ArrayList<>();
        ApiErrorMessage apiError = new ApiErrorMessage();
        apiError.message = message;
        apiErrors.add(apiError);
    }

    @Override
    public String getMessage() {
        if (apiErrors.size() == 0)
            return super.getMessage();

        // Only the first entry is reported: with errors [a, b] the message is a's text, which may
        // itself be null.
        return apiErrors.get(0).message;
    }
}
