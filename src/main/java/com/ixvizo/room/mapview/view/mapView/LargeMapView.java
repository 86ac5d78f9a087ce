/*
 * Shows a large map image as a tiled, zoomable view and connects it to a MapViewContainer, which
 * must be supplied through injectMapViewContainer before the image becomes ready or the view is
 * tapped. An image URL is downloaded to a file with Glide and then handed to the tiling base
 * class. Once the base class reports ready, the small map view is told and an initial-scale event
 * is sent. Scale and center changes are turned into an on-screen image rectangle and passed to the
 * OnMapViewListener. Single taps open a marker-adding or marker-moving overlay depending on flags
 * held by the container, and zoom calls are filtered by the canZoomIn and canZoomOut flags.
 */
package com.ixvizo.room.mapview.view.mapView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixvizo.room.mapview.event.MapViewInitializeScaleEvent;
import com.ixvizo.room.mapview.model.Polygon;
import com.ixvizo.room.mapview.view.IMapImageView;
import com.ixvizo.room.mapview.view.MapViewContainer;
import com.ixvizo.room.mapview.view.MapViewHelp;
import com.ixvizo.room.mapview.view.addMarker.AddMarkerView;
import com.ixvizo.room.mapview.view.listener.OnMapViewListener;
import com.ixvizo.room.mapview.view.mapView.subscaleimage.ImageSource;
import com.ixvizo.room.mapview.view.mapView.subscaleimage.SubsamplingScaleImageView;
import com.ixvizo.room.mapview.view.moveMarker.MoveMarkerView;

import java.io.File;
import java.util.List;

public class LargeMapView extends SubsamplingScaleImageView implements IMapImageView {

    private MapViewContainer mapViewContainer;
    private OnMapViewListener onMapViewListener;
    /**
     * Reused for every center-change log line instead of building a new buffer each time, and
     * cleared before each use.
     */
    private StringBuffer sb = new StringBuffer();
    /**
     * Gate for tap-to-add, checked together with the container's mode flags in onSingleTapClick.
     */
    private boolean enableSingleAddMarker = true;
    private boolean canZoomOut = true;
    /**
     * Starts false, so zoomIn does nothing until setCanZoomIn(true) is called, while zoomOut works
     * by default.
     */
    private boolean canZoomIn = false;
    /**
     * Counts background image requests so that only the latest download is applied.
     */
    private int loadGeneration = 0;

    public LargeMapView(Context context) {
        this(context,null);
    }

    public LargeMapView(Context context, AttributeSet attr) {
        super(context, attr);
        setDebug(false);
        setMinimumScaleType(SCALE_TYPE_CENTER_CROP);
        // The load callbacks only log, except onReady, which is where the initial scale is read
        // and reported.
        setOnImageEventListener(new OnImageEventListener() {
            @Override
            public void onReady() {
                Log.d("netlog-", "onReady");
                mapViewContainer.getMapContainer().getMapToolsView().getsmallMapViewImage().onMapViewLoadFinish();
                // The event carries the container's event id and the scale in effect when the
                // image became ready.
                MapViewHelp.sendEventMessageToRN(mapViewContainer,new MapViewInitializeScaleEvent(mapViewContainer.getEventId(),getScale()));
            }

            @Override
            public void onImageLoaded() {
                Log.d("netlog-", "onReonImageLoadedady");
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                Log.d("netlog-", "onPreviewLoadError"+e.getMessage());

            }

            @Override
            public void onImageLoadError(Exception e) {
                Log.d("netlog-", "onImageLoadError"+e.getMessage());
            }

            @Override
            public void onTileLoadError(Exception e) {
                Log.d("netlog-", "onTileLoadError"+e.getMessage());
            }

            @Override
            public void onPreviewReleased() {
                Log.d("netlog-", "onReonImageLoadedady");
            }
        });

       setOnStateChangedListener(new OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                if(onMapViewListener!=null){
                    // The listener receives the image's on-screen rectangle rather than the raw
                    // scale, so it can place overlays from one value; the true flag is passed
                    // unchanged to onScale.
                    RectF target = getMatrixRect();
                    onMapViewListener.onScale(target,true);
                }
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
               final RectF rectF = getMatrixRect();
               // Clear the shared buffer so the log line holds only this call's values.
               sb.setLength(0);
               Log.d("netlog-onCenterChanged", sb.append("scale:").append(getScale())
                       .append("rectf:").append(rectF.toString())
                       .append("width:").append(rectF.width())
                       .append("height:").append(rectF.height())
                       .append("targetWidth:").append(getSWidth()*getScale())
                       .append("targetHeight:").append(getSHeight()*getScale())
                       .append("viewWidth:").append(getMeasuredWidth()).toString());
                // Only the rectangle's top-left corner is forwarded as the translation.
                if(onMapViewListener!=null){
                    onMapViewListener.onTranslate(rectF.left,rectF.top,true);
                }
            }
        });
    }

    /**
     * The overlay fills the whole container and gets the tap point in view coordinates; it is
     * added to the container, not to this view, so it sits over the map.
     */
    public void addMarkerPointView(MotionEvent event){
        AddMarkerView addMarkerView = new AddMarkerView(getContext(),new PointF(event.getX(),event.getY()));
        addMarkerView.injectMapViewContainer(mapViewContainer);
        mapViewContainer.addView(addMarkerView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void addMoveMarkerPointView(MotionEvent event){
        MoveMarkerView moveMarkerView = new MoveMarkerView(getContext(),new PointF(event.getX(),event.getY()));
        moveMarkerView.injectMapViewContainer(mapViewContainer);
        mapViewContainer.addView(moveMarkerView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onSingleTapClick(MotionEvent event) {
        super.onSingleTapClick(event);
        // Taps before the image is ready add nothing here, although the base class still receives
        // them through super.
        if(isReady()){
            DispatchTouchMapViewContainer dispatchTouchMapViewContainer =  mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer();
            Log.d("netlog-", "onSingleTapUp:"+ enableSingleAddMarker+dispatchTouchMapViewContainer.isAggMarkerMode+
                    dispatchTouchMapViewContainer.isTouchInMarkerAndAggMarker+mapViewContainer.getMapContainer().isJoinPointAdjustmentMode);
            if(enableSingleAddMarker && !dispatchTouchMapViewContainer.isAggMarkerMode &&!mapViewContainer.getMapContainer().isJoinPointAdjustmentMode &&
                    !dispatchTouchMapViewContainer.isTouchInMarkerAndAggMarker){  // 满足添加单个点位的标志
                Log.d("netlog-", "进入添加单个点位模式");
                // In move-marker mode a tap places the marker being moved, but only when one is
                // selected; otherwise it falls back to adding a new point.
                if(dispatchTouchMapViewContainer.isMoveMarkerMode && dispatchTouchMapViewContainer.currentMoveMarker!=null){
                    addMoveMarkerPointView(event);
                }else{
                    addMarkerPointView(event);
                }
            }
        }
    }

    @Override
    public void setEnableTranslate(boolean canTranslate) {
        setPanEnabled(canTranslate);
    }

    @Override
    public void setEnableScale(boolean canScale) {
        setZoomEnabled(canScale);
    }

    @Override
    public void setEnableDoubleClickScale(boolean canDoubleClickScale) {
        setQuickScaleEnabled(canDoubleClickScale);
    }

    @Override
    public void setBackgroundImageUrl(String url) {
        final int generation = ++loadGeneration;
        // A null or empty URL clears both the image and the container instead of loading anything.
        if(TextUtils.isEmpty(url)){
            reset(false);
            mapViewContainer.reset();
        }else{
            // The file is fetched with submit(), so no view target is involved and the listener is
            // the only place the result is used. downloadOnly() caches the source data, so a local
            // file path gives a file as a URL does (asFile() fails on local sources).
            Glide.with(getContext()).downloadOnly().load(url).listener(new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    // Both callbacks post to the view's message queue so the listener and setImage
                    // are called on the UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(onMapViewListener!=null){
                                onMapViewListener.onLoadError(e);
                            }
                        }
                    });
                    // Returning false leaves Glide's own failure and success handling in place.
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(generation != loadGeneration) return;
                            // The container is reset before the new image is set, so its state
                            // from the previous map does not carry over.
                            mapViewContainer.reset();
                            Uri uri = Uri.fromFile(resource);
                            setImage(ImageSource.uri(uri));
                            if(onMapViewListener!=null){
                                onMapViewListener.onLoadFinish();
                            }
                        }
                    });
                    return false;
                }
            }).submit();
        }
    }

    @Override
    public void setPolygons(List<Polygon> polygons) {

    }

    @Override
    public RectF getMatrixRect() {
        RectF targetRect = new RectF();
        // getPanRemaining fills targetRect; its left and top are negated to give the image's
        // top-left in view coordinates, and right and bottom are rebuilt from the scaled source
        // size. For example, a 2000x1000 source at scale 0.5 with left 100 and top 40 written by
        // getPanRemaining gives left -100, top -40, right 900, bottom 460.
        getPanRemaining(targetRect);
        targetRect.left = -targetRect.left;
        targetRect.top = -targetRect.top;
        targetRect.right = getSWidth()*getScale()+targetRect.left;
        targetRect.bottom = getSHeight()*getScale()+targetRect.top;
        return targetRect;
    }

    @Override
    public float getDrawableScale() {
        return getScale();
    }

    @Override
    public Drawable getDrawable() {
        // Before the image is ready null is returned; afterwards a Drawable that draws nothing is
        // returned, so callers can read the source size through getIntrinsicWidth and
        // getIntrinsicHeight.
        if(isReady()){
            return new Drawable() {
                @Override
                public void draw(Canvas canvas) {

                }

                @Override
                public void setAlpha(int alpha) {

                }

                @Override
                public void setColorFilter(ColorFilter colorFilter) {

                }

                @Override
                public int getOpacity() {
                    return 0;
                }

                @Override
                public int getIntrinsicWidth() {
                    return getSWidth();
                }

                @Override
                public int getIntrinsicHeight() {
                    return getSHeight();
                }
            };
        }else {
            return null;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setMaxZoomScale(float scale) {
        setMaxScale(scale);
    }

    @Override
    public float getScaleMax() {
        return super.getMaxScale();
    }

    @Override
    public float getScaleMin() {
        return super.getMinScale();
    }

    /**
     * The adaptive scale is the same value as the minimum scale.
     */
    @Override
    public float getScaleAdaptive() {
        return super.getMinScale();
    }

    @Override
    public void injectMapViewContainer(MapViewContainer mapViewContainer) {
        // The container is used in onReady, in single taps and in image loading, so it must be set
        // before any of those run.
        this.mapViewContainer = mapViewContainer;
    }

    @Override
    public void enterPointAdjustmentMode() {

    }

    @Override
    public void exitPointAdjustmentMode() {

    }

    @Override
    public void animationToPosition(double x, double y) {
        // Recenters on the given point over 500 ms while keeping the current scale.
        animateScaleAndCenter(getScale(),new PointF((float) x, (float) y)).withDuration(500).start();
    }

    @Override
    public void zoomIn(float x, float y, float scale) {
        // Unlike animationToPosition, the target scale comes from the caller; the call is dropped
        // while zooming in is disabled.
        if(!canZoomIn) return;
        animateScaleAndCenter(scale,new PointF(x,y)).withDuration(500).start();
    }

    @Override
    public void zoomOut(float x, float y, float scale) {
        // Neither zoom method compares the target scale with the current one, so which flag
        // applies depends only on which method is called.
        if(!canZoomOut) return;
        animateScaleAndCenter(scale,new PointF(x,y)).withDuration(500).start();
    }

    @Override
    public void onAfterUpdateTransaction() {

    }

    @Override
    public void setOnMapViewListener(OnMapViewListener onMapViewListener) {
        this.onMapViewListener = onMapViewListener;
    }

    @Override
    public void setCanZoomIn(boolean canZoomIn) {
        this.canZoomIn = canZoomIn;
    }

    @Override
    public void setCanZoomOut(boolean canZoomOut) {
        this.canZoomOut = canZoomOut;
    }

    @Override
    public void setEnableSingleAddMarker(boolean enableSingleAddMarker){
        this.enableSingleAddMarker = enableSingleAddMarker;
    }
}
