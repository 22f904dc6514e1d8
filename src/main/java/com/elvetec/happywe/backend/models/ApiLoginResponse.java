/*
 * Login result that bundles a message, a token, a user record and an array of groups.
 */
package com.elvetec.happywe.backend.models;

public class ApiLoginResponse {
    public String message;
    public String token;
    public ApiUser user;
    public ApiGroup[] groups;
}
