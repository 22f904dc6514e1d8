// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs.Theme), whose served build needs the old support library.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT(android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

    final int styleRes;

    Theme(int styleRes) {
        this.styleRes = styleRes;
    }
}
