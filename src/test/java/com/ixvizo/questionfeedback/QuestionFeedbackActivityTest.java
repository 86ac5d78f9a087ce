/*
 * Robolectric tests of the question feedback form. A local FeedbackServer serves classification
 * and job data from a JSON file and stores each submitted form in a temporary folder. Its address
 * reaches the activity through a system property. open starts the activity with a user id and
 * waits until the job field has been filled from the server's answer, which is the sign that
 * loading is done. The tests cover the initial values, the pop-up pickers, field checks in their
 * order, adding photos through the system picker and through the app's own picker below Android
 * 13, a successful submit with zipped logs, and a failed one.
 */
package com.ixvizo.questionfeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.widget.GridView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvizo.questionfeedback.adapter.ImageAdapter;
import com.ixvizo.questionfeedback.common.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvizo.questionfeedback.utils.FileUtils;
import com.ixvizo.questionfeedback.utils.TimeUtils;
import com.ixvizo.smarthome.utils.LogUtils;
import com.ixvizo.questionfeedback.view.imagepicker.ImagePickerActivity;
import com.ixvizo.questionfeedback.view.pickerview.DateTimePickerView;
import com.ixvizo.questionfeedback.view.pickerview.PickerView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.feedback.FeedbackServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionFeedbackActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FeedbackServer server;
    private File forms;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which baseUrl then reports. Submitted forms are
        // written under the forms folder, one subfolder per feedback number.
        server = new FeedbackServer(0, new File("stubs/standin/feedback/cls_job.json"), forms = folder.newFolder("forms"));
        server.start();
        // The activity reads this property to reach the server, so it must be set before open.
        System.setProperty(Constants.KEY_BASEURL_SETTING, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps one test's server address from leaking into later tests.
        System.clearProperty(Constants.KEY_BASEURL_SETTING);
    }

    private QuestionFeedbackActivity open() {
        Bundle params = new Bundle();
        // This id is sent as the form's "uid", as the submit test checks.
        params.putString(QuestionFeedbackActivity.OPPLEID, "42");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionFeedbackActivity.class).putExtra("params", params);
        QuestionFeedbackActivity activity = Robolectric.buildActivity(QuestionFeedbackActivity.class, intent).setup().get();
        TextView job = activity.findViewById(R.id.tv_job);
        // The job text is filled only after the server answers, so waiting for it means loading
        // has finished.
        waitFor(() -> job.length() > 0);
        return activity;
    }

    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds with a failed assertion.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The looper is idled each round so callbacks posted from network threads run. The
            // short sleep gives the background work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String text(QuestionFeedbackActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithFirstClassificationJobAndLastFiveMinutes() throws Exception {
        // The expected start time is taken just before and just after opening, because the minute
        // may change between those reads and the activity's own read.
        String before = TimeUtils.calendarToString(TimeUtils.getCurrentTimeLessFiveMin());
        QuestionFeedbackActivity activity = open();
        String after = TimeUtils.calendarToString(TimeUtils.getCurrentTimeLessFiveMin());
        assertEquals("Device", text(activity, R.id.tv_classifyone));
        assertEquals("Cannot add the device", text(activity, R.id.tv_classifytwo));
        assertEquals("Home user", text(activity, R.id.tv_job));
        String start = text(activity, R.id.tv_questiontimestart);
        assertTrue(start, start.equals("From: " + before) || start.equals("From: " + after));
        Calendar end = Calendar.getInstance();
        // substring(6) drops the "From: " prefix. Adding five minutes to the start must give the
        // end, so by default the range covers the five minutes before opening.
        end.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(start.substring(6)));
        end.add(Calendar.MINUTE, 5);
        assertEquals("To: " + TimeUtils.calendarToString(end), text(activity, R.id.tv_questiontimeend));
    }

    @Test
    public void opensWhenTheFirstClassificationHasNoSubClassification() throws Exception {
        server.stop();
        // The test replaces the data file with one whose only classification has an empty list of
        // sub-classifications.
        File data = folder.newFile("cls_job.json");
        Files.write(data.toPath(), ("{\"en\":{\"qu\":[{\"id\":1,\"name\":\"Device\",\"subs\":[]}],"
                + "\"job\":[{\"id\":1,\"name\":\"Home user\"}]}}").getBytes("UTF-8"));
        // The new server reuses the forms folder of the first one.
        server = new FeedbackServer(0, data, forms);
        server.start();
        System.setProperty(Constants.KEY_BASEURL_SETTING, server.baseUrl());
        QuestionFeedbackActivity activity = open();
        assertEquals("Device", text(activity, R.id.tv_classifyone));
        assertEquals("Home user", text(activity, R.id.tv_job));
    }

    /** Opens the pop-up of a row, turns its wheel to position and confirms. */
    private static void pick(QuestionFeedbackActivity activity, int row, int position) {
        // Clicking a row opens its picker in a PopupWindow, which is read back through
        // Robolectric's latest-popup record.
        activity.findViewById(row).performClick();
        View popup = latestPopup();
        ((PickerView) popup.findViewById(R.id.pickview)).setValue(position);
        // The value is applied to its row only when confirm is tapped.
        popup.findViewById(R.id.tv_confirm).performClick();
    }

    private static View latestPopup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /**
     * A narrow screen qualifier, so assertWheelsShown proves the date and time wheels still get a
     * width there.
     */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void picksClassificationSubClassificationJobAndTimes() {
        QuestionFeedbackActivity activity = open();
        pick(activity, R.id.rl_classifyone, 1);
        assertEquals("App", text(activity, R.id.tv_classifyone));
        // Choosing another classification clears the sub-classification chosen before.
        assertEquals("", text(activity, R.id.tv_classifytwo));
        pick(activity, R.id.rl_classifytwo, 1);
        assertEquals("Scenes and schedules", text(activity, R.id.tv_classifytwo));
        pick(activity, R.id.rl_job, 2);
        assertEquals("Dealer", text(activity, R.id.tv_job));

        activity.findViewById(R.id.rl_questiontimestart).performClick();
        DateTimePickerView picker = latestPopup().findViewById(R.id.datePickerView);
        // The popup is laid out only after the looper runs, so sizes can be checked only after
        // this.
        shadowOf(Looper.getMainLooper()).idle();
        assertWheelsShown(picker);
        ((DatePicker) picker.getChildAt(0)).updateDate(2024, Calendar.MARCH, 5);
        ((TimePicker) picker.getChildAt(1)).setHour(9);
        ((TimePicker) picker.getChildAt(1)).setMinute(41);
        // Confirm writes the date and time chosen on the wheels to the start row as "From:
        // yyyy-MM-dd HH:mm", with a zero-padded hour.
        latestPopup().findViewById(R.id.tv_confirm).performClick();
        assertEquals("From: 2024-03-05 09:41", text(activity, R.id.tv_questiontimestart));
    }

    private static void assertWheelsShown(View view) {
        // Every visible NumberPicker anywhere in the tree must have a non-zero width. The method
        // recurses through all child views.
        if (view instanceof NumberPicker && view.isShown()) assertTrue(view.getWidth() > 0);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertWheelsShown(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void type(QuestionFeedbackActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps submit; taps less than a second apart are ignored by the form. */
    private static void submit(QuestionFeedbackActivity activity) {
        try {
            // Sleeping 1.1 s puts each tap past the form's one-second guard, even when taps follow
            // each other in a test.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        activity.findViewById(R.id.btn_confirm).performClick();
    }

    private static void fillValidForm(QuestionFeedbackActivity activity) {
        type(activity, R.id.et_questiondetail, "Lamp flickers");
        // Ticking device info reveals the SKU and MAC fields.
        activity.findViewById(R.id.ck_deviceinfo).performClick();
        type(activity, R.id.et_sku, "LX123456");
        type(activity, R.id.et_mac, "A4:C1:38:00:11:22");
        type(activity, R.id.et_name, "Ann");
        type(activity, R.id.et_phoneoremail, "ann@example.com");
    }

    @Test
    public void checksFieldsAndRefusesAWrongOne() {
        QuestionFeedbackActivity activity = open();
        fillValidForm(activity);
        // "Lamp flickers" has 13 characters, shown against the 500-character limit.
        assertEquals("13/500", text(activity, R.id.tv_questiondetail_num));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_deviceinfo).getVisibility());
        type(activity, R.id.et_phoneoremail, "ann@");
        // The hint for an invalid phone or email appears while typing, before any submit.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_tipphoneemail).getVisibility());

        submit(activity);
        assertEquals(activity.getString(R.string.input_right_phone_mail), ShadowToast.getTextOfLatestToast());
        // A refused submit starts no other screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusesEachWrongFieldInFormOrder() {
        QuestionFeedbackActivity activity = open();
        // The messages are listed in the order the form checks its fields. Each round submits,
        // expects the message for the first wrong field, and then corrects that field. Some
        // corrections deliberately leave the next field wrong: a 7-character SKU and a spaced
        // phone number are refused, while their 8-character and unspaced forms pass.
        String[] expected = {"input_detail_description", "input_sku_description", "input_mac_description",
                "please_input_name", "input_right_phone_mail"};
        Runnable[] fixes = {
                () -> { type(activity, R.id.et_questiondetail, "Lamp flickers");
                        activity.findViewById(R.id.ck_deviceinfo).performClick();
                        type(activity, R.id.et_sku, "LX12345"); },
                () -> type(activity, R.id.et_sku, "LX123456"),
                () -> type(activity, R.id.et_mac, "A4:C1:38:00:11:22"),
                () -> { type(activity, R.id.et_name, "Ann");
                        type(activity, R.id.et_phoneoremail, "+49 30 1234"); },
                () -> type(activity, R.id.et_phoneoremail, "+49301234567")};
        for (int i = 0; i < expected.length; i++) {
            submit(activity);
            // Each message is looked up by its string resource name.
            int id = activity.getResources().getIdentifier(expected[i], "string", activity.getPackageName());
            assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
            fixes[i].run();
        }
        // Without device information SKU and MAC are not checked.
        type(activity, R.id.et_sku, "");
        // Unticking device info means the SKU just emptied is no longer checked.
        activity.findViewById(R.id.ck_deviceinfo).performClick();
        // Clearing old toasts means a null result proves this submit showed none.
        ShadowToast.reset();
        submit(activity);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        waitFor(activity::isFinishing); // the form is sent: its answer must not reach the next test
    }

    @Test
    public void anotherClassificationNeedsItsOwnSubClassification() {
        QuestionFeedbackActivity activity = open();
        fillValidForm(activity);
        // Picking another classification clears the sub-classification, so the otherwise valid
        // form is refused.
        pick(activity, R.id.rl_classifyone, 1);
        submit(activity);
        assertEquals(activity.getString(R.string.select_problem_classify), ShadowToast.getTextOfLatestToast());
    }

    private File photo(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Each file holds "picture <name>", which lets a copy be matched to its source.
        Files.write(file.toPath(), ("picture " + name).getBytes());
        return file;
    }

    /** Taps the add tile and returns the system picker's choice. */
    private static void addPhotos(QuestionFeedbackActivity activity, File... photos) {
        RecyclerView grid = activity.findViewById(R.id.rcv_picselect);
        // The add tile is always the last item of the grid.
        int addTile = grid.getAdapter().getItemCount() - 1;
        View add = grid.findViewHolderForAdapterPosition(addTile).itemView.findViewById(R.id.iv_pic);
        assertTrue(add.getHeight() > 0); // a finger can reach the add tile
        add.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The add tile opens the system photo picker, limited to three images.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
        assertEquals(3, request.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        // The first Uri becomes the clip's first item, and the rest are appended in order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(photos[0]));
        for (int i = 1; i < photos.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(photos[i])));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // This hands the picker's answer back to the activity as if the user had chosen these
        // files.
        shadowOf(activity).receiveResult(request.intent, QuestionFeedbackActivity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsPhotosFromTheSystemPicker() throws Exception {
        QuestionFeedbackActivity activity = open();
        File unreadable = new File(folder.getRoot(), "gone.jpg");
        // gone.jpg is never written, so it cannot be read or copied.
        addPhotos(activity, photo("a.jpg"), photo("b.jpg"), unreadable);
        RecyclerView grid = activity.findViewById(R.id.rcv_picselect);
        // With three photos the add tile is gone, so the grid holds only the photos.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(Uri.fromFile(unreadable).toString(), text(grid, 2)); // kept as it is
        File copy = new File(Uri.parse(text(grid, 1)).getPath());
        // Readable photos are copied into the app's own files under a name that ends in "_" plus
        // the original name, with the content unchanged.
        assertTrue(copy.getName().endsWith("_b.jpg"));
        assertEquals("picture b.jpg", new String(Files.readAllBytes(copy.toPath())));
    }

    private static String text(RecyclerView grid, int position) {
        // The adapter's backing list holds the Uri string of each photo, in grid order.
        return ((ImageAdapter) grid.getAdapter()).getDatas().get(position);
    }

    @Test
    public void submitsFormWithPhotosAndLogsZippedThenCloses() throws Exception {
        // This writes a log line so that there is a log file to zip.
        LogUtils.print("before feedback");
        QuestionFeedbackActivity activity = open();
        fillValidForm(activity);
        addPhotos(activity, photo("a.jpg"));
        // files of one name in two folders both reach the archive
        Files.write(new File(FileUtils.pathLog, "same.zip").toPath(), "log".getBytes());
        // Files with the same name are placed in both the log folder and the project data folder.
        Files.write(new File(FileUtils.pathProjectData, "same.zip").toPath(), "project".getBytes());
        submit(activity);
        // The activity closes only after the server has accepted the form.
        waitFor(activity::isFinishing);

        // The server gives the first form number 1 and stores it as forms/1/form.json.
        assertEquals("Thank you, your feedback no. 1 has been received", ShadowToast.getTextOfLatestToast());
        JsonObject form = JsonParser.parseString(new String(Files.readAllBytes(new File(forms, "1/form.json").toPath()))).getAsJsonObject();
        assertEquals("42", form.get("uid").getAsString());
        // The default sub-classification is sent as its id.
        assertEquals("101", form.get("qu_sub_cls").getAsString());
        assertEquals("ann@example.com", form.get("contact").getAsString());
        String entries = form.get("logs_entries").toString();
        // The entries name the copied photo and at least one zip whose name ends in a digit.
        assertTrue(entries, entries.contains("_a.jpg\"") && entries.matches(".*\\d\\.zip\".*"));
        // Splitting on the name gives three parts, which means two entries with that name.
        assertEquals(entries, 3, entries.split("same\\.zip\"").length);
        // The folder of copied photos is emptied once the form has been sent.
        assertEquals(0, new File(FileUtils.pathPic).list().length);
    }

    @Test
    public void failedSubmitKeepsTheForm() {
        QuestionFeedbackActivity activity = open();
        fillValidForm(activity);
        // With the server stopped, the submit request fails.
        server.stop();
        submit(activity);
        // Waits for any toast, since the failure is reported asynchronously.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.tip_http_normal_sys_wrong), ShadowToast.getTextOfLatestToast());
        // After a failure the form stays open with everything the user typed.
        assertFalse(activity.isFinishing());
        assertEquals("Ann", text(activity, R.id.et_name));
    }

    @Test
    public void belowAndroid13OwnPickerTakesAtMostThreePhotos() {
        QuestionFeedbackActivity activity = open();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg", "d.jpg"}) {
            ContentValues values = new ContentValues();
            // Four images are registered in the media store for the app's own picker to list.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The app's own picker reads shared storage only with these permissions granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to 32 makes the activity use its own picker instead of the system one.
        // The finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            RecyclerView grid = activity.findViewById(R.id.rcv_picselect);
            // With no photos yet, position 0 is the add tile.
            grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_pic).performClick();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            // The picker is started from the exact intent the form sent.
            ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup().get();
            GridView pictures = picker.findViewById(R.id.gv_picker);
            for (int position = 1; position <= 4; position++) {
                // Four pictures are tapped, one more than the form allows.
                pictures.performItemClick(null, position, position);
            }
            picker.findViewById(R.id.tv_picker_confirm).performClick();
            // The picker's result code and data are passed back to the form.
            shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        List<String> chosen = ((ImageAdapter) ((RecyclerView) activity.findViewById(R.id.rcv_picselect)).getAdapter()).getDatas();
        // Only three of the four tapped pictures reach the form.
        assertEquals(3, chosen.size());
        assertTrue(chosen.get(0).endsWith(".jpg"));
    }
}
