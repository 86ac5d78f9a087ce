/*
 * A room's id and name; toString prints both, even when they are null.
 */
package com.ixvizo.room.mapview.model;

public class Room {
    public String id;
    public String name;

    @Override
    public String toString() {
        return "Room{id=" + id + ", name=" + name + "}";
    }
}
