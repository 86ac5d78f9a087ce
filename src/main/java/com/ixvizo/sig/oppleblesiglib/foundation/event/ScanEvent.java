package com.ixvizo.sig.oppleblesiglib.foundation.event;

import com.ixvizo.sig.oppleblesiglib.entity.AdvertisingDevice;
import com.ixvizo.sig.oppleblesiglib.foundation.Event;

public class ScanEvent extends Event<String> {
    public static final String EVENT_TYPE_DEVICE_FOUND = PREFIX + "EVENT_TYPE_DEVICE_FOUND";
    public static final String EVENT_TYPE_SCAN_FAIL = PREFIX + "EVENT_TYPE_SCAN_FAIL";
    public static final String EVENT_TYPE_SCAN_TIMEOUT = PREFIX + "EVENT_TYPE_SCAN_TIMEOUT";
    public static final String EVENT_TYPE_SCAN_LOCATION_WARNING = PREFIX + "EVENT_TYPE_SCAN_LOCATION_WARNING";
    private final AdvertisingDevice advertisingDevice;

    public ScanEvent(String type, AdvertisingDevice advertisingDevice) {
        super(type);
        this.advertisingDevice = advertisingDevice;
    }

    public AdvertisingDevice getAdvertisingDevice() {
        return advertisingDevice;
    }
}
