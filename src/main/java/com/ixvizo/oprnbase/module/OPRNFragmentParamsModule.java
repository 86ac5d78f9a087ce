/*
 * Holds the values for one fragment-hosted screen: a title, two icon ints and the route to start.
 * OPRNFragment.newInstance reads them through the getters and copies them into the fragment's
 * arguments.
 */
package com.ixvizo.oprnbase.module;

public class OPRNFragmentParamsModule {
    public String title;
    public int selectIcon;
    public int unSelectIcon;
    public OPRNRouterViewParams routerViewParams;

    public OPRNFragmentParamsModule(String title,int selectIcon, int unSelectIcon, OPRNRouterViewParams routerViewParams) {
        this.title = title;
        this.selectIcon = selectIcon;
        this.unSelectIcon = unSelectIcon;
        this.routerViewParams = routerViewParams;
    }

    public OPRNRouterViewParams getRouterViewParams() {
        return routerViewParams;
    }

    public int getSelectIcon() {
        return selectIcon;
    }

    public String getTitle() {
        return title;
    }

    public int getUnSelectIcon() {
        return unSelectIcon;
    }
}
