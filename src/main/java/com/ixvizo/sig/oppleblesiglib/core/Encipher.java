/*
 * Stateless static helpers built in layers. The aes method is the single-block primitive and
 * aesCmac chains it. The s1 and k1 to k4 methods derive keys and identifiers from CMAC chains. The
 * CCM pair joins a counter-mode keystream (ctr) with a CBC-MAC tag (ccmTag). The elliptic-curve
 * methods create a P-256 key pair, export its public key as a fixed 64 bytes and compute the ECDH
 * secret from a peer's raw X || Y. Checked JCA exceptions from aes and key generation are rethrown
 * as IllegalStateException, while ecdh lets them propagate.
 */
package com.ixvizo.sig.oppleblesiglib.core;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mesh security toolbox (Mesh Profile 3.8.2): AES-128, AES-CMAC, s1, k1-k4, AES-CCM and the P-256
 * ECDH used by provisioning.
 */
public final class Encipher {
    private Encipher() {
    }

    /** AES-128 of one 16-byte block. */
    public static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-CMAC (RFC 4493). */
    public static byte[] aesCmac(byte[] key, byte[] msg) {
        // Subkeys: K1 doubles AES(key, 0^128) in GF(2^128), and K2 doubles K1.
        byte[] k1 = dbl(aes(key, new byte[16]));
        byte[] k2 = dbl(k1);
        // Block count is at least 1, so an empty message still gets one padded block; for example
        // 20 bytes gives n = 2 and 32 bytes gives n = 2.
        int n = Math.max(1, (msg.length + 15) / 16);
        // A full final block is XORed with K1. A partial or empty final block is padded with 0x80
        // and then zeros, and XORed with K2. For example, with 20 bytes the last block holds bytes
        // 16-19, 0x80 at index 4 and zeros after that.
        boolean complete = msg.length > 0 && msg.length % 16 == 0;
        byte[] last = new byte[16];
        int lastStart = (n - 1) * 16;
        for (int i = 0; i < 16; i++) {
            int j = lastStart + i;
            if (complete) {
                last[i] = (byte) (msg[j] ^ k1[i]);
            } else {
                byte b = j < msg.length ? msg[j] : (j == msg.length ? (byte) 0x80 : 0);
                last[i] = (byte) (b ^ k2[i]);
            }
        }
        byte[] x = new byte[16];
        // CBC chain over every block but the last, starting from a zero vector.
        for (int block = 0; block < n - 1; block++) {
            for (int i = 0; i < 16; i++) x[i] ^= msg[block * 16 + i];
            x = aes(key, x);
        }
        for (int i = 0; i < 16; i++) x[i] ^= last[i];
        return aes(key, x);
    }

    /**
     * Shifts the 16 bytes left by one bit, carrying each byte's top bit in from the next byte;
     * when the input's top bit was set, the result is reduced by XOR with 0x87.
     */
    private static byte[] dbl(byte[] in) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) ((in[i] << 1) | (i < 15 ? (in[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((in[0] & 0x80) != 0) out[15] ^= (byte) 0x87;
        return out;
    }

    /** s1(M) = AES-CMAC with a zero key. */
    public static byte[] s1(byte[] m) {
        return aesCmac(new byte[16], m);
    }

    public static byte[] s1(String m) {
        return s1(m.getBytes(StandardCharsets.US_ASCII));
    }

    /** k1(N, SALT, P) = AES-CMAC_T(P), T = AES-CMAC_SALT(N). */
    public static byte[] k1(byte[] n, byte[] salt, byte[] p) {
        return aesCmac(aesCmac(salt, n), p);
    }

    /** k2(N, P): NID (1 byte) || EncryptionKey (16) || PrivacyKey (16). */
    public static byte[] k2(byte[] n, byte[] p) {
        // T is keyed by the salt s1("smk2"), and T1 to T3 each chain the previous output with P
        // and a counter byte 1, 2 or 3.
        byte[] t = aesCmac(s1("smk2"), n);
        byte[] t1 = aesCmac(t, concat(p, new byte[]{1}));
        byte[] t2 = aesCmac(t, concat(t1, p, new byte[]{2}));
        byte[] t3 = aesCmac(t, concat(t2, p, new byte[]{3}));
        // NID is the low 7 bits of T1's last byte, so the result is 1 + 16 + 16 = 33 bytes.
        return concat(new byte[]{(byte) (t1[15] & 0x7F)}, t2, t3);
    }

    /** k3(N): the 8-byte Network ID, AES-CMAC_T("id64" || 0x01) mod 2^64. */
    public static byte[] k3(byte[] n) {
        byte[] t = aesCmac(s1("smk3"), n);
        byte[] result = aesCmac(t, concat("id64".getBytes(StandardCharsets.US_ASCII), new byte[]{1}));
        // Bytes 8-15 are the low 64 bits of the 128-bit CMAC.
        return Arrays.copyOfRange(result, 8, 16);
    }

    /** k4(N): the 6-bit application key identifier AID. */
    public static int k4(byte[] n) {
        byte[] t = aesCmac(s1("smk4"), n);
        byte[] result = aesCmac(t, concat("id6".getBytes(StandardCharsets.US_ASCII), new byte[]{1}));
        // Low 6 bits of the last byte, a value from 0 to 63.
        return result[15] & 0x3F;
    }

    /** AES-CCM (RFC 3610, 13-byte nonce, no additional data): ciphertext || MIC. */
    public static byte[] ccmEncrypt(byte[] key, byte[] nonce, byte[] plain, int micSize) {
        // ctr returns plain.length bytes; copyOf extends them with zeros, which the tag then
        // overwrites.
        byte[] out = Arrays.copyOf(ctr(key, nonce, plain), plain.length + micSize);
        byte[] tag = ccmTag(key, nonce, plain, micSize);
        System.arraycopy(tag, 0, out, plain.length, micSize);
        return out;
    }

    /** The plaintext, or null when the MIC does not match. */
    public static byte[] ccmDecrypt(byte[] key, byte[] nonce, byte[] cipherAndMic, int micSize) {
        if (cipherAndMic.length < micSize) return null;
        byte[] cipher = Arrays.copyOf(cipherAndMic, cipherAndMic.length - micSize);
        // Decryption comes before the check because the tag is computed over the plaintext.
        byte[] plain = ctr(key, nonce, cipher);
        byte[] tag = ccmTag(key, nonce, plain, micSize);
        byte[] mic = Arrays.copyOfRange(cipherAndMic, cipher.length, cipherAndMic.length);
        return Arrays.equals(tag, mic) ? plain : null;
    }

    private static byte[] ctr(byte[] key, byte[] nonce, byte[] data) {
        byte[] out = new byte[data.length];
        // Each 16-byte chunk is XORed with keystream block i/16+1. Counter 0 is reserved for
        // masking the tag, so data counters start at 1. The last chunk may be short.
        for (int i = 0; i < data.length; i += 16) {
            byte[] s = aes(key, counterBlock(nonce, i / 16 + 1));
            for (int j = i; j < Math.min(i + 16, data.length); j++) out[j] = (byte) (data[j] ^ s[j - i]);
        }
        return out;
    }

    private static byte[] counterBlock(byte[] nonce, int counter) {
        byte[] a = new byte[16];
        // Flags 0x01 encode L-1 = 1, that is a 2-byte counter field, which fills the block after a
        // 13-byte nonce.
        a[0] = 0x01;
        System.arraycopy(nonce, 0, a, 1, 13);
        // Counter goes big-endian into the last two bytes.
        a[14] = (byte) (counter >> 8);
        a[15] = (byte) counter;
        return a;
    }

    private static byte[] ccmTag(byte[] key, byte[] nonce, byte[] plain, int micSize) {
        byte[] x = new byte[16];
        // B0 flags have the Adata bit clear, M' = (micSize-2)/2 in bits 3-5 and L-1 = 1; for
        // example micSize 4 gives 0x09 and micSize 8 gives 0x19.
        x[0] = (byte) ((((micSize - 2) / 2) << 3) | 0x01);
        System.arraycopy(nonce, 0, x, 1, 13);
        // Plaintext length goes into a 16-bit big-endian field.
        x[14] = (byte) (plain.length >> 8);
        x[15] = (byte) plain.length;
        x = aes(key, x);
        // CBC-MAC over the plaintext; a short last block acts as zero-padded because only its
        // existing bytes are XORed in.
        for (int i = 0; i < plain.length; i += 16) {
            for (int j = i; j < Math.min(i + 16, plain.length); j++) x[j - i] ^= plain[j];
            x = aes(key, x);
        }
        // Tag is the CBC-MAC truncated to micSize bytes and masked with the counter-0 keystream
        // block.
        byte[] s0 = aes(key, counterBlock(nonce, 0));
        byte[] tag = new byte[micSize];
        for (int i = 0; i < micSize; i++) tag[i] = (byte) (x[i] ^ s0[i]);
        return tag;
    }

    /** A new P-256 key pair for provisioning. */
    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** X || Y, 32 bytes each. */
    public static byte[] publicKeyXY(KeyPair keyPair) {
        // The cast relies on an EC public key, such as the ones generateKeyPair produces.
        ECPoint w = ((ECPublicKey) keyPair.getPublic()).getW();
        return concat(unsigned32(w.getAffineX()), unsigned32(w.getAffineY()));
    }

    /** The 32-byte ECDH secret with the peer's X || Y public key. */
    public static byte[] ecdh(KeyPair own, byte[] peerXY) throws GeneralSecurityException {
        // peerXY needs at least 64 bytes: X in bytes 0-31 and Y in bytes 32-63, both unsigned
        // big-endian.
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(peerXY, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(peerXY, 32, 64)));
        // The peer point takes the curve parameters of the own key, so it is read on P-256.
        ECPublicKeySpec spec = new ECPublicKeySpec(point, ((ECPublicKey) own.getPublic()).getParams());
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(spec), true);
        return agreement.generateSecret();
    }

    private static byte[] unsigned32(BigInteger value) {
        // toByteArray is signed and minimal, so taking the last 32 bytes drops a leading sign byte
        // and shorter values are left-padded with zeros. For example, 33 raw bytes copy bytes
        // 1-32, and 31 raw bytes land at offset 1.
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int len = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - len, out, 32 - len, len);
        return out;
    }

    /**
     * Joins the arrays in argument order into one new array; with no parts the result is empty.
     */
    public static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) len += p.length;
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }
}
