/*
 * Supplies the two tabs of a pager: position 0 is a NewImages in latest order and position 1 one
 * in popular order, titled from a two-entry array. The count comes from the constructor and must
 * stay within those two titles; any other position yields a null fragment. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab is resumed.
 */
package com.melnerel.wallbay;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private String[] tabTitles = new String[]{"Новые", "Популярные"};

    private int N_tabs;

    ViewPagerAdapter(FragmentManager fm, int tabs) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.N_tabs = tabs;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        return tabTitles[pos];
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new NewImages(true);
                break;
            case 1:
                fragment = new NewImages(false);
                break;
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return N_tabs;
    }

}
