/* Stand-in for Google Maps (Google Play services cannot run here): keeps what the app puts on a map, draws nothing of its own. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private int fillColor;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.center;
        this.fillColor = options.fillColor;
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { this.fillColor = color; }
    public void remove() { owner.remove(this); }
}
