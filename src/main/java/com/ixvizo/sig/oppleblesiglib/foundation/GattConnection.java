/*
 * Drives one Android GATT link through connect, MTU request, service discovery and enabling
 * notifications, then exchanges Proxy PDUs with the peer. Outgoing PDUs are cut into SAR segments
 * and queued. The queue is written one segment at a time with write-without-response, and the next
 * write starts only after onCharacteristicWrite. Incoming notifications are copied, posted to the
 * handler and joined before the listener gets the whole PDU. The closed flag stops further work
 * once close has run, and close reports to the listener once.
 */
package com.ixvizo.sig.oppleblesiglib.foundation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.ixvizo.sig.oppleblesiglib.util.MeshLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * One GATT connection to a node's Mesh Proxy Service (0x1828) or a device's Mesh Provisioning
 * Service (0x1827): notifications on the Data Out characteristic, Proxy PDUs written to Data In,
 * split and joined by the proxy SAR field to fit the MTU. Callbacks arrive on the handler's thread.
 */
class GattConnection {
    interface Listener {
        /** Notifications are on: Proxy PDUs can be sent. */
        void onGattReady(GattConnection connection);

        /**
         * Receives the reassembled payload without the proxy header byte.
         */
        void onProxyPdu(GattConnection connection, int type, byte[] payload);

        void onProxyPduSent(GattConnection connection, int type, byte[] payload);

        void onGattClosed(GattConnection connection, boolean wasReady);
    }

    static final int PDU_NETWORK = 0x00;
    static final int PDU_BEACON = 0x01;
    static final int PDU_PROXY_CONFIGURATION = 0x02;
    static final int PDU_PROVISIONING = 0x03;
    /**
     * SAR occupies the top two bits of the header byte, and the PDU type the low six.
     */
    private static final int SAR_COMPLETE = 0, SAR_FIRST = 1, SAR_CONTINUATION = 2, SAR_LAST = 3;
    /**
     * With an MTU of 69, each segment carries 69 - 4 = 65 payload bytes.
     */
    private static final int MTU_REQUEST = 69;

    static final UUID PROVISIONING_SERVICE = uuid16(0x1827);
    static final UUID PROVISIONING_DATA_IN = uuid16(0x2ADB);
    static final UUID PROVISIONING_DATA_OUT = uuid16(0x2ADC);
    static final UUID PROXY_SERVICE = uuid16(0x1828);
    static final UUID PROXY_DATA_IN = uuid16(0x2ADD);
    static final UUID PROXY_DATA_OUT = uuid16(0x2ADE);
    static final UUID CCCD = uuid16(0x2902);

    final BluetoothDevice device;
    final boolean provisioning;
    private final Handler handler;
    private final Listener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic dataIn;
    /**
     * Stays 23 until an MTU change succeeds, which gives 19 payload bytes per segment.
     */
    private int mtu = 23;
    private boolean ready;
    private boolean closed;
    /**
     * True while one write is outstanding. It is guarded by the monitor because the platform
     * callback thread clears it.
     */
    private boolean writing;
    private final ArrayDeque<byte[]> writes = new ArrayDeque<>();
    private final ByteArrayOutputStream reassembly = new ByteArrayOutputStream();

    static UUID uuid16(int id) {
        // Places the 16-bit id in the Bluetooth base UUID, so 0x1827 becomes
        // 00001827-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    GattConnection(BluetoothDevice device, boolean provisioning, Handler handler, Listener listener) {
        this.device = device;
        this.provisioning = provisioning;
        this.handler = handler;
        this.listener = listener;
    }

    String getMac() {
        return device.getAddress();
    }

    boolean isReady() {
        return ready && !closed;
    }

    void connect(Context context) {
        MeshLogger.log("gatt connect " + device.getAddress() + (provisioning ? " (provisioning)" : " (proxy)"));
        // On API 23 and above the LE transport is forced; autoConnect is false in both branches.
        gatt = Build.VERSION.SDK_INT >= 23
                ? device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, callback);
    }

    /** Disconnects and closes; the listener hears of it once. */
    void close() {
        // The guard makes close idempotent, so a disconnect event and a caller's close together
        // still report once.
        if (closed) return;
        closed = true;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // wasReady tells the listener whether notifications had been enabled before the link
        // closed.
        boolean wasReady = ready;
        ready = false;
        listener.onGattClosed(this, wasReady);
    }

    /** Sends one Proxy PDU of the type, split into segments of MTU-4 bytes. */
    synchronized boolean send(int type, byte[] payload) {
        if (!isReady()) return false;
        // The listener hears of the whole PDU before segmentation, on the caller's thread.
        listener.onProxyPduSent(this, type, payload);
        int max = mtu - 4;
        if (payload.length <= max) {
            writes.add(header(SAR_COMPLETE, type, payload, 0, payload.length));
        } else {
            for (int off = 0; off < payload.length; off += max) {
                // With mtu 23 the segment limit is 19, so a 45-byte payload goes at offsets 0, 19
                // and 38. That is FIRST with 19 bytes, CONTINUATION with 19, and LAST with 7,
                // since 38 + 19 >= 45. A 19-byte payload goes as one COMPLETE segment.
                int sar = off == 0 ? SAR_FIRST : off + max >= payload.length ? SAR_LAST : SAR_CONTINUATION;
                writes.add(header(sar, type, payload, off, Math.min(payload.length, off + max)));
            }
        }
        writeNext();
        return true;
    }

    private static byte[] header(int sar, int type, byte[] payload, int from, int to) {
        byte[] out = new byte[1 + to - from];
        // The type must fit in six bits or it spills into the SAR bits. SAR_FIRST with type 3
        // gives 0x43.
        out[0] = (byte) (sar << 6 | type);
        System.arraycopy(payload, from, out, 1, to - from);
        return out;
    }

    private synchronized void writeNext() {
        // Only one write may be in flight. Segments wait in the queue until discovery has found
        // dataIn.
        if (writing || writes.isEmpty() || dataIn == null || closed) return;
        byte[] value = writes.poll();
        writing = true;
        boolean ok;
        // API 33 uses the write that takes the value and returns a status code; older APIs set the
        // value on the characteristic.
        if (Build.VERSION.SDK_INT >= 33) {
            ok = gatt.writeCharacteristic(dataIn, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            dataIn.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            dataIn.setValue(value);
            ok = gatt.writeCharacteristic(dataIn);
        }
        // A rejected segment goes back to the head of the queue to keep segment order, and is
        // retried on a later handler turn.
        if (!ok) {
            writing = false;
            writes.addFirst(value);
            MeshLogger.log("gatt write failed " + device.getAddress());
            handler.post(this::writeNext);
        }
    }

    private void onData(byte[] value) {
        if (value == null || value.length == 0) return;
        int sar = (value[0] & 0xFF) >> 6;
        int type = value[0] & 0x3F;
        // COMPLETE or FIRST starts a new PDU and discards any partial one. CONTINUATION or LAST is
        // appended to whatever is buffered.
        if (sar == SAR_COMPLETE || sar == SAR_FIRST) reassembly.reset();
        reassembly.write(value, 1, value.length - 1);
        if (sar == SAR_COMPLETE || sar == SAR_LAST) {
            listener.onProxyPdu(this, type, reassembly.toByteArray());
            reassembly.reset();
        }
    }

    private void onServices() {
        BluetoothGattService service = gatt.getService(provisioning ? PROVISIONING_SERVICE : PROXY_SERVICE);
        BluetoothGattCharacteristic out = service == null ? null
                : service.getCharacteristic(provisioning ? PROVISIONING_DATA_OUT : PROXY_DATA_OUT);
        dataIn = service == null ? null : service.getCharacteristic(provisioning ? PROVISIONING_DATA_IN : PROXY_DATA_IN);
        // A peer without the mesh service, or without both characteristics, is closed immediately.
        if (out == null || dataIn == null) {
            MeshLogger.log("gatt: mesh service missing on " + device.getAddress());
            close();
            return;
        }
        gatt.setCharacteristicNotification(out, true);
        BluetoothGattDescriptor cccd = out.getDescriptor(CCCD);
        // Without a CCCD the link is ready at once, with no descriptor write.
        if (cccd == null) {
            onNotificationsOn();
        } else if (Build.VERSION.SDK_INT >= 33) {
            gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }
    }

    private void onNotificationsOn() {
        // The guard keeps a second descriptor completion from announcing readiness twice.
        if (ready || closed) return;
        ready = true;
        listener.onGattReady(this);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (closed) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // If the MTU request cannot start, discovery begins at once with MTU 23.
                    // Otherwise onMtuChanged starts discovery.
                    if (!g.requestMtu(MTU_REQUEST)) g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close();
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            handler.post(() -> {
                // A failed MTU exchange keeps the old value, but discovery still proceeds.
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
                if (!closed) g.discoverServices();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (!closed) onServices();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Readiness follows any descriptor write completion, whatever its status.
            handler.post(GattConnection.this::onNotificationsOn);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // writing is cleared on the platform thread under the lock, and the next write is then
            // posted to the handler.
            synchronized (GattConnection.this) {
                writing = false;
            }
            handler.post(GattConnection.this::writeNext);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The value is copied before posting, so the handler works on its own array.
            byte[] copy = Arrays.copyOf(value, value.length);
            handler.post(() -> onData(copy));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // On API 33 and above the value-carrying overload handles notifications, so this path
            // returns to keep a notification from being handled twice.
            if (Build.VERSION.SDK_INT >= 33) return;
            byte[] value = characteristic.getValue();
            if (value != null) onCharacteristicChanged(g, characteristic, value);
        }
    };
}
