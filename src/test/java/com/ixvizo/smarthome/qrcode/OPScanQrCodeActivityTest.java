/*
 * Exercises OPScanQrCodeActivity, whose answers reach the static OnCallBack that listen installs
 * and are recorded in the answers list. Pictures are real PNG files with a QR code drawn by ZXing,
 * which is why native graphics mode is on. They reach the activity either as a camera frame, by
 * naming the file in the CameraScan.FRAME_PROPERTY system property, or as a photo picked through
 * the image picker, read through the ShadowImagesMedia shadow. Answers and toasts arrive later
 * than the triggering call, so waitFor alternates between advancing the main looper and sleeping
 * until the expected change shows up.
 */
package com.ixvizo.smarthome.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixvizo.smarthome.R;
import com.king.camera.scan.CameraScan;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowImagesMedia.class)
public class OPScanQrCodeActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** What the JS promise would get: the text, or "rejected". */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        // The callback is installed through a static setter, so each test replaces the previous
        // test's listener with one bound to its own answers list.
        OPScanQrCodeActivity.setOnCallBack(new OPScanQrCodeActivity.OnCallBack() {
            @Override
            public void onCallBackSuccess(String result) {
                answers.add(result);
            }

            @Override
            public void onCallBackFail() {
                // A failure carries no text, so it is recorded as the fixed word rejected, which
                // the manual input test expects.
                answers.add("rejected");
            }
        });
    }

    @After
    public void noCameraPicture() {
        // Clearing the property keeps one test's frame picture from being scanned by later tests
        // that open the scanner.
        System.clearProperty(CameraScan.FRAME_PROPERTY);
    }

    /** A picture file: a QR code holding text, or plain grey when text is null. */
    private File picture(String text) throws Exception {
        // 300 by 300 pixels matches the size asked of QRCodeWriter below, so each matrix position
        // maps to exactly one pixel in the loops.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) {
                    // Set matrix positions are drawn black and the rest white, which overwrites
                    // the grey fill completely when a code is present.
                    bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect and the drawn modules
            // keep sharp edges for decoding.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static OPScanQrCodeActivity open(String inputFlag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OPScanQrCodeActivity.class)
                .putExtra("title", "Scan the code on the lamp").putExtra("buttonTitle", "Enter it").putExtra("inputFlag", inputFlag);
        // setup runs create, start and resume, so the returned activity is already showing and has
        // asked for any missing permission.
        return Robolectric.buildActivity(OPScanQrCodeActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds of wall time; each round moves the main looper's clock 100 ms
        // forward to release delayed posts, then sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void opensWithTitleAndManualInputButton() {
        OPScanQrCodeActivity activity = open("manual");
        // The viewfinder's id is looked up by name at run time instead of through R; its content
        // description must carry the title extra.
        int viewfinder = activity.getResources().getIdentifier("viewfinderView", "id", activity.getPackageName());
        assertEquals("Scan the code on the lamp", activity.findViewById(viewfinder).getContentDescription());
        Button input = activity.findViewById(R.id.inputButton);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals("Enter it", input.getText().toString());
        // A second activity opened without the manual flag hides the input button entirely.
        assertEquals(View.GONE, open("").findViewById(R.id.inputButton).getVisibility());
    }

    @Test
    public void frameWithQrCodeClosesAndAnswersItsText() throws Exception {
        // The frame property points the camera scan at this file, so a code is decoded without a
        // camera; CAMERA is granted first, since without it the activity requests the permission,
        // as the last test shows.
        System.setProperty(CameraScan.FRAME_PROPERTY, picture("LAMP-4F2A").getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OPScanQrCodeActivity activity = open("");
        waitFor(() -> !answers.isEmpty());
        assertTrue(activity.isFinishing());
        // Comparing against a one-item list also checks that only one answer had arrived by then.
        assertEquals(List.of("LAMP-4F2A"), answers);
    }

    private static void pick(OPScanQrCodeActivity activity, File picture) {
        // Clicking the photo button must start the system photo picker for a result; the test then
        // answers that request directly with a file uri.
        activity.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void pickedPictureIsDecodedOrRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        OPScanQrCodeActivity activity = open("");
        pick(activity, picture(null));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A grey picture decodes as an image but holds no code: the activity shows the qrCodeError
        // toast and stays open, which the second pick below relies on.
        assertEquals(activity.getString(R.string.qrCodeError), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        pick(activity, picture("https://example.com/device?sn=88"));
        waitFor(() -> !answers.isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(List.of("https://example.com/device?sn=88"), answers);
    }

    @Test
    public void manualInputAndBackCloseWithTheirAnswers() throws Exception {
        OPScanQrCodeActivity activity = open("manual");
        // The input button answers with the inputFlag value itself, here manual, as the last
        // assertion shows.
        activity.findViewById(R.id.inputButton).performClick();
        waitFor(() -> !answers.isEmpty());
        assertTrue(activity.isFinishing());

        OPScanQrCodeActivity second = open("manual");
        // Back ends the second screen through the fail callback, recorded as rejected, so the list
        // ends up with both answers in order.
        second.findViewById(R.id.back).performClick();
        waitFor(() -> answers.size() == 2);
        assertTrue(second.isFinishing());
        assertEquals(List.of("manual", "rejected"), answers);
    }

    @Test
    public void asksForTheCameraWhenMissing() {
        OPScanQrCodeActivity activity = open("");
        // No permission was granted in this test, so opening the scanner requests CAMERA alone.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
