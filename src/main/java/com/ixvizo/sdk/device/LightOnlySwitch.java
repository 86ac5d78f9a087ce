/*
 * Keeps a single on/off value for switch-only lights, read from byte 7 of each notify after the
 * parent has parsed its fields, and copied from another switch-only device when notify info is
 * merged.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.util.ByteUtil;

public abstract class LightOnlySwitch extends Light{
	private int onOff; // 开关状态

	@Override
	public void processNotify(byte[] body) {
		super.processNotify(body);
		// 开关状态
		onOff = ByteUtil.byteToShort(body[7]);
	}

	@Override
	public void setNotifyInfo(BaseControlDevice device) {
		super.setNotifyInfo(device);
		// 开关状态
		if(device instanceof LightOnlySwitch){
			LightOnlySwitch light = (LightOnlySwitch) device;
			// Devices of other classes leave onOff unchanged.
			onOff = light.getOnOff();
		}
	}

	public int getOnOff() {
		return onOff;
	}

	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}
}
