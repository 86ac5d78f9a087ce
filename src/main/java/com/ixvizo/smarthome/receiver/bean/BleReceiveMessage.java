/*
 * Carries one Bluetooth push message as a source, a destination, an opcode and a string of
 * parameters, and can move between Android components as a Parcelable or through Java
 * serialization.
 */
package com.ixvizo.smarthome.receiver.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 蓝牙push消息体
 */

public class BleReceiveMessage implements Parcelable, Serializable {
    private int src;

    private int dst;

    private int opcode;

    private String params;



    public BleReceiveMessage(int src, int dst, int opcode,String params) {
        this.src = src;
        this.dst = dst;
        this.opcode = opcode;
        this.params = params;
    }

    public BleReceiveMessage() {

    }


    /**
     * Reads the fields in the same order writeToParcel writes them: src, dst, opcode, then params.
     * Changing the order on only one side would mix up the values.
     */
    protected BleReceiveMessage(Parcel in) {
        src = in.readInt();
        dst = in.readInt();
        opcode = in.readInt();
        params = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(src);
        dest.writeInt(dst);
        dest.writeInt(opcode);
        dest.writeString(params);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written, so no special content flags are
        // reported.
        return 0;
    }

    /**
     * Lets Android rebuild single messages and arrays of them from a Parcel, going through the
     * protected Parcel constructor.
     */
    public static final Creator<BleReceiveMessage> CREATOR = new Creator<BleReceiveMessage>() {
        @Override
        public BleReceiveMessage createFromParcel(Parcel in) {
            return new BleReceiveMessage(in);
        }

        @Override
        public BleReceiveMessage[] newArray(int size) {
            return new BleReceiveMessage[size];
        }
    };

    public int getDst() {
        return dst;
    }

    public int getOpcode() {
        return opcode;
    }

    public String getParams() {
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

    public void setParams(String params) {
        this.params = params;
    }

    public void setSrc(int src) {
        this.src = src;
    }
}
