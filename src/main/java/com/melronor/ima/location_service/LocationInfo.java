/*
 * Holds one latitude and longitude pair that can be sent in a Parcel. writeToParcel writes Lat and
 * then Lon, and the Parcel constructor reads them back in the same order, so the two must change
 * together. Android uses CREATOR to rebuild instances.
 */
package com.melronor.ima.location_service;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationInfo implements Parcelable {

    private double Lat;

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLon() {
        return Lon;
    }

    private double Lon;

    protected LocationInfo(Parcel in) {
        Lat = in.readDouble();
        Lon = in.readDouble();
    }

    public LocationInfo() {
    }

    /**
     * Same effect as setLat; both assign Lat.
     */
    public void setlat(double locationLatitude) {
        this.Lat = locationLatitude;
    }

    public void setLon (double locationLontitude) {
        this.Lon = locationLontitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(Lat);
        dest.writeDouble(Lon);
    }

    public static final Parcelable.Creator<LocationInfo> CREATOR = new Parcelable.Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel in) {
            return new LocationInfo(in);
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };
}
