/* Stand-in for Google Maps (Google Play services cannot run here): keeps what the app puts on a map, draws nothing of its own. */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
