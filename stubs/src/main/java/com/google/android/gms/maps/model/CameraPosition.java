package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Maps' camera position: the target and the zoom. Parcelable, as Google's, so
 * that a screen can keep it over a rotation.
 */
public class CameraPosition implements Parcelable {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // A null target is kept here; Google Maps' constructor rejects it.
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(target.latitude);
        out.writeDouble(target.longitude);
        out.writeFloat(zoom);
    }

    public static final Creator<CameraPosition> CREATOR = new Creator<CameraPosition>() {
        @Override
        public CameraPosition createFromParcel(Parcel in) {
            return new CameraPosition(new LatLng(in.readDouble(), in.readDouble()), in.readFloat());
        }

        @Override
        public CameraPosition[] newArray(int size) {
            return new CameraPosition[size];
        }
    };
}
