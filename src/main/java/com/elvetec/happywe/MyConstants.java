/*
 * Holds app-wide constants, including a map from the Dutch group names "Vrienden", "Familie" and
 * "Team" to string resources, so group names can be shown in the user's language.
 */
package com.elvetec.happywe;

import java.util.HashMap;

import nl.talvarix.happywe.R;

public class MyConstants {

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final int ANIMATION_FAST = 100;

    public static final HashMap<String, Integer> groupTranslation = new HashMap<String, Integer>() {
        // HashMap is Serializable, so the anonymous subclass made by the double-brace initializer
        // declares its own serial id.
        private static final long serialVersionUID = 1L;

    {
        put("Vrienden", R.string.group_friends);
        put("Familie", R.string.group_family);
        put("Team", R.string.group_team);

    }};


}
