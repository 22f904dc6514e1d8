package com.elvetec.happywe.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base for pager pages; subclasses override onActivated to react when their page is shown.
 */
public class PagerFragment extends Fragment {

    /**
     * Hook for when this page becomes active; does nothing by default.
     */
    public void onActivated() {
    }
}
