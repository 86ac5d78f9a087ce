/*
 * Maps a device's vendor id and sku id to a new instance of the matching device class, falling
 * back to BaseControlDevice when no rule matches, so callers always get a non-null device.
 * getInstance hands out a single shared factory, and getDevice keeps no state, creating a fresh
 * object on every call. Vendor-specific control boxes are checked first; after that, the sku
 * switch picks the class, and some skus are split further by vendor.
 */
package com.ixvizo.sdk.device;

public class DeviceFactory {
    /**
     * Created lazily by getInstance; because it is public, code can also read or replace it
     * directly.
     */
    public static DeviceFactory deviceFactory;

    public static DeviceFactory getInstance() {
        // Double-checked creation: the outer check skips the lock once the factory exists, and the
        // inner check keeps two threads that both saw null from each creating one.
        if (deviceFactory == null) {
            synchronized (DeviceFactory.class) {
                if (deviceFactory == null) {
                    deviceFactory = new DeviceFactory();
                }
            }
        }
        return deviceFactory;
    }

    public BaseControlDevice getDevice(short skuId, short vendorId) {
        // Takes the same class lock as getInstance, so device creation and factory creation never
        // run at the same time.
        synchronized (DeviceFactory.class) {
            // 提供商+ skuid 区分设备
            if (vendorId == 0x2A00) {
                // When the vendor is 0x2A00, 0x2A01 or 0x2A02 but the sku does not match its box,
                // control falls through to the sku switch. For example, vendor 0x2A01 with sku
                // 0x06 gives LightControlBox2A01, while vendor 0x2A01 with sku 0x05 reaches the
                // default and gives BaseControlDevice.
                if (skuId == 0x00) {
                    return new LightControlBox2A00();
                }
            } else if (vendorId == 0x2A01) {
                if (skuId == 0x04 || skuId == 0x06) {
                    return new LightControlBox2A01();
                }
            } else if (vendorId == 0x2A02) {
                if (skuId == 0x01 || skuId == 0x0B) {
                    return new LightControlBox2A02();
                }
            }
            // 判断 skuid 区分不同设备
            switch (skuId) {
                /*** -------- 路所 --------  ***/
                case 0x00:
                // Sku 0x00 with vendor 0x2A00 already returned above, so only other vendors with
                // sku 0x00 reach this case.
                case 0x105:
                case 0x501:
                case 0x511:
                    return new LightBleDownTown();

                // 电动窗帘
                case 0x01:
                    // Vendor 0x21 selects the open-close motor, and any other vendor that reaches
                    // here gets the shutter class that sku 0x02 also uses. Vendor 0x2A02 with sku
                    // 0x01 never gets here.
                    if (vendorId == 0x21) {
                        return new LightCurtainMotorOpenClose();
                    }
                    return new LightCurtainMotorShutter();
                case 0x02:
                    return new LightCurtainMotorShutter();
                case 0x03:
                    return new LightCurtainMotorRoller();

                /*** -------- 虚拟开关 --------  ***/
                case 0x06:
                    // Vendor 0x06 gets the app panel and every other vendor gets the auto panel.
                    // Vendor 0x2A01 with sku 0x06 never gets here, because the control-box check
                    // returns first.
                    if (vendorId == 0x06) {
                        return new PanelVirtualAPP();
                    } else {
                        return new PanelVirtualAuto();
                    }
                case 0x07:
                    return new PanelVirtualAuto();
                case 0x08:
                    return new PanelVirtualDaylight();

                case 0x11:
                    return new LightBleDigitalBlueSky();

                case 0x102:
                    return new SensorMotionDaylight();

                case 0x302:
                case 0x318:
                    return new SensorMotionDaylightMicrowave();

                case 0x503:
                case 0x513:
                    return new LightCommercialMin1();

                case 0x526:
                case 0x52B:
                    return new LightBleDownLightPlatinumdrill();

                case 0x603:
                case 0x605:
                    return new LightBleSpotPlatinumdrill();

                case 0x201:
                    // Sku 0x201 is split by vendor: 0x11, 0x200 and 0x300 each get their own
                    // class, and any other vendor gets a plain BaseControlDevice rather than an
                    // error.
                    if (vendorId == 0x11) {
                        return new LightTrackControlBox();
                    } else if (vendorId == 0x200) {
                        return new SensorMotionDaylight();
                    } else if (vendorId == 0x300) {
                        return new SensorMotionDaylightMicrowaveSupportMotion();
                    } else {
                        return new BaseControlDevice();
                    }

                // Unknown vendors of this sku are treated as a magnetic sensor
                case 0x202:
                    // Vendors 0x11 and 0x200 get their own classes, while sku 0x203 maps to
                    // SensorMagnetic for every vendor.
                    if (vendorId == 0x11) {
                        return new LightStrap();
                    } else if (vendorId == 0x200) {
                        return new SensorSomato();
                    }
                    return new SensorMagnetic();
                case 0x203:
                    return new SensorMagnetic();

                case 0x301:
                    // As with 0x201, vendor 0x11 gives LightTrackControlBox here, and unlisted
                    // vendors fall back to BaseControlDevice.
                    if (vendorId == 0x200) {
                        return new PanelEuScene();
                    } else if (vendorId == 0x300) {
                        return new SensorDaylightPM25();
                    } else if (vendorId == 0x11) {
                        return new LightTrackControlBox();
                    } else {
                        return new BaseControlDevice();
                    }
                case 0x303:
                    return new SensorMotionDaylightTOF();
                case 0x304:
                    return new SensorDaylightCO2();

                case 0x306:
                    return new PanelEuScene2Keys();
                case 0x307:
                    return new PanelEuScene4Keys();
                case 0x308:
                    // Vendor 0x300 here yields the same motion sensor class as sku 0x201 with
                    // vendor 0x300.
                    if (vendorId == 0x200) {
                        return new PanelEuScene6Keys();
                    } else if (vendorId == 0x300) {
                        return new SensorMotionDaylightMicrowaveSupportMotion();
                    } else {
                        return new BaseControlDevice();
                    }

                case 0x502:
                case 0x509:
                    return new LightBlePanel();
                case 0x504:
                    return new LightCommercialMin10();
                case 0x505:
                    return new LightOnlySwitchCommercialSwitch();
                case 0x506:
                    // Vendors 0x16 and 0x10 get their own classes, and every other vendor shares
                    // LightLima with sku 0x507.
                    if (vendorId == 0x16) {
                        return new LightZenith();
                    } else if (vendorId == 0x10) {
                        return new LightOnlySwitchCommercialSwitch1000w();
                    }
                    return new LightLima();
                case 0x507:
                    return new LightLima();
                case 0x508:
                case 0x518:
                    return new LightCTControlBox();
                case 0x50A:
                    return new LightBleHighbay();
                case 0x50B:
                    return new LightBleWaterProof();
                case 0x50F:
                    return new LightBleSpot();
                case 0x510:
                    return new LightBlePlatformSpotLight();
                case 0x519:
                    return new LightCTDownLight();
                case 0x51A:
                    return new LightCTPanelLight();
                case 0x51B:
                    return new LightBleStreetLightG2();
                // Any sku not listed ends here with a plain BaseControlDevice, so getDevice never
                // returns null; sku 0x0B lands here unless the vendor is 0x2A02.
                default:
                    return new BaseControlDevice();
            }
        }
    }
}
