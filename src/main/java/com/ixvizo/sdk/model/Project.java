/*
 * Project record stored by ORMLite under its OpCode. createOrUpdate adds it to ProjectManager's
 * list and saves it to the database. CHOOSE makes it the current project: it drops any BLE
 * connection, writes the project's name, code and password to preferences, and wipes the local
 * rooms, devices and rules. DELETE runs the rule checks, then asks InterFaceManager to remove the
 * project, with the result reported through the callback.
 */
package com.ixvizo.sdk.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.IftttManager;
import com.ixvizo.sdk.manger.InterFaceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.ProjectManager;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.io.Serializable;

@DatabaseTable
public class Project implements Serializable{
	@DatabaseField(id = true)
	private String OpCode;
	@DatabaseField
	private String OpName;
	/**
	 * Not a DatabaseField, so ORMLite does not store it, and a project loaded from the database
	 * has a null password.
	 */
	private String OpPwd;
	
	
	/**
	 * 新增或者更新项目
	 */
	public void createOrUpdate(){
		ProjectManager.getInstance().addOrUpdateProjectToList(this);
		DataBaseUtil.saveProject(this);
	}
	
	/**
	 * 切换到本项目：断开连接、保存项目信息并清空本地数据
	 */
	public void CHOOSE(){
		if(OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED){
			// The state type is set to a manual break before disconnect is called, so the
			// disconnect runs with that state already in place.
			OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
			OPGATTAdapter.getInstance().disConnect();
		}
		SPUtils.put("op_name", this.getOpName());
		SPUtils.put("opcode", this.getOpCode());
		LogUtils.d("Jas", "installerId："+SPUtils.get("installer_oppid", ""));
		// Mode 1 always stores a fixed password; in other modes a null project password leaves the
		// previous newpwd value in place.
		if(BLEApplication.mode == 1){
			SPUtils.put("newpwd", "acef");
		}else{
			if(this.getOpPwd() != null ){
				SPUtils.put("newpwd", this.getOpPwd() );
				LogUtils.d("Jas", "获取当前密码");
			}
		}
		// The previous project's local data is deleted only after the preferences are switched,
		// and the area manager is reinitialized with null last.
		DataBaseUtil.deleteAllRooms();
		DataBaseUtil.deleteAllDevices(true);
		DataBaseUtil.deleteAllIfttts();
		DataBaseUtil.deleteAllBaseControlDeviceIfttts();
		AreaManager.getInstance().init(null);
	}
	
	public void DELETE(IHttpCallBack iHttpCallBack) {
		IftttManager.getInstance().checkEmptyIfttt();
		IftttManager.getInstance().checkEmptyIftttDevice();
		new InterFaceManager().deleteProject(this, iHttpCallBack);
	}
	
	public String getOpCode() {
		return OpCode;
	}
	public String getOpName() {
		return OpName;
	}
	public String getOpPwd() {
		return OpPwd;
	}

	public void setOpCode(String opCode) {
		OpCode = opCode;
	}
	public void setOpName(String opName) {
		OpName = opName;
	}
	public void setOpPwd(String opPwd) {
		OpPwd = opPwd;
	}
}
