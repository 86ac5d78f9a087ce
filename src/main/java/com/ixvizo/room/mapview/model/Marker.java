package com.ixvizo.room.mapview.model;

// One light on the map: x/y in map (source image) pixels, oldX/oldY its design-system position,
// newX/newY the position found by point adjustment.
public class Marker {
    public String id;
    public String url;
    public float x;
    public float y;
    public float oldX;
    public float oldY;
    public float newX;
    public float newY;
    public boolean isActive;
    // 0: design-system light, 1: virtual light
    public int CreateByType;
    // room (group) number
    public String GpNo;
}
