package com.ixvizo.sig.oppleblesiglib.core.access;

/**
 * The bearer an app-key binding may use. Any: through the current proxy connection when there is
 * one, else a GATT connection to the node itself.
 */
public enum BindingBearer {
    Any
}
