// Stand-in for React Native's UI manager: the shadow node of ordinary layout views.
package com.facebook.react.uimanager;

public class LayoutShadowNode extends ReactShadowNodeImpl {
}
