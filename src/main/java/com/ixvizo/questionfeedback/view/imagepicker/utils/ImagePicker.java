/*
 * Collects picker options on one shared instance through chained setters, and start hands them to
 * ImagePickerActivity as intent extras keyed by the activity's EXTRA constants. The instance is
 * static and no option is reset, so a value set by an earlier caller stays in force until changed.
 * Set every option you need before calling start. The chosen paths arrive in the calling
 * activity's onActivityResult under the given request code.
 */
package com.ixvizo.questionfeedback.view.imagepicker.utils;

import android.app.Activity;
import android.content.Intent;

import com.ixvizo.questionfeedback.view.imagepicker.ImagePickerActivity;

import java.util.ArrayList;

/**
 * Options of the picture picker; start opens ImagePickerActivity, which returns the chosen
 * paths under "selectItems".
 */
public class ImagePicker {

    /**
     * A single instance serves the whole process.
     */
    private static final ImagePicker INSTANCE = new ImagePicker();

    private String title;
    private boolean showCamera;
    private boolean showImage = true;
    private boolean showVideo;
    private boolean filterGif;
    /**
     * Matches the activity's own default of one pick.
     */
    private int maxCount = 1;
    private boolean singleType;
    /**
     * Sent as the preselected paths; the picker starts with them ticked and includes them in its
     * result unless unticked.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImagePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public ImagePicker showImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }

    public ImagePicker showVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }

    public ImagePicker filterGif(boolean filterGif) {
        this.filterGif = filterGif;
        return this;
    }

    public ImagePicker setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** With true, pictures and videos cannot be chosen together. */
    public ImagePicker setSingleType(boolean singleType) {
        this.singleType = singleType;
        return this;
    }

    public ImagePicker setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(ImagePickerActivity.EXTRA_TITLE, title);
        intent.putExtra(ImagePickerActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(ImagePickerActivity.EXTRA_SHOW_IMAGE, showImage);
        intent.putExtra(ImagePickerActivity.EXTRA_SHOW_VIDEO, showVideo);
        intent.putExtra(ImagePickerActivity.EXTRA_FILTER_GIF, filterGif);
        intent.putExtra(ImagePickerActivity.EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(ImagePickerActivity.EXTRA_SINGLE_TYPE, singleType);
        // The activity reads this extra back as its starting selection.
        intent.putStringArrayListExtra(ImagePickerActivity.EXTRA_SELECTED, imagePaths);
        activity.startActivityForResult(intent, requestCode);
    }
}
