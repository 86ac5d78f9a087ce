/*
 * Tags aggregate marker views; it adds no members to ISyncPositionView.
 */
package com.ixvizo.room.mapview.view;

public interface IAggMarkerView extends ISyncPositionView {
}
