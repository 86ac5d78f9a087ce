package com.ixvizo.room.mapview.model;

// A room outline; the map view takes a list of them and draws none yet.
public class Polygon {
}
