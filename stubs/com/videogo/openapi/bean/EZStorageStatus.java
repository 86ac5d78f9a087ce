// Stand-in for the Ezviz SDK's EZStorageStatus: one storage of a camera (status 0 normal, 1 faulty,
// 2 not formatted, 3 formatting).
package com.videogo.openapi.bean;

public class EZStorageStatus {
    private final int index;
    private final String name;
    private int status;

    public EZStorageStatus(int index, String name, int status) {
        this.index = index;
        this.name = name;
        this.status = status;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
