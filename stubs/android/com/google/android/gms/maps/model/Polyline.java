/* Stand-in for Google Maps (Google Play services cannot run here): keeps what the app puts on a map, draws nothing of its own. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() { return points; }
    public void remove() { owner.remove(this); }
}
