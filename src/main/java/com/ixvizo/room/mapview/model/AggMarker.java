package com.ixvizo.room.mapview.model;

// An aggregate marker (one per room): its position in map pixels, a title and its light count.
public class AggMarker {
    public String id;
    public float x;
    public float y;
    public CharSequence title;
    public int count;
}
