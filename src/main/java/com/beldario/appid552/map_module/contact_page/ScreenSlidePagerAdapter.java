/*
 * Builds one ContactPageFragment for each entry in the activity's sortedData, passing its index as
 * the "position" argument. instantiateItem and destroyItem keep the activity's registeredFragments
 * matched to the pages that are alive. Each instantiation also sets the activity's currentPosition
 * and starts downloadJSON for that row.
 */
package com.beldario.appid552.map_module.contact_page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.beldario.appid552.R;

class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    final ContactPageActivity activity;


    public ScreenSlidePagerAdapter(ContactPageActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }


    @Override
    public Fragment getItem(int position) {
        // The new page is also stored in activity.cpf.
        activity.cpf = new ContactPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        activity.cpf.setArguments(args);
        return activity.cpf;
    }

    @Override
    public int getCount() {
        return activity.sortedData.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles count from 1, so position 0 shows the label followed by " 1".
        return activity.getString(R.string.contact_page_position) + " " + (position + 1);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        activity.registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        activity.registeredFragments.put(position, fragment);
        // currentPosition must be set before downloadJSON, because that method reads the URL of
        // the row at currentPosition.
        activity.currentPosition = position;
        activity.downloadJSON();
        return fragment;
    }


}
