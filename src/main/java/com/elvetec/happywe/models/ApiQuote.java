/*
 * Gson-mapped quote record with timestamps, whose nested quote holds Dutch and English texts and a
 * color. getColor parses the outer color string and falls back to a fixed blue when no quote is
 * attached; getQuote picks the language from the default locale's country.
 */
package com.elvetec.happywe.models;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class ApiQuote implements Serializable {

    private static final String TAG = "ApiQuote";

    @SerializedName("quote")
    public Quote item;

    @SerializedName("created_at")
    public long createdAt;

    @SerializedName("updated_at")
    public long updatedAt;

    public int id;

    public int getColor() {

        if (null == item) {
            return Color.parseColor("#0aafdc");
        }

        // Color.parseColor throws IllegalArgumentException for a null or badly formed string, so
        // item.color must be set whenever item is.
        return Color.parseColor(item.color);
    }

    public static class Quote implements Serializable {
        public int id;
        public InnerQuote quote;
        public String color;
    }

    public static class InnerQuote implements Serializable {
        public Item nl;
        public Item en;
        public String color;
    }

    public static class Item implements Serializable {
        public String message;
        public String source;
    }

    public Item getQuote() {

        Log.i(TAG, "getQuote: Locale = " + Locale.getDefault().getCountry());

        if (null != item && null != item.quote) {
            // The country code decides, not the language: a device set to the Netherlands gets nl
            // whatever its language, and all others get en. Either field may be null.
            if (Locale.getDefault().getCountry().toLowerCase().contains("nl")) {
                return item.quote.nl;
            } else {
                return item.quote.en;
            }
        } else {
            return null;
        }
    }

}
