/*
 * Supplies the main screen's five pages from a list of PagerFragment instances created once in the
 * constructor.
 */
package com.elvetec.happywe.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elvetec.happywe.fragments.FragMain;
import com.elvetec.happywe.fragments.FragMore;
import com.elvetec.happywe.fragments.FragQuotes;
import com.elvetec.happywe.fragments.FragScore;
import com.elvetec.happywe.fragments.FragTimeline;
import com.elvetec.happywe.fragments.PagerFragment;

import java.util.ArrayList;
import java.util.List;

public class MainViewPagerAdapter extends FragmentPagerAdapter {

    private List<PagerFragment> fragments = new ArrayList<>();

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);

        // Insertion order is the page order: position 0 is FragMain and position 4 is FragMore.
        fragments.add(new FragMain());
        fragments.add(new FragTimeline());
        fragments.add(new FragScore());
        fragments.add(new FragQuotes());
        fragments.add(new FragMore());

    }

    @Override
    public PagerFragment getItem(int position) {
        // Returns the stored instance rather than a new one, typed as PagerFragment for callers of
        // this adapter.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
