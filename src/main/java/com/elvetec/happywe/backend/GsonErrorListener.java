/*
 * Receives a server error body already parsed into ApiErrorResponse.
 */
package com.elvetec.happywe.backend;

import com.elvetec.happywe.backend.models.ApiErrorResponse;

public interface GsonErrorListener {
    void onErrorResponse(ApiErrorResponse error);
}
