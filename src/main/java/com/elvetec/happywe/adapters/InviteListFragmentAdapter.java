/*
 * Pages two FragInviteList instances, one per filter, and tells each one its filter through its
 * arguments Bundle. Both fragments are built in the constructor, and getItem hands back the stored
 * instance for a position.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elvetec.happywe.fragments.FragInviteList;

import nl.talvarix.happywe.R;

public class InviteListFragmentAdapter extends FragmentPagerAdapter {

    private Context mContext;
    /**
     * Page order is Open first, then All; getItem indexes this array directly.
     */
    public FragInviteList[] fragments;
    FragInviteList.Filter[] filters = FragInviteList.Filter.values();

    public InviteListFragmentAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;

        fragments = new FragInviteList[]{getFragment(FragInviteList.Filter.Open), getFragment(FragInviteList.Filter.All)};
    }

    private FragInviteList getFragment(FragInviteList.Filter filter) {
        FragInviteList f = new FragInviteList();

        Bundle args = new Bundle();
        // The filter travels as its ordinal under ARG_FILTER. Reordering the Filter enum changes
        // which filter a stored argument means.
        args.putInt(FragInviteList.ARG_FILTER, filter.ordinal());
        f.setArguments(args);

        return f;

    }

    @Override
    public int getCount() {
        // The page count comes from the number of Filter values, not from the length of the
        // fragments array.
        return filters.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position equal to Open's ordinal gets the open title; every other position gets the
        // all title.
        if (position == FragInviteList.Filter.Open.ordinal()) {
            return mContext.getString(R.string.act_invite_filter_open);
        }

        return mContext.getString(R.string.act_invite_filter_all);

    }

}
