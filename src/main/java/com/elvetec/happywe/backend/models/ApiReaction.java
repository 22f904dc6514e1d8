/*
 * Reaction record with a message, a timestamp, a user and the update it refers to.
 */
package com.elvetec.happywe.backend.models;

public class ApiReaction {
    public int id;
    public String message;
    public long timestamp;

    public ApiUser user;
    public ApiUpdate update;
}
