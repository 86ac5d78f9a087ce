package com.ixvizo.smarthome.ezcamera.playback.querylist;

import com.ixvizo.smarthome.ezcamera.playback.bean.CloudPartInfoFileEx;

import java.util.List;

/**
 * Results of a playback list query, on the main thread.
 */
public interface QueryPlayBackListTaskCallback {
    void querySuccessFromDevice(List<CloudPartInfoFileEx> list);

    void queryFailed(int errorCode);
}
