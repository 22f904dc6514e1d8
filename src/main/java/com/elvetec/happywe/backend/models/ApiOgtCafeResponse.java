/*
 * Response carrying an ok code and a user record, both public.
 */
package com.elvetec.happywe.backend.models;

public class ApiOgtCafeResponse {
    public int ok;
    public ApiUser user;
}
