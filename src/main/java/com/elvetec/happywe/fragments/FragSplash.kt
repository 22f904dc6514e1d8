/*
 * Shows a splash screen whose two buttons pass their view IDs to an optional
 * OnFragmentButtonClickListener, leaving the choice between login and registration to the caller.
 * setClickListener returns the fragment so it can be chained at creation. With no listener set,
 * clicks do nothing.
 */
package com.elvetec.happywe.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.fragment.app.Fragment

import com.elvetec.happywe.interfaces.OnFragmentButtonClickListener

import nl.talvarix.happywe.R

class FragSplash : Fragment(R.layout.frag_splash) {
    private var clickListener: OnFragmentButtonClickListener? = null

    fun setClickListener(listener: OnFragmentButtonClickListener): FragSplash {
        this.clickListener = listener
        return this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.buttonInloggen).setOnClickListener {
            clickListener?.onClick(R.id.buttonInloggen)
        }
        view.findViewById<Button>(R.id.buttonRegistreren).setOnClickListener {
            clickListener?.onClick(R.id.buttonRegistreren)
        }
    }
}
