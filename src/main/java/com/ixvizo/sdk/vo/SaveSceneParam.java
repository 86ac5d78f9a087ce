/*
 * Bundles a group number, a scene number and an IMsgCallBack into one object that can be passed as
 * a single argument. The callback stays null until setCallBack is called.
 */
package com.ixvizo.sdk.vo;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;

public class SaveSceneParam {
	private int gpNo;
	private int scene;
	private IMsgCallBack callBack;
	public IMsgCallBack getCallBack() {
		return callBack;
	}
	public int getGpNo() {
		return gpNo;
	}
	public int getScene() {
		return scene;
	}
	public void setCallBack(IMsgCallBack callBack) {
		this.callBack = callBack;
	}
	public void setGpNo(int gpNo) {
		this.gpNo = gpNo;
	}
	public void setScene(int scene) {
		this.scene = scene;
	}
	
}
