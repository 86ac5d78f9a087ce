package com.ixvizo.sdk.model;

/**
 * A button of the daylight panel: a rule (by its instance id) that can be enabled or disabled.
 */
public class ButtonDayLight extends ButtonCanEnable {
}
