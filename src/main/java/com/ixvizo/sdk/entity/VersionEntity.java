/*
 * Holds one firmware entry's version data: a firmware number, a source type, and local and cloud
 * version strings. All four are set by the constructor, changeable through setters and printed by
 * toString with the strings quoted.
 */
package com.ixvizo.sdk.entity;

public class VersionEntity {
    @Override
    public String toString() {
        return "VersionEntity{" +
                "FirmwareNum=" + FirmwareNum +
                ", sourcetype='" + sourcetype + '\'' +
                ", localversion='" + localversion + '\'' +
                ", cloudversion='" + cloudversion + '\'' +
                '}';
    }

    /**
     * No argument is checked, so null version strings are stored as given and toString prints them
     * as null.
     */
    public VersionEntity(int firmwareNum, String sourcetype, String localversion, String cloudversion) {
        FirmwareNum = firmwareNum;

        this.sourcetype = sourcetype;
        this.localversion = localversion;
        this.cloudversion = cloudversion;
    }

    public String getCloudversion() {
        return cloudversion;
    }

    public int getFirmwareNum() {
        return FirmwareNum;
    }

    public String getLocalversion() {
        return localversion;
    }

    public String getSourcetype() {
        return sourcetype;
    }

    public void setCloudversion(String cloudversion) {
        this.cloudversion = cloudversion;
    }

    public void setFirmwareNum(int firmwareNum) {
        FirmwareNum = firmwareNum;
    }

    public void setLocalversion(String localversion) {
        this.localversion = localversion;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    private int FirmwareNum;
    /**
     * Local and cloud versions are kept as plain strings; no comparison between them is made here.
     */
    private String localversion;
    private String sourcetype;
    private String cloudversion;


}
