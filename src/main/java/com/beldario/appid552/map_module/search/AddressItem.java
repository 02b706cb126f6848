/*
 * Plain holder for one geocoder result, an address string with its latitude and longitude, filled
 * through setters. Until they are set, the address is null and both coordinates are 0.0.
 */
package com.beldario.appid552.map_module.search;

/**
 * An address found by a geocoder.
 */
public class AddressItem {
    String address;
    double latitude;
    double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
}
