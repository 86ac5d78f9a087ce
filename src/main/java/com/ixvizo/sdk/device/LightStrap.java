/*
 * Names a strap light and parses its notify as brightness from byte 6 and colour temperature
 * starting at byte 7.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.util.ByteUtil;

public class LightStrap extends LightCTControlBox {
	private static final int POS_NOTIFY_BRIGHT = 6;
    private static final int POS_NOTIFY_CCT = 7;    
    
	@Override
	public void setDeviceDefaultName(){
		this.deviceName = BLEApplication.getInstance().getString(R.string.strap_light);
	}
	@Override
	public String getDefaultName() {
		return BLEApplication.getInstance().getString(R.string.strap_light);
	}
	
    @Override
    public void processNotify(byte[] body) {
        // The superclass is not called here, so only bright and cct are updated from the packet
        // and every other field keeps its value.
        bright = ByteUtil.byteToShort(body[POS_NOTIFY_BRIGHT]);
        cct = ByteUtil.byteToShort(body, POS_NOTIFY_CCT);
    }

    @Override
	public void setNotifyInfo(BaseControlDevice device) {
		super.setNotifyInfo(device);
		// cct is copied only from another strap light, after the superclass has merged its own
		// fields.
		if(device instanceof LightStrap){
            LightStrap ctBox = (LightStrap) device;
            cct = ctBox.getCct();
			
		}
	}    
}
