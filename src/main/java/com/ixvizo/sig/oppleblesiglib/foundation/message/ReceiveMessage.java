/*
 * Holds one received message as its source address, destination address, opcode and parameter
 * bytes. It is built either in one call through the four-argument constructor or field by field
 * with the setters.
 */
package com.ixvizo.sig.oppleblesiglib.foundation.message;

/**
 * 分装的接收消息
 */
public class ReceiveMessage {
    // 原地址
    private int src;
    // 目的地址，可能是本地址、组地址
    private int dst;
    private int opcode;
    private byte[] params;

    public ReceiveMessage(){

    }

    /**
     * Keeps the caller's params array reference itself, so later changes to that array show
     * through getParams.
     */
    public ReceiveMessage(int src, int dst, int opcode, byte[] params) {
        this.src = src;
        this.dst = dst;
        this.opcode = opcode;
        this.params = params;
    }

    public int getDst() {
        return dst;
    }

    public int getOpcode() {
        return opcode;
    }

    public byte[] getParams() {
        return params;
    }

    public int getSrc() {
        return src;
    }

    public void setDst(int dst) {
        this.dst = dst;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    public void setSrc(int src) {
        this.src = src;
    }
}
