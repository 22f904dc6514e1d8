/*
 * Callback that lets a fragment report which button was clicked, by id.
 */
package com.elvetec.happywe.interfaces;

public interface OnFragmentButtonClickListener {
    void onClick(int buttonId);
}
