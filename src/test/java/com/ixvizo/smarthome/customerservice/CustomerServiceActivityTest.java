/*
 * Starts CustomerServiceActivity with userId and url extras. It checks that the first child of the
 * content frame is a WebView whose last loaded URL equals the url extra, query string included.
 */
package com.ixvizo.smarthome.customerservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceActivityTest {

    @Test
    public void showsTheServicePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerServiceActivity.class)
                .putExtra("userId", "42").putExtra("url", "https://service.example/chat?lang=en");
        CustomerServiceActivity activity = Robolectric.buildActivity(CustomerServiceActivity.class, intent).setup().get();
        // The cast assumes the WebView is the content frame's first child; any other first child
        // throws ClassCastException here.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://service.example/chat?lang=en", shadowOf(page).getLastLoadedUrl());
    }
}
