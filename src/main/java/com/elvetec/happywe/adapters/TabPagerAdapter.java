/*
 * Shows one grid page per group, titled by group, in a fragment pager. The group list comes from
 * Group.getGroups and is held in mGroups, which every callback indexes by position. After
 * reloadGroups, addPage or removePage, notifyDataSetChanged makes the pager ask getItemPosition
 * where each existing grid now sits. getItemId keys the kept fragments by group id rather than
 * position. setTabView builds a custom tab label from the same title getPageTitle returns, and
 * colours it by group type.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.fragments.FragGrid;
import com.elvetec.happywe.models.Group;
import com.elvetec.happywe.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import nl.talvarix.happywe.R;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "TabPagerAdapter";
    Context mContext;
    /**
     * Loaded once in the constructor; addPage and removePage edit it in place, while reloadGroups
     * swaps in a fresh list.
     */
    List<Group> mGroups;
    Utils mUtils;

    public TabPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;

        mGroups = Group.getGroups(context);

        mUtils = new Utils(context);
    }

    public void reloadGroups() {
        mGroups = Group.getGroups(mContext);
        notifyDataSetChanged();
    }

    public void addPage(Group g) {
        mGroups.add(g);
        notifyDataSetChanged();
    }

    public void removePage(Group g) {
        // Matches the group with Group's equals, so it needs an equal instance rather than only
        // the same id; a group that isn't present changes nothing.
        mGroups.remove(g);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGroups.size();
    }

    @Override
    public Fragment getItem(int position) {
        Group group = mGroups.get(position);

        // Builds a new grid only when the pager has no fragment for this item id; the grid carries
        // the group id that getItemPosition reads back.
        return FragGrid.newInstance(mUtils.getGroupName(group.name), group.groupId);
    }

    /**
     * Fragments are kept per group, so a tab whose position changes finds its own group's grid.
     */
    @Override
    public long getItemId(int position) {
        return mGroups.get(position).groupId;
    }

    /**
     * A kept grid moves with its group to the group's new position, or goes with a removed group.
     */
    @Override
    public int getItemPosition(Object object) {
        // Reads ARG_GROUP_ID from the fragment's arguments; requireArguments throws if a fragment
        // has none, so every page must come from FragGrid.newInstance.
        int groupId = ((Fragment) object).requireArguments().getInt(FragGrid.ARG_GROUP_ID);
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).groupId == groupId) return i;
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Group group = mGroups.get(position);
        int numUnreadUpdates = group.getNewUpdateCount(mContext);
        if (numUnreadUpdates > 0) {
            // For example, a group titled "Team" with 3 unread updates shows "Team (3)"; with 0
            // unread it shows just the name.
            return String.format("%s (%s)", mUtils.getGroupName(group.name), numUnreadUpdates);
        }
        return mUtils.getGroupName(group.name);
    }

    public void setTabView(TabLayout.Tab tab, int position) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // inflate tab layout
        FrameLayout tabLayout = (FrameLayout) inflater.inflate(R.layout.tab_group, null);

        TextView tabTextView = (TextView) tabLayout.findViewById(R.id.text1);

        tabTextView.setText(this.getPageTitle(position));

        tabTextView.setGravity(Gravity.CENTER);

        // work teams get the work background and pink text
        if (mGroups.get(position).isWorkTeam || mGroups.get(position).type == ApiGroup.TYPE_OGT_COMPANY_CAFE) {
            tabTextView.setBackgroundResource(R.drawable.donkey_ear_work_9patch);

            tabTextView.setTextColor(ContextCompat.getColor(mContext, R.color.pink));
            Log.i(TAG, "getPageView: HWWork "+mGroups.get(position).name);
        } else if (mGroups.get(position).type == ApiGroup.TYPE_OGT_CAFE) {
            // Cafe groups keep the default background and only get yellow text; the work check
            // runs first, so a work team is never treated as a cafe.
            tabTextView.setTextColor(ContextCompat.getColor(mContext, R.color.happy_yellow));
        } else {
            Log.i(TAG, "getPageView: NORMAL "+mGroups.get(position).name);
        }
        tab.setCustomView(tabTextView);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
