/*
 * Runs the provisioner side of mesh provisioning as a state machine keyed on expected, the type of
 * the next PDU it will accept. start sends the invite. onPdu checks each incoming PDU against
 * expected and dispatches it to a handler. The handler answers through send, which also advances
 * expected. confirmationInputs grows in a fixed order: invite parameter, capabilities, start,
 * provisioner key, device key. Its salt and the ECDH secret then feed the confirmation, session
 * and device keys. State changes happen under the object's lock, but Callback methods are invoked
 * after the lock is released.
 */
package com.ixvizo.sig.oppleblesiglib.core.provisioning;

import com.ixvizo.sig.oppleblesiglib.core.Encipher;
import com.ixvizo.sig.oppleblesiglib.entity.ProvisioningDevice;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The provisioner side of the provisioning protocol (Mesh Profile 5.4): invite, capabilities,
 * start (P-256 ECDH, no OOB public key, no OOB authentication), public keys, confirmation, random,
 * encrypted provisioning data, complete. The bearer (PB-GATT or PB-Remote) is given as a Transport.
 */
public class ProvisioningController {
    public interface Transport {
        void sendProvisioningPdu(byte[] pdu);
    }

    public interface Callback {
        void onProvisioningCapabilities(ProvisioningDevice device);

        void onProvisioningComplete(ProvisioningDevice device);

        void onProvisioningFailed(ProvisioningDevice device, String desc);
    }

    public static final int TYPE_INVITE = 0x00;
    public static final int TYPE_CAPABILITIES = 0x01;
    public static final int TYPE_START = 0x02;
    public static final int TYPE_PUBLIC_KEY = 0x03;
    public static final int TYPE_CONFIRMATION = 0x05;
    public static final int TYPE_RANDOM = 0x06;
    public static final int TYPE_DATA = 0x07;
    public static final int TYPE_COMPLETE = 0x08;
    public static final int TYPE_FAILED = 0x09;

    private final Callback callback;
    private Transport transport;
    private ProvisioningDevice device;
    /**
     * Holds the type of the next PDU accepted from the device. -1 means idle: isActive is false,
     * onPdu drops everything and fail does nothing.
     */
    private int expected = -1;
    private byte[] netKey;
    private int netKeyIndex;
    private int ivIndex;
    private byte flags;
    /**
     * Collects the confirmation inputs in protocol order; onPublicKey passes the finished array to
     * Encipher.s1 to get confirmationSalt.
     */
    private byte[] confirmationInputs;
    private KeyPair keyPair;
    private byte[] ecdhSecret;
    private byte[] confirmationSalt;
    private byte[] confirmationKey;
    private byte[] randomProvisioner;
    private byte[] deviceConfirmation;
    /**
     * This array is never written in this class. It goes into both confirmation CMACs, and a clone
     * of it is handed to the device record.
     */
    private final byte[] authValue = new byte[16];
    private final SecureRandom random = new SecureRandom();

    public ProvisioningController(Callback callback) {
        this.callback = callback;
    }

    public synchronized boolean isActive() {
        return expected >= 0;
    }

    public synchronized ProvisioningDevice getDevice() {
        return device;
    }

    /** Sends the invite; flags: bit 0 key refresh, bit 1 IV update. */
    public synchronized void start(ProvisioningDevice device, Transport transport, byte[] netKey, int netKeyIndex,
                                   int ivIndex, byte flags) {
        this.device = device;
        this.transport = transport;
        this.netKey = netKey;
        this.netKeyIndex = netKeyIndex;
        this.ivIndex = ivIndex;
        this.flags = flags;
        byte[] invite = {TYPE_INVITE, 0x00};
        // Only the invite's parameter byte, not its type byte, starts the confirmation inputs.
        confirmationInputs = new byte[]{invite[1]};
        // expected is set before sending; the reply can only be handled after this synchronized
        // method returns.
        expected = TYPE_CAPABILITIES;
        transport.sendProvisioningPdu(invite);
    }

    /** A provisioning PDU from the device. */
    public void onPdu(byte[] pdu) {
        // Outcomes are gathered in these locals so the callbacks below run outside the lock.
        // Callback code can then call back into the controller.
        ProvisioningDevice done = null;
        String failure = null;
        boolean capabilities = false;
        synchronized (this) {
            // PDUs are ignored while idle, and empty PDUs are ignored in any state.
            if (expected < 0 || pdu.length == 0) return;
            int type = pdu[0] & 0xFF;
            byte[] params = Arrays.copyOfRange(pdu, 1, pdu.length);
            // A Failed PDU is accepted in any state. Its first parameter is the error code,
            // reported as -1 when absent.
            if (type == TYPE_FAILED) {
                failure = "device reported provisioning error " + (params.length > 0 ? params[0] : -1);
            } else if (type != expected) {
                failure = "unexpected provisioning PDU " + type;
            } else {
                try {
                    switch (type) {
                        case TYPE_CAPABILITIES:
                            failure = onCapabilities(params);
                            capabilities = failure == null;
                            break;
                        case TYPE_PUBLIC_KEY:
                            onPublicKey(params);
                            break;
                        case TYPE_CONFIRMATION:
                            // copyOf pads with zeros or truncates to 16 bytes. The provisioner
                            // random is sent only after the device's confirmation has been stored.
                            deviceConfirmation = Arrays.copyOf(params, 16);
                            send(TYPE_RANDOM, randomProvisioner, TYPE_RANDOM);
                            break;
                        case TYPE_RANDOM:
                            failure = onRandom(Arrays.copyOf(params, 16));
                            break;
                        case TYPE_COMPLETE:
                            // Clearing expected here makes a later fail call a no-op, so a
                            // completed run cannot also be reported as failed.
                            expected = -1;
                            done = device;
                            break;
                        default:
                            break;
                    }
                } catch (GeneralSecurityException | RuntimeException e) {
                    failure = "provisioning error: " + e.getMessage();
                }
            }
        }
        // capabilities is true only when failure is null, so one PDU never triggers both of the
        // first two callbacks.
        if (capabilities) callback.onProvisioningCapabilities(device);
        if (failure != null) fail(failure);
        if (done != null) callback.onProvisioningComplete(done);
    }

    private String onCapabilities(byte[] params) {
        // At least 11 bytes are required; bytes beyond 11 are dropped by copyOf.
        if (params.length < 11) return "bad capabilities";
        ProvisioningCapabilityPDU capability = new ProvisioningCapabilityPDU(Arrays.copyOf(params, 11));
        // The capability is stored on the device even when one of the checks below rejects it.
        device.setDeviceCapability(capability);
        // Bit 0 of algorithms must be set: 0x0001 passes, 0x0000 fails.
        if ((capability.algorithms & 0x01) == 0) return "FIPS P-256 not supported";
        // A nonzero static OOB type fails unless the device allows continuing without OOB.
        if (capability.staticOOBType != 0 && !device.isAutoUseNoOOB()) return "static OOB needed";
        // The same five bytes are both sent and appended to the confirmation inputs, so both sides
        // hash identical start parameters.
        byte[] start = {0x00, 0x00, 0x00, 0x00, 0x00};
        keyPair = Encipher.generateKeyPair();
        byte[] publicKey = Encipher.publicKeyXY(keyPair);
        confirmationInputs = Encipher.concat(confirmationInputs, capability.raw, start, publicKey);
        // Start gets no reply, so -1 leaves expected unchanged. The public key send that follows
        // sets it to TYPE_PUBLIC_KEY.
        send(TYPE_START, start, -1);
        send(TYPE_PUBLIC_KEY, publicKey, TYPE_PUBLIC_KEY);
        return null;
    }

    private void onPublicKey(byte[] params) throws GeneralSecurityException {
        // The peer key is forced to 64 bytes and appended after our own key; this order is part of
        // the confirmation inputs.
        byte[] peer = Arrays.copyOf(params, 64);
        confirmationInputs = Encipher.concat(confirmationInputs, peer);
        ecdhSecret = Encipher.ecdh(keyPair, peer);
        confirmationSalt = Encipher.s1(confirmationInputs);
        confirmationKey = Encipher.k1(ecdhSecret, confirmationSalt, ascii("prck"));
        // A fresh 16-byte random is drawn on every run. It is kept for the Random PDU and the
        // session salt.
        randomProvisioner = new byte[16];
        random.nextBytes(randomProvisioner);
        // The confirmation is a CMAC over random followed by authValue; the controller then waits
        // for the device's confirmation.
        send(TYPE_CONFIRMATION, Encipher.aesCmac(confirmationKey, Encipher.concat(randomProvisioner, authValue)),
                TYPE_CONFIRMATION);
    }

    private String onRandom(byte[] randomDevice) {
        // The device's confirmation is recomputed from its random. On a mismatch no keys are
        // derived and no data is sent.
        byte[] check = Encipher.aesCmac(confirmationKey, Encipher.concat(randomDevice, authValue));
        if (!Arrays.equals(check, deviceConfirmation)) return "confirmation failed";
        // The provisioning salt covers confirmationSalt, the provisioner random and the device
        // random, in that order.
        byte[] salt = Encipher.s1(Encipher.concat(confirmationSalt, randomProvisioner, randomDevice));
        byte[] sessionKey = Encipher.k1(ecdhSecret, salt, ascii("prsk"));
        // The nonce is bytes 3 to 15 of the "prsn" output, 13 bytes in all.
        byte[] nonce = Arrays.copyOfRange(Encipher.k1(ecdhSecret, salt, ascii("prsn")), 3, 16);
        byte[] deviceKey = Encipher.k1(ecdhSecret, salt, ascii("prdk"));
        int address = device.getUnicastAddress();
        // The data is the network key, then the key index in 2 bytes, flags, the IV index in 4
        // bytes and the address in 2 bytes, all big-endian. For example, index 0x0123 gives 01 23,
        // and address 0x0002 gives 00 02.
        byte[] data = Encipher.concat(netKey, new byte[]{(byte) (netKeyIndex >> 8), (byte) netKeyIndex, flags,
                (byte) (ivIndex >> 24), (byte) (ivIndex >> 16), (byte) (ivIndex >> 8), (byte) ivIndex,
                (byte) (address >> 8), (byte) address});
        // Flag bit 1 becomes the IV update flag and bit 0 the key refresh flag. For example, flags
        // 0x02 gives ivUpdate 1 and keyRefresh 0.
        device.setProvisioned(authValue.clone(), deviceKey, netKeyIndex, ivIndex, (byte) ((flags >> 1) & 1), (byte) (flags & 1));
        // The data is encrypted with an 8-byte MIC; after this only Complete is accepted.
        send(TYPE_DATA, Encipher.ccmEncrypt(sessionKey, nonce, data, 8), TYPE_COMPLETE);
        return null;
    }

    private void send(int type, byte[] params, int next) {
        // A negative next keeps the current expected type.
        expected = next < 0 ? expected : next;
        // The PDU is the type byte followed by the parameters; every caller holds the lock.
        transport.sendProvisioningPdu(Encipher.concat(new byte[]{(byte) type}, params));
    }

    /** Ends a running provisioning as failed. */
    public void fail(String desc) {
        ProvisioningDevice failed;
        synchronized (this) {
            // Only an active run is failed, so each run reports failure at most once, and outside
            // the lock.
            if (expected < 0) return;
            expected = -1;
            failed = device;
        }
        callback.onProvisioningFailed(failed, desc);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
