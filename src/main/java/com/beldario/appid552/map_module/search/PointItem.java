/*
 * Plain holder for one search row, filled through setters. Nothing here enforces which kind a row
 * is, so readers tell the kinds apart by which fields are set.
 */
package com.beldario.appid552.map_module.search;

/**
 * One row of the toolbar search: a category (mapId), a point (serverId), an address or
 * coordinates; history marks a row taken from the search history.
 */
public class PointItem {
    String name;
    String address;
    String serverId;
    String mapId;
    /**
     * 0.0 until set, which is also a valid coordinate, so a zero alone does not show that no
     * position was given.
     */
    double latitude;
    double longitude;
    /**
     * False unless set, so a row counts as a fresh result unless it is marked as history.
     */
    boolean history;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean getHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }
}
