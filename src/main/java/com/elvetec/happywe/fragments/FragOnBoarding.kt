/*
 * Renders one onboarding page through data binding, taking the page object from the fragment
 * arguments under ARG_PAGE.
 */
package com.elvetec.happywe.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.elvetec.happywe.models.OnboardingPage

import nl.talvarix.happywe.databinding.FragOnboardingBinding

class FragOnBoarding : Fragment() {
    private var binding: FragOnboardingBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val localBinding = FragOnboardingBinding.inflate(inflater, container, false)
        // API 33 and later use the typed lookup while older releases cast, so a missing or
        // mismatched argument yields a null item either way.
        val page = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments?.getSerializable(ARG_PAGE, OnboardingPage::class.java)
        else
            arguments?.getSerializable(ARG_PAGE) as? OnboardingPage
        localBinding.item = page
        localBinding.executePendingBindings()

        binding = localBinding
        return localBinding.root
    }

    override fun onDestroyView() {
        // Dropping the binding lets the destroyed view hierarchy be freed while the fragment
        // instance lives on.
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_PAGE: String = "page"
    }
}
