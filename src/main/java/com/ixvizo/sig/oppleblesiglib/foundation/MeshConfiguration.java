package com.ixvizo.sig.oppleblesiglib.foundation;

import android.util.SparseArray;

/**
 * The mesh network the app works in: network key, application keys by index, device keys by
 * unicast address, IV index, sequence number, the app's own address and the next node address.
 */
public class MeshConfiguration {
    public byte[] networkKey;
    public byte[] networkKeySource;
    public String networkKeyStr;
    public int netKeyIndex;
    public SparseArray<byte[]> appKeyMap;
    public SparseArray<byte[]> deviceKeyMap;
    public int ivIndex;
    public int sequenceNumber;
    public int localAddress;
    public int NextAddress;
}
