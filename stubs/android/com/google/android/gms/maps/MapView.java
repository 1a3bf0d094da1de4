/* Stand-in for Google Maps (Google Play services cannot run here): keeps what the app puts on a map, draws nothing of its own. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
    }

    public void onCreate(Bundle state) {
    }

    public void onResume() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> map.handOver(callback));
    }

    /** The map as the app left it (for tests). */
    public GoogleMap getMap() {
        return map;
    }
}
