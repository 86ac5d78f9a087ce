/*
 * Lists the recordings stored on a camera for one calendar day and turns them into display rows.
 * query runs the SDK search on a new thread, groups the result with group, and posts either the
 * rows or the error code to the callback on the main thread. Each row holds up to two clips, and a
 * row that starts a new hour also carries the heading for that hour.
 */
package com.ixvizo.smarthome.ezcamera.playback.querylist;

import android.os.Handler;
import android.os.Looper;

import com.ixvizo.smarthome.ezcamera.playback.bean.CloudPartInfoFileEx;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.bean.resp.CloudPartInfoFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Asks the camera for the recordings of one day and groups them two to a row, each hour's first
 * row carrying the hour heading.
 */
public class QueryPlayBackListTask {
    /**
     * Format of the start and end strings stored in each row. EZPlayActivity parses them back with
     * this same pattern.
     */
    public static final String TIME_FORMAT = "yyyyMMddHHmmss";

    private final String serial;
    private final int cameraNo;
    private final QueryPlayBackListTaskCallback callback;

    public QueryPlayBackListTask(String serial, int cameraNo, QueryPlayBackListTaskCallback callback) {
        this.serial = serial;
        this.cameraNo = cameraNo;
        this.callback = callback;
    }

    public void query(Date day) {
        Calendar start = Calendar.getInstance();
        start.setTime(day);
        // Midnight at the start of the day in the default time zone. The end is a clone moved one
        // day later, so start itself is not changed.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // Runs off the main thread. Both outcomes are posted to the main looper, so the
                // callback always runs on the main thread.
                List<EZDeviceRecordFile> files = EZOpenSDK.getInstance().searchRecordFileFromDevice(serial, cameraNo, start, end);
                List<CloudPartInfoFileEx> rows = group(files);
                main.post(() -> callback.querySuccessFromDevice(rows));
            } catch (BaseException e) {
                main.post(() -> callback.queryFailed(e.getErrorCode()));
            }
        }).start();
    }

    static List<CloudPartInfoFileEx> group(List<EZDeviceRecordFile> files) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        List<CloudPartInfoFileEx> rows = new ArrayList<>();
        CloudPartInfoFileEx row = null;
        // -1 never equals an hour of day (0 to 23), so the first file always opens a new row and
        // row is set before row.getDataTwo() is ever read.
        int hour = -1;
        for (EZDeviceRecordFile file : files) {
            CloudPartInfoFile part = new CloudPartInfoFile();
            part.setStartTime(format.format(file.getStartTime().getTime()));
            part.setEndTime(format.format(file.getStopTime().getTime()));
            int fileHour = file.getStartTime().get(Calendar.HOUR_OF_DAY);
            // A new row starts on a new hour or when the current row is full. For files at 09:05,
            // 09:20, 09:40 and 10:10, the rows are: heading 09:00 with 09:05 and 09:20; then 09:40
            // alone with no heading; then heading 10:00 with 10:10.
            if (fileHour != hour || row.getDataTwo() != null) {
                row = new CloudPartInfoFileEx();
                // Only the first row of an hour gets a heading. Later rows of that hour leave
                // getHeadHour() null.
                if (fileHour != hour) {
                    row.setHeadHour(String.format(Locale.US, "%02d:00", fileHour));
                    hour = fileHour;
                }
                row.setDataOne(part);
                rows.add(row);
            } else {
                row.setDataTwo(part);
            }
        }
        return rows;
    }
}
