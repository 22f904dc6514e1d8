/*
 * Provides three pages, registration, splash and login, creating a new fragment for each position
 * it is asked for.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvetec.happywe.fragments.FragLogin;
import com.elvetec.happywe.fragments.FragRegister;
import com.elvetec.happywe.fragments.FragSplash;
import com.elvetec.happywe.interfaces.OnFragmentButtonClickListener;

public class SplashPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private final ViewPager mPager;

    @Override
    public int getCount() {
        // Fixed at three to match the cases in getItem; position 3 or beyond would get null there.
        return 3;
    }

    public SplashPagerAdapter(Context context, ViewPager pager, FragmentManager fm) {
        super(fm);
        mContext = context;
        mPager = pager;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FragRegister();
            case 1:
                // The context must implement OnFragmentButtonClickListener, because it is cast and
                // handed to FragSplash as its button listener; any other context makes the cast
                // throw ClassCastException.
                return new FragSplash().setClickListener((OnFragmentButtonClickListener) mContext);
            case 2:
                return new FragLogin();
            default:
                return null;
        }

    }


}
