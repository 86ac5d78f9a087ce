package com.ixvizo.room.mapview.view.mapView.subscaleimage;

import android.net.Uri;

// An image for SubsamplingScaleImageView; hands on to the library's (final) ImageSource.
public final class ImageSource {
    final com.davemorrissey.labs.subscaleview.ImageSource source;

    private ImageSource(com.davemorrissey.labs.subscaleview.ImageSource source) {
        this.source = source;
    }

    public static ImageSource uri(Uri uri) {
        return new ImageSource(com.davemorrissey.labs.subscaleview.ImageSource.uri(uri));
    }
}
