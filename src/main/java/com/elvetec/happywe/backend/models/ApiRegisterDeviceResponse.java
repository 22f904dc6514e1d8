/*
 * Response carrying only a message string.
 */
package com.elvetec.happywe.backend.models;

public class ApiRegisterDeviceResponse {
    public String message;
}
