/*
 * Builds a Robolectric GATT connection that exposes a mesh service with a send characteristic and
 * a notify characteristic, installs it as the SDK adapter's static GATT handle, and records each
 * characteristic write the SDK makes. The write callback and frame() both synchronise on the
 * recorder, so a test thread can block in frame(n) until the SDK's background writes arrive.
 */
package com.ixvizo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixvizo.sdk.macro.BLEUUID;
import com.ixvizo.sdk.manger.OPGATTAdapter;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a GATT link with the mesh service that records every frame written to it. */
public class GattRecorder extends BluetoothGattCallback {
    public final List<byte[]> frames = new ArrayList<>();

    public static GattRecorder attach() {
        GattRecorder recorder = new GattRecorder();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F6:E5:D4:C3:B2:A1"));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(recorder);
        BluetoothGattService mesh = new BluetoothGattService(BLEUUID.MESH_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mesh.addCharacteristic(new BluetoothGattCharacteristic(BLEUUID.SEND_DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mesh.addCharacteristic(new BluetoothGattCharacteristic(BLEUUID.NOTIFY_DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        shadow.addDiscoverableService(mesh);
        gatt.discoverServices();
        // Assigning the static handle routes the SDK's writes to this shadow GATT, and so into
        // this recorder.
        OPGATTAdapter.mBluetoothGatt = gatt;
        return recorder;
    }

    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The value is cloned so that a later change to the characteristic's array cannot alter a
        // recorded frame. notifyAll wakes any thread blocked in frame().
        frames.add(characteristic.getValue().clone());
        notifyAll();
    }

    /** Waits until n frames were written and returns the n-th (1-based). */
    public synchronized byte[] frame(int n) throws InterruptedException {
        // Waits at most 5 s in 100 ms steps and returns null if fewer than n frames came. n must
        // be at least 1: frame(2) returns frames.get(1), and frame(0) would index -1.
        long end = System.currentTimeMillis() + 5000;
        while (frames.size() < n && System.currentTimeMillis() < end) {
            wait(100);
        }
        return frames.size() >= n ? frames.get(n - 1) : null;
    }
}
