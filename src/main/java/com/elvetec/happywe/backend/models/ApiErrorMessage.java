/*
 * Single error entry carrying only a message text; ApiErrorException both builds these and reads
 * them.
 */
package com.elvetec.happywe.backend.models;

public class ApiErrorMessage {
    public String message;
}
