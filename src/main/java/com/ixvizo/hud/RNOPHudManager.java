/*
 * Shows a loading spinner, a short toast and two kinds of bottom modal for JavaScript by attaching
 * views to the current activity's content FrameLayout. Each show or hide call posts its work to
 * the UI thread with runOnUiThread. The views are cached in fields and reused, and the loadingShow
 * and modalShow flags record whether a view is attached, so a repeated show only refreshes content
 * instead of adding the view twice. A cached view still attached to an earlier activity's frame is
 * detached and built again on the current one. Modal answers reach JavaScript by resolving the
 * call's promise with whether confirm was chosen.
 */
package com.ixvizo.hud;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ixvizo.hud.bean.ApModalBean;

import java.util.Timer;
import java.util.TimerTask;

public class RNOPHudManager extends ReactContextBaseJavaModule {

    /**
     * JavaScript finds this module under this name, which getName returns.
     */
    private final static String NAME = "RNOPHudManager";
    private static final String TAG = "OPHudAndroid";
    /**
     * Modes for showLoadingView: LOADING keeps the animation running until hideLoading is called,
     * while TOAST hides the animation and removes the view after 1500 ms.
     */
    private static final int SHOW_TYPE_LOADING = 0, SHOW_TYPE_TOAST = 1;
    /**
     * Shared by the loading view and both modals when they are attached; showLoadingView sets its
     * gravity to bottom-center on every call.
     */
    private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private final FrameLayout.LayoutParams layoutParamsModal = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private final ReactApplicationContext mContext;
    private final Timer mTimer;
    private OPLoadingView loadingView;


    private OPModalView modalView;
    private OPFindAPDeviceModalView opFindAPDeviceModalView;
    /**
     * True while loadingView is attached; it guards addView, so a second show only changes the
     * title. It is volatile, so a write made on the UI thread is seen by other threads.
     */
    private volatile boolean loadingShow = false;
    /**
     * One flag shared by both modal views; it is set after the first addView and cleared when a
     * modal is removed.
     */
    private volatile boolean modalShow = false;
    /**
     * Held by showLoadingView and hideLoadingView only while they post their UI runnables.
     */
    private final Object lock = new Object();

    public RNOPHudManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mTimer = new Timer();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Cancelling the timer ends its background thread and drops any scheduled hide when the
        // React instance is torn down.
        mTimer.cancel();
        super.onCatalystInstanceDestroy();
    }


    @ReactMethod
    public void showLoading(String title) {
        Log.d(TAG, "showLoading");
        showLoadingView(SHOW_TYPE_LOADING, title);
    }

    @ReactMethod
    public void hideLoading() {
        Log.d(TAG, "hideLoading");
        hideLoadingView();
    }


    @ReactMethod
    public void showToast(String title) {
        Log.d(TAG, "showToast");
        showLoadingView(SHOW_TYPE_TOAST, title);
    }

    @ReactMethod
    public void hideToast() {
        Log.d(TAG, "hideToast");
        hideLoadingView();
    }


    /**
     * Same path as showToast: the message shows without animation and is removed after 1500 ms.
     */
    @ReactMethod
    public void showError(String title) {

        Log.d(TAG, "showError");

        showLoadingView(SHOW_TYPE_TOAST, title);

    }


    /**
     * 显示对话框
     */
    @ReactMethod
    public void showNativeModal(ReadableMap params, Promise promise) {
        String title = params.getString("title");
        String cancelTitle = params.getString("cancelTitle");
        String confirmTitle = params.getString("confirmTitle");
        String iconUrl = params.getString("iconUrl");
        // With no current activity nothing is shown and the promise stays pending.
        Activity currentActivity = mContext.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> {
                FrameLayout frameLayout = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                layoutParamsModal.gravity = Gravity.BOTTOM;
                // A modal left on an earlier activity must be dropped first, or the null check
                // below would reuse a view whose parent is another window.
                removeModalsOfOtherActivity(frameLayout);
                // The view is built once and kept; updateContent swaps in the new texts and
                // callback on each call.
                if (modalView == null) {
                    modalView = new OPModalView(currentActivity);
                }
                modalView.updateContent(title, iconUrl, cancelTitle, confirmTitle, new OPModalView.Callback() {
                    @Override
                    public void callback(boolean isConfirm) {
                        // The view is removed in a later UI-thread task, and the promise gets true
                        // for confirm or false for cancel.
                        hideModal();
                        promise.resolve(isConfirm);
                        Log.d(TAG, "点击了确认:" + isConfirm);
                    }

                });
                // Only the first show attaches the view; while it is attached, later calls just
                // update what it shows.
                if (!modalShow) {
                    frameLayout.addView(modalView, layoutParams);
                    modalShow = true;
                }

            });
        }
    }


    //显示查找AP对话框
    @ReactMethod
    public void showNativeFindDeviceModal(ReadableMap params,  Promise promise) {
        //解析数据
        ApModalBean apModalBean = ApModalBean.parseReadableMap(params);
        Activity currentActivity = mContext.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> {
                FrameLayout frameLayout = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                layoutParamsModal.gravity = Gravity.BOTTOM;
                removeModalsOfOtherActivity(frameLayout);
                if (opFindAPDeviceModalView == null) {
                    opFindAPDeviceModalView = new OPFindAPDeviceModalView(currentActivity);
                }
                opFindAPDeviceModalView.updateContent(apModalBean, new OPFindAPDeviceModalView.Callback() {
                    @Override
                    public void callback(boolean isConfirm) {
                        //隐藏后销毁实例 清除
                        ViewParent parent = opFindAPDeviceModalView.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(opFindAPDeviceModalView);
                        }
                        modalShow = false;
                        opFindAPDeviceModalView = null;
                        promise.resolve(isConfirm);
                        Log.d(TAG, "点击了确认:" + isConfirm);
                    }
                });
                if (!modalShow) {
                    frameLayout.addView(opFindAPDeviceModalView, layoutParams);
                    modalShow = true;
                }

            });
        }
    }


    /**
     * A modal still attached to an earlier activity's content frame (left there unanswered) is
     * taken off and dropped, to be built again on the current activity, so it no longer counts as
     * showing.
     */
    private void removeModalsOfOtherActivity(FrameLayout frameLayout) {
        // A modal whose parent is this frame is kept. One under another activity's frame is
        // removed and nulled, and the flag is reset so the caller attaches a new view.
        if (modalView != null && modalView.getParent() instanceof ViewGroup && modalView.getParent() != frameLayout) {
            ((ViewGroup) modalView.getParent()).removeView(modalView);
            modalView = null;
            modalShow = false;
        }
        if (opFindAPDeviceModalView != null && opFindAPDeviceModalView.getParent() instanceof ViewGroup
                && opFindAPDeviceModalView.getParent() != frameLayout) {
            ((ViewGroup) opFindAPDeviceModalView.getParent()).removeView(opFindAPDeviceModalView);
            opFindAPDeviceModalView = null;
            modalShow = false;
        }
    }

    /**
     * Acts only when a modal is flagged as shown and modalView exists. It removes the view from
     * the current activity's content frame but keeps the field for reuse.
     */
    private void hideModal() {
        Activity currentActivity = mContext.getCurrentActivity();
        if (modalShow && currentActivity != null && modalView != null) {
            currentActivity.runOnUiThread(() -> {
                modalShow = false;
                FrameLayout frameLayout = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                frameLayout.removeView(modalView);
            });
        }
    }

    /**
     * Runs hideLoadingView on the timer thread after 1500 ms; that is allowed because
     * hideLoadingView posts its own work to the UI thread.
     */
    private void delayHideLoading() {
        Log.d(TAG, "delayHideLoading");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "delay to HideLoading");
                hideLoadingView();
            }
        }, 1500);

    }


    /**
     * 显示loading
     */
    private void showLoadingView(int showType, String title) {// 显示状态  弹框显示的内容
        // The activity is read at call time; if none is current, the call does nothing.
        Activity currentActivity = mContext.getCurrentActivity();


        if (currentActivity != null) {
            synchronized (lock) {
                currentActivity.runOnUiThread(() -> {
                    // Closes the soft keyboard before the overlay appears.
                    hideKeyboard(currentActivity);
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    FrameLayout frameLayout = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);//获取父布局，用于挂载动画布局控件

                    if (loadingView == null) {
                        // 第一次loading进行初始化
                        loadingView = new OPLoadingView(currentActivity);
                    } else {
                        // 判断loading view父布局是否是 父布局frameLayout；
                        ViewParent loadingParent = loadingView.getParent();
                        // Example: loading shown on activity A, then a new activity B opens. The
                        // parent is A's frame, not B's, so the view is detached and rebuilt for B.
                        if (loadingParent != null && loadingParent != frameLayout) {
                            // loading view 依然处于前一个Activity 需要删除后销毁，在进行初始化。
                            ViewGroup removeGroup = (ViewGroup) loadingParent;
                            removeGroup.removeView(loadingView);
                            loadingView = null;
                            loadingView = new OPLoadingView(currentActivity);
                            // Clearing the flag lets the rebuilt view be attached further down.
                            setLoadingShow(false);
                        }
                    }

                    loadingView.updateTitle(title);
                    if (showType == SHOW_TYPE_LOADING) {//loading状态下
                        loadingView.showAnimView();
                    } else {//toast状态下
                        //隐藏动画
                        loadingView.hideAnimView();
                        // 延时 自动取消
                        loadingView.postDelayed(this::hideLoadingView, 1500);
                    }
                    // Example: showLoading("A") then showLoading("B") adds the view once; the
                    // second call sees loadingShow true and only changes the title.
                    if (!loadingShow) {
                        frameLayout.addView(loadingView, layoutParams);//将动画许需添加到父布局中
                        setLoadingShow(true);
                    }
                });
            }
        }
    }


    /**
     * 隐藏loading
     */
    private void hideLoadingView() {

        // Removal targets the current activity's content frame, and the flag is cleared whenever a
        // loading view exists.
        Activity currentActivity = mContext.getCurrentActivity();

        if (currentActivity != null) {
            synchronized (lock) {
                currentActivity.runOnUiThread(() -> {
                    FrameLayout frameLayout = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);//获取父布局，用于挂载动画布局控件
                    if (loadingView != null) {
                        frameLayout.removeView(loadingView);//移除加载动画
                        setLoadingShow(false);
                    }
                });
            }
        }
    }

    /**
     * 强制隐藏键盘
     */
    private void hideKeyboard(Activity activity) {
        InputMethodManager inputMethod = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the window's decor exists; in that case there is no
        // window token and the keyboard is left alone.
        View decorView = activity.getWindow().peekDecorView();
        if (null != decorView) {
            inputMethod.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }

    /**
     * Single writer for loadingShow, used by both the show and hide paths.
     */
    private void setLoadingShow(boolean loadingShow) {
        this.loadingShow = loadingShow;
    }

}
