/*
 * Hosts one React Native screen inside a fragment and reports its lifecycle to JavaScript.
 * newInstance packs the tab title, icons and route into the arguments. onCreateView reads the
 * route back, gets the React instance manager for the host activity and returns a ReactRootView
 * started on that route. Start, resume, pause, stop and destroy each send a matching event through
 * the emitter, keyed by routerName and the routerTag generated when the view is built. Resume,
 * pause, hidden changes, view creation and visibility hints also go to the analytics tracker, and
 * onDestroyView unmounts the React application from that root view.
 */
package com.ixvizo.oprnbase.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.ixvizo.oprnbase.AndroidHelper;
import com.ixvizo.oprnbase.IxvizoEventEmitter;
import com.ixvizo.oprnbase.IxvizoReactInstanceManager;
import com.ixvizo.oprnbase.base.OPRNBaseActivity;
import com.ixvizo.oprnbase.module.OPRNFragmentParamsModule;
import com.ixvizo.oprnbase.module.OPRNRouterViewParams;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;

public class OPRNFragment extends Fragment {
    private ReactInstanceManager mReactInstanceManager;

    /**
     * Built in onCreateView from the current React context, which may still be null at that point;
     * emitter() rebuilds it once a context exists.
     */
    private IxvizoEventEmitter ixvizoEventEmitter;
    /**
     * Set once emitter() has rebuilt the emitter with a non-null context, so that rebuild happens
     * at most once per fragment.
     */
    private boolean emitterHasContext;
    /**
     * routerTag is assigned in startRNRootApplication and stays null until the view is created;
     * both values are sent with every lifecycle event.
     */
    private String routerTag, routerName;

    /**
     * The keys written here must match the ones onCreateView reads back; title and the two icons
     * are stored, but this class does not read them.
     */
    public static Fragment newInstance(OPRNFragmentParamsModule params) {
        OPRNFragment fragment = new OPRNFragment();
        Bundle args = new Bundle();
        args.putString("title",params.getTitle());
        args.putInt("selectIcon",params.getSelectIcon());
        args.putInt("unSelectIcon",params.getUnSelectIcon());
        args.putString("mRNRouterName", params.getRouterViewParams().mRNRouterName);
        args.putBundle("mRNRouterParams", params.getRouterViewParams().mRNRouterParams);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be an OPRNBaseActivity, or this cast throws ClassCastException.
        OPRNBaseActivity activity = (OPRNBaseActivity) getActivity();
        mReactInstanceManager = IxvizoReactInstanceManager.getInstance().getManager(activity);
        ixvizoEventEmitter = new IxvizoEventEmitter(mReactInstanceManager.getCurrentReactContext());
        Bundle bundle = getArguments();
        routerName = bundle.getString("mRNRouterName");
        Bundle routerParams = bundle.getBundle("mRNRouterParams");
        return startRNRootApplication(activity, new OPRNRouterViewParams(routerName, routerParams));
    }

    /**
     * Returns the emitter, replacing the one from onCreateView on the first call that finds a
     * current React context, so events sent after the context appears go through an emitter that
     * has it.
     */
    private IxvizoEventEmitter emitter() {
        if (!emitterHasContext && mReactInstanceManager.getCurrentReactContext() != null) {
            ixvizoEventEmitter = new IxvizoEventEmitter(mReactInstanceManager.getCurrentReactContext());
            emitterHasContext = true;
        }
        return ixvizoEventEmitter;
    }

    @Override
    public void onDestroyView() {
        // This is the ReactRootView returned by onCreateView, and the React application started on
        // it is unmounted before the fragment's view is torn down.
        View view = getView();
        if (view instanceof ReactRootView) {
            ((ReactRootView) view).unmountReactApplication();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        emitter().sendWillAppear(routerName, routerTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        emitter().sendDidAppear(routerName, routerTag);
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        emitter().sendWillDisappear(routerName, routerTag);
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        emitter().sendDidDisappear(routerName, routerTag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ixvizoEventEmitter is non-null only after onCreateView has run, so a fragment that never
        // built its view sends no destroy event.
        if (ixvizoEventEmitter != null) {
            emitter().sendDealLoc(routerName, routerTag);
        }
    }

    public ReactRootView startRNRootApplication(Activity activity, OPRNRouterViewParams params) {
        ReactRootView reactRootView = new ReactRootView(activity);
        // A route without params gets an empty Bundle so the keys below can be added; the passed
        // params object is changed in place.
        if (params.mRNRouterParams == null) {
            params.mRNRouterParams = new Bundle();
        }
        params.mRNRouterParams.putString("routerName", params.mRNRouterName);
        // 1 when the host activity is the root of its task, otherwise 0.
        params.mRNRouterParams.putInt("nativeRoot", activity.isTaskRoot() ? 1 : 0);
        // For route "Home" this gives "Home-" plus the result of getRandomString(10) plus
        // "-Android". The same tag goes to JavaScript as "routertag" and with every lifecycle
        // event, so the screen's events can be matched to it.
        routerTag = params.mRNRouterName + "-" + AndroidHelper.getRandomString(10) + "-Android";
        Log.d("OPRNBaseActivity", "routerTag:" + routerTag);
        params.mRNRouterParams.putString("routertag", routerTag);
        reactRootView.startReactApplication(mReactInstanceManager, params.mRNRouterName, params.mRNRouterParams);
        return reactRootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @Deprecated
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

}
