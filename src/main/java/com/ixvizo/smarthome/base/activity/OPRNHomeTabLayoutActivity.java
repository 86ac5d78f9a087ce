/*
 * Builds a tab home screen from the list returned by getFragmentParamsModules(), which is read
 * once in onCreate. Each entry yields one page of a ViewPager2, created lazily as an OPRNFragment,
 * and one TextView tab in tabLayout. A tap on a tab sets the pager's page. The pager's page-change
 * callback then restyles every tab, so the tab bar always follows the pager rather than the tap.
 */
package com.ixvizo.smarthome.base.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.ixvizo.oprnbase.R;
import com.ixvizo.oprnbase.base.OPRNBaseActivity;
import com.ixvizo.oprnbase.fragment.OPRNFragment;
import com.ixvizo.oprnbase.module.OPRNFragmentParamsModule;

import java.util.ArrayList;

/**
 * Home screen of React Native tabs: one OPRNFragment per entry of getFragmentParamsModules() in a
 * ViewPager2, and a tab bar (title and selected/unselected icon) that switches between them.
 */
public abstract class OPRNHomeTabLayoutActivity extends OPRNBaseActivity {
    public ViewPager2 mViewPager2;
    private ViewGroup tabLayout;
    /**
     * Fixed after onCreate. Tab i, page i and child i of tabLayout all refer to entry i.
     */
    private ArrayList<OPRNFragmentParamsModule> tabs;

    public abstract ArrayList<OPRNFragmentParamsModule> getFragmentParamsModules();

    /** The activity that further React pages of the home screen open in. */
    public Class getPushRNContainerActivityClass() {
        // Defaults to the single-page React activity. Subclasses may return another container
        // class.
        return OPRNHomeBaseActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gen2_tab);
        tabs = getFragmentParamsModules();
        tabLayout = findViewById(R.id.tab_layout_view);
        mViewPager2 = findViewById(R.id.viewpager_content_view);
        // Swiping between pages is off, so pages change only through tab taps.
        mViewPager2.setUserInputEnabled(false);
        mViewPager2.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Pages are built on demand from the same list the tabs were built from, so both
                // have tabs.size() entries.
                return OPRNFragment.newInstance(tabs.get(position));
            }

            @Override
            public int getItemCount() {
                return tabs.size();
            }
        });
        for (int i = 0; i < tabs.size(); i++) {
            // Inflated with attachToRoot false and added by hand, so tabLayout gets its children
            // in list order.
            TextView tab = (TextView) getLayoutInflater().inflate(R.layout.tab_item, tabLayout, false);
            tab.setText(tabs.get(i).getTitle());
            final int position = i;
            // Passing false jumps straight to the page without a scroll animation. onPageSelected
            // then updates the tab styles.
            tab.setOnClickListener(v -> mViewPager2.setCurrentItem(position, false));
            tabLayout.addView(tab);
        }
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Marks the first tab as selected at start. With an empty list, both the loop and this
        // call do nothing.
        selectTab(0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            // Reads child i as tab i, so tabLayout must hold exactly these tabs in this order.
            TextView tab = (TextView) tabLayout.getChildAt(i);
            tab.setSelected(i == position);
            // The icon goes in the top slot, above the title. The selected tab shows
            // getSelectIcon() and the others show getUnSelectIcon().
            tab.setCompoundDrawablesWithIntrinsicBounds(0,
                    i == position ? tabs.get(i).getSelectIcon() : tabs.get(i).getUnSelectIcon(), 0, 0);
        }
    }
}
