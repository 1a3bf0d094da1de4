package kg.onlinetaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.canhub.cropper.CropImageActivity;

import kg.onlinetaxi.utils.ApiUrl;
import taxiserver.TaxiServer;

/** The server stand-in, a logged-in driver and waiting for the app's background work. */
public final class TestSupport {

    public static TaxiServer server() throws IOException {
        return TaxiServer.shared(ApiUrl.Base_Url);
    }

    /** A driver known to the server whose token the app has stored, past the welcome screen. */
    public static TaxiServer.Driver loggedInDriver(TaxiServer server) {
        TaxiServer.Driver driver = server.newDriver("0770123456", "secret");
        driver.name = "Иванов Иван";
        // The token is derived from the id, so a driver with id 3 gets "token-3" both on the
        // server and in the app.
        driver.token = "token-" + driver.id;
        // commit rather than apply, so the values are on disk before the app reads them.
        prefs("auth_prefs").edit().putString("auth_token", driver.token).commit();
        prefs("city_prefs").edit().putString("city", "1").commit();
        return driver;
    }

    public static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because server answers arrive on real
        // background threads.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted back to the main looper run only when it is idled, so each round
            // idles before checking.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Sleeping gives background threads time between rounds instead of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final check after the deadline fails with a message, and it also passes if the
        // condition became true during the last sleep.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step (and the calls it waits for) with every connection refused, as with no network. */
    public static void withoutNetwork(Step step) throws Exception {
        int closed;
        // Port 0 asks for a free port. The socket closes at the end of the block, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // Every connection is sent to this proxy on the closed port and is refused, much as with
        // no network.
        Proxy refusing = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closed));
        // Saved so that the real selection can be restored afterwards.
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(refusing);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            step.run();
        } finally {
            ProxySelector.setDefault(network);
        }
    }

    /** Picks an image in the cropper the screen opened and hands the cropped one back. */
    public static void cropInto(Activity screen) throws Exception {
        // The crop request the screen started for a result; the cropper is built from this same
        // intent.
        Intent cropIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The raw drawable is copied to a cache file, so the cropper receives a file URI as it
        // would from a picker.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.car_placeholder_text);
             FileOutputStream out = new FileOutputStream(picked)) {
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read reports no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // The cropper's own request to pick an image, answered below with the copied file.
        Intent pick = shadowOf(crop.get()).getNextStartedActivityForResult().intent;
        // Removes the next two activities queued as started by the screen, so later checks see
        // only starts that follow.
        shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).getNextStartedActivity();
        shadowOf(crop.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The cropper must have finished with RESULT_OK before its result intent can be passed on.
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        // The screen receives the cropped image as the answer to its original crop request.
        shadowOf(screen).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop.get()).getResultIntent());
    }
}
