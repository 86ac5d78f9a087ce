/*
 * Thumbnail of the map, loaded by Glide from url, with an arrow bitmap drawn over it to mark where
 * the main map is scrolled. onDraw reads the main map's matrix rectangle through mapViewContainer
 * and turns the scrolled offset into a position across the thumbnail, so injectMapViewContainer
 * must run before the first draw. updateTranslation and onMapViewLoadFinish both end in
 * invalidate, which triggers a redraw with the current position.
 */
package com.ixvizo.room.mapview.view.mapTools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.ixvizo.room.mapview.R;
import com.ixvizo.room.mapview.utils.AppUtils;
import com.ixvizo.room.mapview.view.IMapImageView;
import com.ixvizo.room.mapview.view.MapViewContainer;

public class SmallMapViewImage extends AppCompatImageView {

    /**
     * Static, so every instance shares one Paint; onDraw resets it before each use.
     */
    public static Paint paint = new Paint();

    /**
     * Decoded once for each instance when it is constructed.
     */
    public Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.small_mapview_arrow);

    /**
     * Static and replaced by onMapViewLoadFinish, so the last map to finish loading sets it for
     * all instances.
     */
    public static RectF initRectF = new RectF();

    public String url;

    public MapViewContainer mapViewContainer;

    public SmallMapViewImage(Context context) {
        this(context,null);
    }

    public SmallMapViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(String url){
        this.url = url;
        if(!TextUtils.isEmpty(url)){
            // An empty or null url clears the image instead of loading one.
            Glide.with(this).load(url).into(this);
        }else{
            this.setImageBitmap(null);
        }
    }

    public void updateTranslation(){
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        IMapImageView mapView = this.mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().getMapView();

        Drawable drawable = mapView.getDrawable();

        // Without a map image there is nothing to place the arrow against, so only the thumbnail
        // is drawn.
        if(drawable == null) {
            return;
        }

        paint.reset();

        paint.setAntiAlias(true);

        paint.setColor(Color.RED);

        RectF curRectF = mapView.getMatrixRect();

        // At or below the adaptive scale the arrow moves only horizontally and stays vertically
        // centred; above it, the arrow follows both axes.
        if(mapView.getDrawableScale() <= mapView.getScaleAdaptive()) {

            int smallMapViewImageIconW = arrowBitmap.getWidth();

            int smallMapViewImageIconH = arrowBitmap.getHeight();

            // Scrolled offset divided by scrollable range. For example, left -300, map width 1600
            // and view width 1000 give 300 / 600 = 0.5, so the arrow sits halfway along the free
            // width. If the map is no wider than the view, there is no scrollable range: the map
            // is centred, so the arrow is too.
            float rangeX = curRectF.width() - mapView.getView().getMeasuredWidth();
            float ratioX = rangeX > 0 ? Math.abs(curRectF.left) / rangeX : 0.5f;

            float ratioY = Math.abs(curRectF.top) / (curRectF.height() - mapView.getView().getMeasuredHeight());

            // The arrow can travel the view's width minus its own, so a ratio of 1 puts its right
            // edge on the view's right edge.
            final float smallMapViewImageIconTranslationX = ratioX * (this.getMeasuredWidth() - smallMapViewImageIconW);

            final float smallMapViewImageIconTranslationY = ratioY * (this.getMeasuredHeight() - smallMapViewImageIconH);

            canvas.drawBitmap(arrowBitmap, smallMapViewImageIconTranslationX, (this.getMeasuredHeight() - smallMapViewImageIconH) / 2, paint);

        } else {

            int smallMapViewImageIconW = arrowBitmap.getWidth();
            int smallMapViewImageIconH = arrowBitmap.getHeight();

            float ratioX = Math.abs(curRectF.left) / (curRectF.width() - mapView.getView().getMeasuredWidth());

            // Same as ratioX but for height: top -200, map height 1400 and view height 1000 give
            // 200 / 400 = 0.5.
            float ratioY = Math.abs(curRectF.top) / (curRectF.height() - mapView.getView().getMeasuredHeight());

            final float smallMapViewImageIconTranslationX = ratioX * (this.getMeasuredWidth() - smallMapViewImageIconW);

            final float smallMapViewImageIconTranslationY = ratioY * (this.getMeasuredHeight() - smallMapViewImageIconH);

            canvas.drawBitmap(arrowBitmap,smallMapViewImageIconTranslationX, smallMapViewImageIconTranslationY , paint);

        }
    }

    public void onMapViewLoadFinish() {
        IMapImageView mapView = this.mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().getMapView();

        // The field is written before the null check, so a null rectangle also replaces the
        // previous one.
        initRectF = mapView.getMatrixRect();

        if(initRectF == null) {
            return;
        }

        Log.d("netlog-", "SmallMapViewImage-onMapViewLoadFinish:" + initRectF.toString()+"----"+ (initRectF.width() / 2)+"--"+(initRectF.height() / 2));


        invalidate();

    }

    public void updateFrame() {
        Activity activity = AppUtils.getActivityFromView(this);

        // Reloads only with a non-empty url and a live activity; a null result from
        // AppUtils.getActivityFromView also skips the load.
        if(!TextUtils.isEmpty(this.url) && activity != null && !activity.isDestroyed() && !activity.isFinishing()){
            Glide.with(this).load(this.url).into(this);
        }
    }

    public void injectMapViewContainer(MapViewContainer mapViewContainer) {
        this.mapViewContainer = mapViewContainer;
    }
}
