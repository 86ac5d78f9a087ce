/*
 * Pager adapter over a fixed list of prebuilt views. Each page is the list's view at that
 * position, added to the pager when it is shown and removed when it is destroyed.
 */
package com.ixvizo.smarthome.ezcamera;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class OptionPagerAdapter extends PagerAdapter {
    private final List<View> mViewList;

    public OptionPagerAdapter(List<View> viewList) {
        this.mViewList = viewList;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages instead of failing.
        return mViewList == null ? 0 : mViewList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view itself is returned as the page key, which lets isViewFromObject compare by
        // identity. A view that still has another parent makes addView throw.
        container.addView(mViewList.get(position));
        return mViewList.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(mViewList.get(position));
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
