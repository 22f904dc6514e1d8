/*
 * One entry of ApiUpdate's likes list, holding a single user record read through getUser.
 */
package com.elvetec.happywe.backend.models;

public class ApiLikesResponse {

    private ApiUser user;

    public ApiUser getUser() { return user; }
}
