/*
 * Holds one device's fields for JSON mapping, with Stetho's JsonProperty annotation on most fields
 * and accessors. An instance is filled either by the no-argument constructor, for a mapper, or by
 * the full constructor, which takes all ten values in one call. The getters return the stored
 * fields unchanged.
 */
package com.ixvizo.smarthome.pushmessage.bean;

import com.facebook.stetho.json.annotation.JsonProperty;

/**
 * device json
 */
public class Device {
    /**
     * This field and its getter have no JsonProperty annotation, unlike the other fields.
     */
    private String ProjectCode;

    @JsonProperty
    private String DeviceName;

    @JsonProperty
    private int ChildCategoryType;

    @JsonProperty
    private int ChildId;

    @JsonProperty
    private String ClassSku;

    @JsonProperty
    private int SubCategory;

    @JsonProperty
    private String ThirdDeviceType;

    @JsonProperty
    private String VDeviceId;

    /**
     * Kept as a long, while the other numeric fields are int.
     */
    @JsonProperty
    private long GpNo;

    @JsonProperty
    private String DeviceId;

    /**
     * No-argument constructor, which a reflective JSON mapper needs to create an instance before
     * filling its fields.
     */
    public Device(){}

    /**
     * Assigns each argument to its field in order; VDeviceId needs this. because the parameter has
     * the same name as the field.
     */
    public Device(String projectCode,String deviceName,int childCategoryType,int childId,String classSku,int subCategory,String thirdDeviceType,String VDeviceId,long gpNo,String deviceId){
        ProjectCode = projectCode;
        DeviceName = deviceName;
        ChildCategoryType = childCategoryType;
        ChildId = childId;
        ClassSku = classSku;
        SubCategory = subCategory;
        ThirdDeviceType = thirdDeviceType;
        this.VDeviceId = VDeviceId;
        GpNo = gpNo;
        DeviceId = deviceId;
    }

    @JsonProperty
    public int getChildCategoryType() {
        return ChildCategoryType;
    }

    @JsonProperty
    public void setChildCategoryType(int childCategoryType) {
    }

    @JsonProperty
    public int getChildId() {
        return ChildId;
    }

    @JsonProperty
    public void setChildId(int childId) {
    }

    @JsonProperty
    public String getClassSku() {
        return ClassSku;
    }

    @JsonProperty
    public void setClassSku(String classSku) {
    }

    @JsonProperty
    public String getDeviceId() {
        return DeviceId;
    }

    @JsonProperty
    public void setDeviceId(String deviceId) {
    }

    @JsonProperty
    public String getDeviceName() {
        return DeviceName;
    }

    @JsonProperty
    public void setDeviceName(String deviceName) {
    }

    @JsonProperty
    public long getGpNo() {
        return GpNo;
    }

    @JsonProperty
    public void setGpNo(long gpNo) {
    }

    public String getProjectCode() {
        return ProjectCode;
    }

    @JsonProperty
    public void setProjectCode(String projectCode) {
    }

    @JsonProperty
    public int getSubCategory() {
        return SubCategory;
    }

    @JsonProperty
    public void setSubCategory(int subCategory) {
    }

    @JsonProperty
    public String getThirdDeviceType() {
        return ThirdDeviceType;
    }

    @JsonProperty
    public void setThirdDeviceType(String thirdDeviceType) {
    }

    @JsonProperty
    public String getVDeviceId() {
        return VDeviceId;
    }

    @JsonProperty
    public void setVDeviceId(String VDeviceId) {
        this.VDeviceId = VDeviceId;
    }
}
