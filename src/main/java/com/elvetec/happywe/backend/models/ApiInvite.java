/*
 * Invitation record with a token, a status, the sending and receiving users, a recipient email and
 * name, and a shareable link.
 */
package com.elvetec.happywe.backend.models;

import com.google.gson.annotations.SerializedName;

public class ApiInvite {
    public int id;
    public String token;
    public int status;

    public ApiUser fromUser;
    public ApiUser toUser;
    public String toEmail;
    public String toName;

    /**
     * Binds the snake_case invite_link key to this camelCase field.
     */
    @SerializedName("invite_link")
    public String inviteLink;
}
