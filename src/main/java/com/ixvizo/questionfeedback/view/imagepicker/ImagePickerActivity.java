/*
 * Once storage permission is held, fills a grid from MediaStore with pictures first and then
 * videos in one path list, each query sorted newest first. Taps toggle paths in the selected list,
 * which starts from the paths the caller passed in. Selection is capped by maxCount and, when
 * singleType is set, limited to one media kind. The confirm button returns the list. With
 * showCamera every grid position shifts by one; position 0 is the camera tile, whose photo is
 * saved to a file and selected.
 */
package com.ixvizo.questionfeedback.view.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvizo.questionfeedback.R;
import com.ixvizo.questionfeedback.view.imagepicker.utils.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picture picker used below Android 13: a grid of the device's pictures (and videos when asked),
 * an optional camera tile first; returns the chosen file paths under "selectItems".
 */
public class ImagePickerActivity extends Activity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SHOW_CAMERA = "showCamera";
    public static final String EXTRA_SHOW_IMAGE = "showImage";
    public static final String EXTRA_SHOW_VIDEO = "showVideo";
    public static final String EXTRA_FILTER_GIF = "filterGif";
    public static final String EXTRA_MAX_COUNT = "maxCount";
    public static final String EXTRA_SINGLE_TYPE = "singleType";
    /**
     * The same key carries the preselected paths the caller sends and the result returned on
     * confirm.
     */
    public static final String EXTRA_SELECTED = "selectItems";

    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_CAMERA = 2;

    /**
     * Holds every shown path: videos are appended after pictures, and camera photos are inserted
     * at index 0.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Kept apart so toggle can tell a video from a picture by membership.
     */
    private final List<String> videos = new ArrayList<>();
    private ArrayList<String> selected;
    private boolean showCamera;
    private int maxCount;
    private boolean singleType;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        Intent intent = getIntent();
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, false);
        // Defaults to 1 when the caller gives no count, allowing a single pick.
        maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1);
        singleType = intent.getBooleanExtra(EXTRA_SINGLE_TYPE, false);
        selected = intent.getStringArrayListExtra(EXTRA_SELECTED);
        if (selected == null) {
            selected = new ArrayList<>();
        }
        ((TextView) findViewById(R.id.tv_picker_title)).setText(intent.getStringExtra(EXTRA_TITLE));
        findViewById(R.id.tv_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the list as it stands, including preselected paths the user did not
                // untick.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED, selected));
                finish();
            }
        });
        GridView grid = findViewById(R.id.gv_picker);
        adapter = new MediaAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                } else {
                    // Maps a grid position to a paths index: with the camera tile, position 3
                    // reads paths.get(2).
                    toggle(paths.get(position - (showCamera ? 1 : 0)));
                }
            }
        });
        // Loading waits for permission; otherwise it resumes in onRequestPermissionsResult.
        if (PermissionUtil.checkReadAndWritePermission(this)) {
            load();
        } else {
            PermissionUtil.requestReadAndWritePermission(this, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            // Any refused permission closes the picker without a result.
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        load();
    }

    private void load() {
        Intent intent = getIntent();
        // Cleared first so a repeated load does not duplicate entries.
        paths.clear();
        videos.clear();
        if (intent.getBooleanExtra(EXTRA_SHOW_IMAGE, true)) {
            boolean noGif = intent.getBooleanExtra(EXTRA_FILTER_GIF, false);
            // When GIFs are filtered, the query excludes the MIME type image/gif through a bound
            // argument.
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noGif ? MediaStore.MediaColumns.MIME_TYPE + "!=?" : null,
                    noGif ? new String[]{"image/gif"} : null, paths);
        }
        if (intent.getBooleanExtra(EXTRA_SHOW_VIDEO, false)) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, videos);
            // Videos also stay in their own list so toggle can check an item's type.
            paths.addAll(videos);
        }
        adapter.notifyDataSetChanged();
    }

    private void query(Uri uri, String selection, String[] args, List<String> into) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, args, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor yields no rows rather than an error.
            while (cursor != null && cursor.moveToNext()) {
                into.add(cursor.getString(0));
            }
        }
    }

    private void toggle(String path) {
        // Unticking always succeeds, even when the limit is reached.
        if (selected.remove(path)) {
            adapter.notifyDataSetChanged();
            return;
        }
        // True when the tapped path and the first selected path differ in kind; for example, a
        // video tapped while a picture is selected, so in singleType mode that tap is ignored.
        boolean mixesTypes = !selected.isEmpty() && videos.contains(path) != videos.contains(selected.get(0));
        // At the limit a new tap does nothing: with maxCount 3 and three paths selected, a fourth
        // is not added.
        if (selected.size() < maxCount && !(singleType && mixesTypes)) {
            selected.add(path);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null
                && data.getParcelableExtra("data") instanceof Bitmap) {
            // Without EXTRA_OUTPUT the camera returns the photo as a small bitmap: keep it as a file.
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Internal files storage is used when the external pictures folder is unavailable, and
            // the timestamp keeps names apart.
            File photo = new File(dir != null ? dir : getFilesDir(), "camera_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                // A failed write leaves the lists and the selection untouched.
                return;
            }
            // The photo appears first among the media, right after the camera tile, and is then
            // selected if the limit and type rules allow it.
            paths.add(0, photo.getAbsolutePath());
            toggle(photo.getAbsolutePath());
        }
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Adds one cell for the camera tile.
            return paths.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_image_picker, parent, false);
            ImageView image = view.findViewById(R.id.iv_picker_image);
            TextView label = view.findViewById(R.id.tv_picker_camera);
            CheckBox check = view.findViewById(R.id.cb_picker_select);
            boolean camera = showCamera && position == 0;
            label.setVisibility(camera ? View.VISIBLE : View.GONE);
            check.setVisibility(camera ? View.GONE : View.VISIBLE);
            if (camera) {
                // Clears any picture left from a recycled media cell.
                image.setImageDrawable(null);
            } else {
                String path = paths.get(position - (showCamera ? 1 : 0));
                // The checked state is rebuilt on every bind, so notifyDataSetChanged refreshes
                // all ticks.
                check.setChecked(selected.contains(path));
                Glide.with(ImagePickerActivity.this).load(path).centerCrop().into(image);
            }
            return view;
        }
    }
}
