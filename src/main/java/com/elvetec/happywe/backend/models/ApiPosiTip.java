/*
 * Serializable tip record whose training item holds one Item per language, nl and en, each with
 * cta, tip, theme and imprint texts. getPosiTip chooses between the two by the default locale and
 * returns null when no training item is set. PosiTipWrapper nests one tip under the same
 * training_item key.
 */
package com.elvetec.happywe.backend.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class ApiPosiTip implements Serializable{

    private static final String TAG = "ApiQuote";

    public int id;
    @SerializedName("created_at")
    public long createdAt;

    @SerializedName("updated_at")
    public long updatedAt;
    @SerializedName("training_item")
    public TrainingItem item;

    public static class TrainingItem implements Serializable{
        public Item nl;
        public Item en;
    }

    public static class Item implements Serializable{
        public String cta;
        public String tip;
        public String theme;
        public String imprint;
    }
    public static class PosiTipWrapper implements Serializable {
        @SerializedName("training_item")
        public ApiPosiTip trainingItem;
    }

    public Item getPosiTip(){
        if(item == null) {
            return null;
        }
        // Chooses by the locale's country, not its language: country NL gives the nl item, while
        // Dutch in Belgium (BE) or an empty country gives en; the chosen item itself may still be
        // null.
        return (Locale.getDefault().getCountry().toLowerCase().contains("nl")) ? item.nl: item.en;
    }
}
