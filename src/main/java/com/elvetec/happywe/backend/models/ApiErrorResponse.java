/*
 * Error payload with a numeric code and an array of messages; ApiErrorException's first
 * constructor iterates errors, so that array must be non-null.
 */
package com.elvetec.happywe.backend.models;

public class ApiErrorResponse {
    public int code;
    public ApiErrorMessage[] errors;
}
