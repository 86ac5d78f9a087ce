package com.ixvizo.sdk.device;

/**
 * Microwave sensor that also reports motion; settings as SensorMotionDaylightMicrowave.
 */
public class SensorMotionDaylightMicrowaveSupportMotion extends SensorMotionDaylightMicrowave {
}
