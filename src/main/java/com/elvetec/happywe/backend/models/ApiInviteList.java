/*
 * Response shape that wraps only an array of invitation records.
 */
package com.elvetec.happywe.backend.models;

public class ApiInviteList {
    public ApiInvite[] invites;
}
