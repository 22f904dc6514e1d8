/*
 * Group record with its kind, sort position, team, connections and latest self update; type is
 * meant to hold one of the four TYPE_ constants, which run from 0 to 3.
 */
package com.elvetec.happywe.backend.models;

public class ApiGroup {
    public static final int TYPE_OGT_CAFE = 2;
    public static final int TYPE_OGT_COMPANY_CAFE = 3;
    public static final int TYPE_MY_OGT = 1;
    public static final int TYPE_NORMAL = 0;

    public int id;
    public String name;
    public int type;
    public ApiUpdate lastSelfUpdate;
    public ApiConnection[] connections;
    public ApiTeam team;
    public int sortOrder;
}
