// Stand-in for the Baidu location SDK's BDLocation: an Android location fix with the address and
// place the stand-in's place list gives for it.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final Location fix;
    private final Address address;
    private final PoiRegion poiRegion;

    BDLocation(Location fix, Address address, PoiRegion poiRegion) {
        this.fix = fix;
        this.address = address;
        this.poiRegion = poiRegion;
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public float getRadius() {
        return fix.getAccuracy();
    }

    public float getDirection() {
        return fix.getBearing();
    }

    public Address getAddress() {
        return address;
    }

    public PoiRegion getPoiRegion() {
        return poiRegion;
    }

    @Override
    public String toString() {
        return "BDLocation{" + getLatitude() + "," + getLongitude() + " r=" + getRadius() + "}";
    }
}
