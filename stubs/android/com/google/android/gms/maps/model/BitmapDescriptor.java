/* Stand-in for Google Maps (Google Play services cannot run here): keeps what the app puts on a map, draws nothing of its own. */
package com.google.android.gms.maps.model;

/** An icon the map would draw; nothing is drawn here. */
public final class BitmapDescriptor {
}
