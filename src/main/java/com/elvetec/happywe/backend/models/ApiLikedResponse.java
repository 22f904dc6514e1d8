/*
 * Response carrying an ok code and a liked flag; isLiked returns the flag unchanged, so it can be
 * null, and ok has no reader.
 */
package com.elvetec.happywe.backend.models;

public class ApiLikedResponse {
    private Integer ok;
    private Boolean liked;

    public Boolean isLiked() { return liked; }
}
