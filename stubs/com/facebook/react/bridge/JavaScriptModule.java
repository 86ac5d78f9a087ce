// Stand-in for React Native's bridge (the RN runtime cannot run on a JVM): an interface of the JS side.
// getJSModule hands out a proxy whose calls go to JSStandIn (the recorded JS side).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
