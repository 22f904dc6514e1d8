/*
 * Plain data record linking one sender user to a target group, together with that connection's
 * most recent update.
 */
package com.elvetec.happywe.backend.models;

public class ApiConnection {
    public int id;
    public ApiUser fromUser;
    public ApiGroup toGroup;
    public ApiUpdate lastUpdate;
}
