package com.ixvizo.sig.oppleblesiglib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import com.ixvizo.sig.oppleblesiglib.core.Encipher;
import com.ixvizo.sig.oppleblesiglib.core.networking.NetworkingController;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.UUID;

/**
 * Test peer behind Robolectric's GATT shadows: an unprovisioned device answering PB-GATT as the
 * provisionee, or a proxy node answering the proxy filter setup.
 */
class FakeMeshNode {
    final String mac;
    int provisionedAddress = -1;
    private final boolean provisioning;
    private NetworkingController node;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic out;
    private final ByteArrayOutputStream sar = new ByteArrayOutputStream();
    private final KeyPair keyPair = Encipher.generateKeyPair();
    private final byte[] capabilities = {2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] inputs, secret, salt, confKey, confProvisioner;
    private final byte[] random = new byte[16];

    /** An unprovisioned device (element count 2) for PB-GATT. */
    FakeMeshNode(String mac) {
        this.mac = mac;
        this.provisioning = true;
        attach();
    }

    /** A proxy node of the network with the given key and address. */
    FakeMeshNode(String mac, String netKey, int address, int ivIndex) {
        this.mac = mac;
        this.provisioning = false;
        node = new NetworkingController();
        node.setup(ByteUtil.hexStringTo16Byte(netKey), netKey, 0, new SparseArray<>(), new SparseArray<>(), ivIndex, 0, address);
        attach();
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private void attach() {
        BluetoothGattService service = new BluetoothGattService(uuid(provisioning ? 0x1827 : 0x1828), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(uuid(provisioning ? 0x2ADB : 0x2ADD),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                onWrite(value);
                return super.setValue(value);
            }
        };
        out = new BluetoothGattCharacteristic(uuid(provisioning ? 0x2ADC : 0x2ADE), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        out.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(out);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).notifyConnection(mac);
        });
    }

    /** Puts an unprovisioned-device advert (provisioning service data, maker's data) in the scanner. */
    static void advertiseUnprovisioned(String mac, boolean supportFast) {
        byte[] uuid = new byte[16];
        uuid[0] = 0x39;
        uuid[1] = 0x05;
        uuid[14] = (byte) (supportFast ? 1 : 0);
        byte[] macLe = ByteUtil.swap(ByteUtil.hexStringTo16Byte(mac.replace(":", "")));
        byte[] record = Encipher.concat(new byte[]{2, 1, 6, 3, 3, 0x27, 0x18, 0x15, 0x16, 0x27, 0x18}, uuid,
                new byte[]{0, 0, 0x14, (byte) 0xFF, 0x05, 0x39, 0, 0}, macLe, new byte[]{0, 0, 0x12, 0, 3, 0, 0, 0, 1});
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -50, 0));
    }

    /** Sends a Proxy PDU of the type (1: mesh beacon) to the app as the proxy. */
    void notifyProxyPdu(int type, byte[] pdu) {
        notify(type, pdu);
    }

    private void notify(int type, byte[] payload) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, out, Encipher.concat(new byte[]{(byte) type}, payload));
    }

    private void onWrite(byte[] value) {
        int sarBits = (value[0] & 0xFF) >> 6;
        if (sarBits <= 1) sar.reset();
        sar.write(value, 1, value.length - 1);
        if (sarBits == 1 || sarBits == 2) return;
        byte[] pdu = sar.toByteArray();
        int type = value[0] & 0x3F;
        if (type == 0x02 && node.decodeNetworkPdu(pdu, true) != null) {
            notify(0x02, node.createProxyConfigurationPdu(new byte[]{0x03, 0x01, 0x00, 0x00}));
        } else if (type == 0x03) {
            try {
                onProvisioningPdu(pdu);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void onProvisioningPdu(byte[] pdu) throws Exception {
        byte[] params = Arrays.copyOfRange(pdu, 1, pdu.length);
        byte[] own = Encipher.publicKeyXY(keyPair);
        switch (pdu[0]) {
            case 0x00:
                inputs = Encipher.concat(params, capabilities);
                notify(0x03, Encipher.concat(new byte[]{0x01}, capabilities));
                break;
            case 0x02:
                inputs = Encipher.concat(inputs, params);
                break;
            case 0x03:
                inputs = Encipher.concat(inputs, params, own);
                secret = Encipher.ecdh(keyPair, params);
                salt = Encipher.s1(inputs);
                confKey = Encipher.k1(secret, salt, ascii("prck"));
                notify(0x03, Encipher.concat(new byte[]{0x03}, own));
                break;
            case 0x05:
                notify(0x03, Encipher.concat(new byte[]{0x05}, Encipher.aesCmac(confKey, Encipher.concat(random, new byte[16]))));
                break;
            case 0x06:
                confProvisioner = params;
                notify(0x03, Encipher.concat(new byte[]{0x06}, random));
                break;
            case 0x07:
                byte[] provSalt = Encipher.s1(Encipher.concat(salt, confProvisioner, random));
                byte[] data = Encipher.ccmDecrypt(Encipher.k1(secret, provSalt, ascii("prsk")),
                        Arrays.copyOfRange(Encipher.k1(secret, provSalt, ascii("prsn")), 3, 16), params, 8);
                provisionedAddress = (data[23] & 0xFF) << 8 | (data[24] & 0xFF);
                notify(0x03, new byte[]{0x08});
                break;
            default:
                break;
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
