/*
 * Holds a firmware source type and an integer version, and renders the version as hex text.
 */
package com.ixvizo.sdk.model;

import com.ixvizo.sdk.util.ByteUtil;

public class SourceTypeVersion {

    int sourceType;
    int version;

    public String getVersionHex() {
        // Converts the int to bytes, turns them into hex without spaces, drops the first four hex
        // characters and prepends "0x".
        return "0x"+ ByteUtil.byteToHexStringNoBlank(ByteUtil.intToByte(version)).substring(4);
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getVersion() {
        return version;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
