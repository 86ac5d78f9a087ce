/*
 * Holds one project's mesh network settings: network and app keys with their indexes, IV index,
 * sequence number, local address, group, project code and next address. It can be stored through
 * Java serialization or as an Android Parcel. writeToParcel and the Parcel constructor move the
 * fields in one fixed order, and CREATOR hands Parcel data to that constructor.
 */
package com.ixvizo.sig.oppleblesiglib.opplebean;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ProjectInfo  implements Serializable, Parcelable {

    private String NetWorkKey;
    private int NetWorkIndex;
    private String AppKey;
    private int AppKeyIndex;
    private int IvIndex = 0;//非第三方ivIndex
    private int Sno;
    private int LocalAddress;
    private int ProjectGroup = 0;// 分组管理的
    /**
     * Travels in the parcel between ProjectCode and NextAddress, and its encoding depends on API
     * level; see writeToParcel.
     */
    private boolean UpdateActive = false;
    private int ProjectCode = 0;// 保存项目code,用于快速打开上次项目
    private int NextAddress = 0;// 头一个项目使用完后小组的地址取下一个

    public ProjectInfo(){

    }

    /**
     * Reads fields in the order writeToParcel writes them. The parcel holds no names, so both
     * methods must change together.
     */
    public ProjectInfo(Parcel in) {
        NetWorkKey = in.readString();
        NetWorkIndex = in.readInt();
        AppKey = in.readString();
        AppKeyIndex = in.readInt();
        IvIndex = in.readInt();
        Sno = in.readInt();
        LocalAddress = in.readInt();
        ProjectGroup = in.readInt();
        ProjectCode = in.readInt();
        // readBoolean exists only from API 29. Below that the flag is read as an int, with 1
        // meaning true and anything else false, matching the int branch of writeToParcel.
        if (Build.VERSION.SDK_INT >= 29) {
            UpdateActive = in.readBoolean();
        }else{
            UpdateActive = (in.readInt()==1);
        }
        NextAddress = in.readInt();
    }

    /**
     * Lets Android rebuild ProjectInfo objects and arrays from a Parcel.
     */
    public static final Creator<ProjectInfo> CREATOR = new Creator<ProjectInfo>() {
        @Override
        public ProjectInfo createFromParcel(Parcel in) {
            return new ProjectInfo(in);
        }

        @Override
        public ProjectInfo[] newArray(int size) {
            return new ProjectInfo[size];
        }
    };

    public String getAppKey() {
        return AppKey;
    }

    public int getAppKeyIndex() {
        return AppKeyIndex;
    }

    public int getIvIndex() {
        return IvIndex;
    }

    public int getLocalAddress() {
        return LocalAddress;
    }

    public int getNetWorkIndex() {
        return NetWorkIndex;
    }

    public String getNetWorkKey() {
        return NetWorkKey;
    }

    public int getNextAddress() {
        return NextAddress;
    }

    public int getProjectCode() {
        return ProjectCode;
    }

    public int getProjectGroup() {
        return ProjectGroup;
    }

    public int getSno() {
        return Sno;
    }

    public void setAppKey(String appKey) {
        AppKey = appKey;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        AppKeyIndex = appKeyIndex;
    }

    public void setIvIndex(int ivIndex) {
        IvIndex = ivIndex;
    }

    public void setLocalAddress(int localAddress) {
        LocalAddress = localAddress;
    }

    public void setNetWorkIndex(int netWorkIndex) {
        NetWorkIndex = netWorkIndex;
    }

    public void setNetWorkKey(String netWorkKey) {
        NetWorkKey = netWorkKey;
    }

    public void setNextAddress(int nextAddress) {
        NextAddress = nextAddress;
    }

    public void setProjectCode(int projectCode) {
        ProjectCode = projectCode;
    }

    public void setProjectGroup(int projectGroup) {
        ProjectGroup = projectGroup;
    }

    public void setSno(int sno) {
        Sno = sno;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the sequence the Parcel constructor reads them.
        dest.writeString(NetWorkKey);
        dest.writeInt(NetWorkIndex);
        dest.writeString(AppKey);
        dest.writeInt(AppKeyIndex);
        dest.writeInt(IvIndex);
        dest.writeInt(Sno);
        dest.writeInt(LocalAddress);
        dest.writeInt(ProjectGroup);
        dest.writeInt(ProjectCode);
        // Both this and the constructor branch on the running device's API level, so on a given
        // device a parcel is read with the same boolean encoding it was written with. writeBoolean
        // is only available from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            dest.writeBoolean(UpdateActive);
        }else{
            dest.writeInt(UpdateActive?1:0);
        }
        dest.writeInt(NextAddress);
    }
}
