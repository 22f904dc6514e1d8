/*
 * Score totals; the annotations map the worldwide_total, this_week and last_week keys onto shorter
 * camelCase fields.
 */
package com.elvetec.happywe.backend.models;

import com.google.gson.annotations.SerializedName;

public class ApiScore {
    public int total;
    @SerializedName("worldwide_total")
    public int worldwide;
    @SerializedName("this_week")
    public int thisWeek;
    @SerializedName("last_week")
    public int lastWeek;
}
