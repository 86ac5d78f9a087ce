package com.ixvizo.sdk.device;

/**
 * A panel that lives only in the app (one per room and kind): its buttons are rules and scenes,
 * not a mesh device.
 */
public abstract class PanelVirtual extends Panel {
}
