/*
 * Serializable avatar value that exposes only its full image URL through getFullUrl.
 */
package com.elvetec.happywe.backend.models;

import java.io.Serializable;

public class ApiAvatar implements Serializable {
    private String full_url;

    public String getFullUrl() {
        return full_url;
    }

}
