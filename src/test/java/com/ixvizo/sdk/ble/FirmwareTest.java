/*
 * Updates light 5 from version 0x1000 to 0x1010 by single-device OTA. It writes a 100-byte image
 * into the OTA folder for the light's class and SKU and registers 0x1010 as that SKU's cloud
 * version. It then selects the device and the TARGET_SINGLE_OTA target, calls otaSingleDevice and
 * waits for its callback. The new version is checked on the node and on the app's device.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;

import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OTAMaganer;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class FirmwareTest extends MeshTest {

    @Test
    public void updatesOneLightOverGattAndChecksItsVersion() throws Exception {
        MeshNode lamp = light(5);
        lamp.setVersion(0x1000);
        bridge = MeshBridge.on(lamp, light(6), light(7));
        known(lamp);
        short cls = (short) lamp.cls();
        short sku = (short) lamp.sku();
        // the image the cloud serves for the SKU (it ends with its version) and its cloud version
        byte[] image = new byte[100];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // Per the comment above, the image ends with its version, so the last two bytes carry
        // 0x1010; bytes 0 to 97 are just their own index.
        image[98] = 0x10;
        image[99] = 0x10;
        // The image goes to <OTA path>/<class-SKU string>/bridge-0.bin. mkdirs is needed because
        // FileOutputStream cannot create missing folders.
        File file = new File(OTAMaganer.getInstance().getOtaPath() + "/" + SKUUtil.getStringClassSKu(cls, sku) + "/bridge-0.bin");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        OTAMaganer.getInstance().setSkuCloudVersion(cls, sku, 0, 0x1010);
        // The device selection and the business target are set before otaSingleDevice is called.
        DeviceManager.getInstance().setCurrentSingleOtaDeviceMac(device(5));
        BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_SINGLE_OTA);

        Result updated = new Result();
        BusinessManager.getInstance().otaSingleDevice(lamp.mac, cls, sku, (short) 0, updated);
        until(updated::done);
        assertEquals(200, updated.code());
        assertEquals(0x1010, lamp.version());
        assertEquals(0x1010, device(5).getVersion());
    }
}
