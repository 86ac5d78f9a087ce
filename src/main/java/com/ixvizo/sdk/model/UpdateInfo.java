/*
 * Plain holder for a latest-version string and an accompanying message, with no logic.
 */
package com.ixvizo.sdk.model;

public class UpdateInfo {

   String latestVersion;
   String msg;

   public String getLatestVersion() {
      return latestVersion;
   }

   public String getMsg() {
      return msg;
   }

   public void setLatestVersion(String latestVersion) {
      this.latestVersion = latestVersion;
   }

   public void setMsg(String msg) {
      this.msg = msg;
   }
}
