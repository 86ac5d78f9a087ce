/*
 * Picks the IFTTT model subclass for a device and type code, through a lazily created singleton.
 */
package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.LightCurtainMotor;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.model.IftttDaylight;
import com.ixvizo.sdk.model.IftttMotion;
import com.ixvizo.sdk.model.IftttMotionCutrain;

/**
 * 联动工厂类，提供联动
 */

class IftttFactory {

    private static volatile IftttFactory iftttFactory;

    public static IftttFactory getInstance() {
        if (iftttFactory == null) {
            synchronized (IftttFactory.class) {
                if (iftttFactory == null) {
                    iftttFactory = new IftttFactory();
                }
            }
        }
        return iftttFactory;
    }

    public Ifttt getIfttt(BaseControlDevice baseControlDevice, long iftttType) {
        Ifttt newIfttt;
        // The long type is cast to int before matching, so only its low 32 bits count: 17 + 2^32
        // also takes the 17 branch. Type 18 gives a daylight model, 17 a curtain model for curtain
        // motors and a motion model otherwise, and any other value the base Ifttt; each call
        // returns a new object.
        switch ((int) iftttType) {
            case 18:
                newIfttt = new IftttDaylight();
                break;
            case 17:
                if (baseControlDevice instanceof LightCurtainMotor) {
                    newIfttt = new IftttMotionCutrain();
                } else {
                    newIfttt = new IftttMotion();
                }
                break;
            default:
                newIfttt = new Ifttt();
                break;
        }
        return newIfttt;
    }
}
