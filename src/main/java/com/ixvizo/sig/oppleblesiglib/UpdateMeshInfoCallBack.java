package com.ixvizo.sig.oppleblesiglib;

/**
 * The sequence number or IV index of the network changed.
 */
public interface UpdateMeshInfoCallBack {
    void onChangeMeshInfo(int sno, int ivIndex);
}
