// Part of the SIG mesh device stand-in (MeshNode): the device side of the provisioning protocol
// (Mesh Profile 5.4: capabilities, P-256 ECDH without OOB, confirmation, random, encrypted
// provisioning data), over PB-GATT or a Remote Provisioning Server's link. Crypto by the
// project's Encipher.
package com.ixvizo.stubs.mesh;

import com.ixvizo.sig.oppleblesiglib.core.Encipher;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Runs the device side of provisioning as a state machine in which expected holds the single PDU
 * type accepted next. Each reply sets it, and a failure or the Complete PDU sets it to -1. Unlike
 * a real device, which may offer OOB methods, it accepts only the all-zero Start.
 */
final class Provisionee {
    interface Link {
        void send(byte[] pdu);
    }

    static final int ERROR_INVALID_FORMAT = 0x02, ERROR_UNEXPECTED_PDU = 0x03, ERROR_CONFIRMATION_FAILED = 0x04,
            ERROR_DECRYPTION_FAILED = 0x06;

    private final MeshNode node;
    private final Link link;
    private final KeyPair keyPair = Encipher.generateKeyPair();
    private final byte[] random = new byte[16];
    private final byte[] authValue = new byte[16];
    private int expected = 0x00;
    private byte[] inputs, secret, confirmationSalt, confirmationKey, provisionerConfirmation, provisioningSalt;

    Provisionee(MeshNode node, Link link) {
        this.node = node;
        this.link = link;
        new SecureRandom().nextBytes(random);
    }

    void onPdu(byte[] pdu) {
        // After a failure or completion every PDU is dropped silently, so provisioning again needs
        // a new instance.
        if (pdu.length == 0 || expected < 0) return;
        int type = pdu[0] & 0xFF;
        byte[] params = Arrays.copyOfRange(pdu, 1, pdu.length);
        if (type != expected) {
            fail(ERROR_UNEXPECTED_PDU);
            return;
        }
        try {
            switch (type) {
                case 0x00:
                    byte[] capabilities = node.capabilities();
                    inputs = Encipher.concat(params, capabilities);
                    send(0x01, capabilities, 0x02);
                    break;
                case 0x02:
                    // FIPS P-256, no OOB public key, no OOB authentication
                    if (!Arrays.equals(params, new byte[5])) {
                        fail(ERROR_INVALID_FORMAT);
                        return;
                    }
                    inputs = Encipher.concat(inputs, params);
                    expected = 0x03;
                    break;
                case 0x03:
                    byte[] own = Encipher.publicKeyXY(keyPair);
                    inputs = Encipher.concat(inputs, params, own);
                    secret = Encipher.ecdh(keyPair, params);
                    confirmationSalt = Encipher.s1(inputs);
                    confirmationKey = Encipher.k1(secret, confirmationSalt, ascii("prck"));
                    send(0x03, own, 0x05);
                    break;
                case 0x05:
                    provisionerConfirmation = params;
                    send(0x05, Encipher.aesCmac(confirmationKey, Encipher.concat(random, authValue)), 0x06);
                    break;
                case 0x06:
                    if (!Arrays.equals(provisionerConfirmation, Encipher.aesCmac(confirmationKey, Encipher.concat(params, authValue)))) {
                        fail(ERROR_CONFIRMATION_FAILED);
                        return;
                    }
                    provisioningSalt = Encipher.s1(Encipher.concat(confirmationSalt, params, random));
                    send(0x06, random, 0x07);
                    break;
                case 0x07:
                    byte[] data = Encipher.ccmDecrypt(Encipher.k1(secret, provisioningSalt, ascii("prsk")),
                            Arrays.copyOfRange(Encipher.k1(secret, provisioningSalt, ascii("prsn")), 3, 16), params, 8);
                    if (data == null || data.length != 25) {
                        fail(ERROR_DECRYPTION_FAILED);
                        return;
                    }
                    node.provision(Arrays.copyOf(data, 16), (data[16] & 0xFF) << 8 | (data[17] & 0xFF), data[18],
                            (data[19] & 0xFF) << 24 | (data[20] & 0xFF) << 16 | (data[21] & 0xFF) << 8 | (data[22] & 0xFF),
                            (data[23] & 0xFF) << 8 | (data[24] & 0xFF), Encipher.k1(secret, provisioningSalt, ascii("prdk")));
                    send(0x08, new byte[0], -1);
                    break;
                default:
                    fail(ERROR_UNEXPECTED_PDU);
            }
        } catch (Exception e) {
            fail(ERROR_INVALID_FORMAT);
        }
    }

    private void send(int type, byte[] params, int next) {
        expected = next;
        link.send(Encipher.concat(new byte[]{(byte) type}, params));
    }

    private void fail(int error) {
        send(0x09, new byte[]{(byte) error}, -1);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
