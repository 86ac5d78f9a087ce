/*
 * Ties an activity's lifecycle to the shared React instance and to JS. onCreate fetches the
 * manager and starts creating the context in the background if no one has; startRNRootApplication
 * mounts a route and draws a unique routerTag. Each lifecycle callback then forwards host resume,
 * pause or destroy to the manager and emits the matching container event. routerName is protected
 * and never assigned here, so events flow only once a subclass sets it, and they reach JS only
 * once the context exists.
 */
package com.ixvizo.oprnbase.base;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.ixvizo.oprnbase.AndroidHelper;
import com.ixvizo.oprnbase.IxvizoEventEmitter;
import com.ixvizo.oprnbase.IxvizoReactInstanceManager;
import com.ixvizo.oprnbase.module.OPRNRouterViewParams;

/**
 * An activity of React Native pages. It starts the React instance if none runs, reports itself to it
 * as the current activity, and sends the life cycle of the route it shows (routerName) to JS.
 */
public class OPRNBaseActivity extends AppCompatActivity {
    protected String routerName;
    /**
     * Set by startRNRootApplication; null until then, and sent as null in events before that.
     */
    private String routerTag;
    private ReactInstanceManager mReactInstanceManager;
    private IxvizoEventEmitter ixvizoEventEmitter;
    private ReactRootView mReactRootView;
    /**
     * Becomes true once the emitter has been rebuilt with a live context, so later calls skip the
     * check.
     */
    private boolean emitterHasContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReactInstanceManager = IxvizoReactInstanceManager.getInstance().getManager(this);
        // Prevents a second background creation when another activity has already started one on
        // the shared manager.
        if (!mReactInstanceManager.hasStartedCreatingInitialContext()) {
            mReactInstanceManager.createReactContextInBackground();
        }
        // If creation has only just started, the context is null here and this emitter drops
        // events until emitter() replaces it.
        ixvizoEventEmitter = new IxvizoEventEmitter(mReactInstanceManager.getCurrentReactContext());
    }

    private IxvizoEventEmitter emitter() {
        // Swaps in an emitter bound to the real context the first time one exists; after that the
        // same emitter is reused even if the context later changes.
        if (!emitterHasContext && mReactInstanceManager.getCurrentReactContext() != null) {
            ixvizoEventEmitter = new IxvizoEventEmitter(mReactInstanceManager.getCurrentReactContext());
            emitterHasContext = true;
        }
        return ixvizoEventEmitter;
    }

    /** A root view running route params.mRNRouterName, with routerName, nativeRoot and routertag added to its params. */
    public ReactRootView startRNRootApplication(OPRNRouterViewParams params) {
        mReactRootView = new ReactRootView(this);
        // The route may come without a Bundle; one is made so the keys below always have somewhere
        // to go.
        if (params.mRNRouterParams == null) {
            params.mRNRouterParams = new Bundle();
        }
        params.mRNRouterParams.putString("routerName", params.mRNRouterName);
        // 1 when this activity is the root of its task, so nothing of the app lies beneath it,
        // else 0.
        params.mRNRouterParams.putInt("nativeRoot", isTaskRoot() ? 1 : 0);
        // Route name, ten random letters or digits and a platform suffix, e.g.
        // "Home-aB3dE5gH7j-Android", so two containers of the same route get different tags.
        routerTag = params.mRNRouterName + "-" + AndroidHelper.getRandomString(10) + "-Android";
        Log.d("OPRNBaseActivity", "routerTag:" + routerTag);
        params.mRNRouterParams.putString("routertag", routerTag);
        // All keys must be in the Bundle before this call, which hands them to JS as the app's
        // initial props.
        mReactRootView.startReactApplication(mReactInstanceManager, params.mRNRouterName, params.mRNRouterParams);
        return mReactRootView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (routerName != null) {
            emitter().sendWillAppear(routerName, routerTag);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this activity the manager's current host; onHostPause below undoes it.
        mReactInstanceManager.onHostResume(this);
        if (routerName != null) {
            emitter().sendDidAppear(routerName, routerTag);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReactInstanceManager.onHostPause(this);
        if (routerName != null) {
            emitter().sendWillDisappear(routerName, routerTag);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (routerName != null) {
            emitter().sendDidDisappear(routerName, routerTag);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReactRootView != null) {
            // Unmounts only this root's JS app; the shared instance stays for other activities.
            mReactRootView.unmountReactApplication();
        }
        mReactInstanceManager.onHostDestroy(this);
        if (routerName != null) {
            // dealloc goes out after the root has been unmounted.
            emitter().sendDealLoc(routerName, routerTag);
        }
    }
}
