// Stand-in for the carrier one-key login SDK (a sign-in service): how the login page looks, read by LoginAuthActivity.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    int privacyBaseColor = 0xFF808080;
    int privacyLinkColor = 0xFF489FF8;
    String privacyOneName;
    String privacyOneUrl;
    String privacyTwoName;
    String privacyTwoUrl;
    boolean privacyState;
    boolean checkboxHidden;
    String actInEnter;
    String actInExit;
    String actOutEnter;
    String actOutExit;
    String protocolShakePath;
    String vendorPrivacyPrefix = "\u300a";
    String vendorPrivacySuffix = "\u300b";
    boolean navHidden;
    boolean navReturnHidden;
    int navColor = 0xFF489FF8;
    int navTextColor = 0xFFFFFFFF;
    int statusBarColor = 0;
    int webNavColor = 0xFF489FF8;
    int webNavTextColor = 0xFFFFFFFF;
    int statusBarUIFlag;
    String sloganText;
    int sloganTextColor = 0xFF000000;
    int sloganTextSizeDp = 20;
    int sloganOffsetY = 80;
    int numFieldOffsetY = 130;
    int numberSizeDp = 24;
    int numberColor = 0xFF000000;
    String logBtnText = "Sign in with this number";
    int logBtnTextSizeDp = 16;
    int logBtnHeight = 48;
    int logBtnOffsetY = 200;
    boolean switchAccHidden;
    String pageBackgroundPath;
    int privacyOffsetY = 280;
    String privacyBefore;
    int screenOrientation = -1;
    boolean logBtnToastHidden;

    public static class Builder {
        private final AuthUIConfig c = new AuthUIConfig();

        public Builder setAppPrivacyColor(int privacyBaseColor, int privacyLinkColor) {
            c.privacyBaseColor = privacyBaseColor;
            c.privacyLinkColor = privacyLinkColor;
            return this;
        }

        public Builder setAppPrivacyOne(String privacyOneName, String privacyOneUrl) {
            c.privacyOneName = privacyOneName;
            c.privacyOneUrl = privacyOneUrl;
            return this;
        }

        public Builder setAppPrivacyTwo(String privacyTwoName, String privacyTwoUrl) {
            c.privacyTwoName = privacyTwoName;
            c.privacyTwoUrl = privacyTwoUrl;
            return this;
        }

        public Builder setPrivacyState(boolean privacyState) {
            c.privacyState = privacyState;
            return this;
        }

        public Builder setCheckboxHidden(boolean checkboxHidden) {
            c.checkboxHidden = checkboxHidden;
            return this;
        }

        public Builder setAuthPageActIn(String actInEnter, String actInExit) {
            c.actInEnter = actInEnter;
            c.actInExit = actInExit;
            return this;
        }

        public Builder setAuthPageActOut(String actOutEnter, String actOutExit) {
            c.actOutEnter = actOutEnter;
            c.actOutExit = actOutExit;
            return this;
        }

        public Builder setProtocolShakePath(String protocolShakePath) {
            c.protocolShakePath = protocolShakePath;
            return this;
        }

        public Builder setVendorPrivacyPrefix(String vendorPrivacyPrefix) {
            c.vendorPrivacyPrefix = vendorPrivacyPrefix;
            return this;
        }

        public Builder setVendorPrivacySuffix(String vendorPrivacySuffix) {
            c.vendorPrivacySuffix = vendorPrivacySuffix;
            return this;
        }

        public Builder setNavHidden(boolean navHidden) {
            c.navHidden = navHidden;
            return this;
        }

        public Builder setNavReturnHidden(boolean navReturnHidden) {
            c.navReturnHidden = navReturnHidden;
            return this;
        }

        public Builder setNavColor(int navColor) {
            c.navColor = navColor;
            return this;
        }

        public Builder setNavTextColor(int navTextColor) {
            c.navTextColor = navTextColor;
            return this;
        }

        public Builder setStatusBarColor(int statusBarColor) {
            c.statusBarColor = statusBarColor;
            return this;
        }

        public Builder setWebNavColor(int webNavColor) {
            c.webNavColor = webNavColor;
            return this;
        }

        public Builder setWebNavTextColor(int webNavTextColor) {
            c.webNavTextColor = webNavTextColor;
            return this;
        }

        public Builder setStatusBarUIFlag(int statusBarUIFlag) {
            c.statusBarUIFlag = statusBarUIFlag;
            return this;
        }

        public Builder setSloganText(String sloganText) {
            c.sloganText = sloganText;
            return this;
        }

        public Builder setSloganTextColor(int sloganTextColor) {
            c.sloganTextColor = sloganTextColor;
            return this;
        }

        public Builder setSloganTextSizeDp(int sloganTextSizeDp) {
            c.sloganTextSizeDp = sloganTextSizeDp;
            return this;
        }

        public Builder setSloganOffsetY(int sloganOffsetY) {
            c.sloganOffsetY = sloganOffsetY;
            return this;
        }

        public Builder setNumFieldOffsetY(int numFieldOffsetY) {
            c.numFieldOffsetY = numFieldOffsetY;
            return this;
        }

        public Builder setNumberSizeDp(int numberSizeDp) {
            c.numberSizeDp = numberSizeDp;
            return this;
        }

        public Builder setNumberColor(int numberColor) {
            c.numberColor = numberColor;
            return this;
        }

        public Builder setLogBtnText(String logBtnText) {
            c.logBtnText = logBtnText;
            return this;
        }

        public Builder setLogBtnTextSizeDp(int logBtnTextSizeDp) {
            c.logBtnTextSizeDp = logBtnTextSizeDp;
            return this;
        }

        public Builder setLogBtnHeight(int logBtnHeight) {
            c.logBtnHeight = logBtnHeight;
            return this;
        }

        public Builder setLogBtnOffsetY(int logBtnOffsetY) {
            c.logBtnOffsetY = logBtnOffsetY;
            return this;
        }

        public Builder setSwitchAccHidden(boolean switchAccHidden) {
            c.switchAccHidden = switchAccHidden;
            return this;
        }

        public Builder setPageBackgroundPath(String pageBackgroundPath) {
            c.pageBackgroundPath = pageBackgroundPath;
            return this;
        }

        public Builder setPrivacyOffsetY(int privacyOffsetY) {
            c.privacyOffsetY = privacyOffsetY;
            return this;
        }

        public Builder setPrivacyBefore(String privacyBefore) {
            c.privacyBefore = privacyBefore;
            return this;
        }

        public Builder setScreenOrientation(int screenOrientation) {
            c.screenOrientation = screenOrientation;
            return this;
        }

        public Builder setLogBtnToastHidden(boolean logBtnToastHidden) {
            c.logBtnToastHidden = logBtnToastHidden;
            return this;
        }

        public AuthUIConfig create() {
            return c;
        }
    }
}
