/*
 * A screen with two buttons: one opens the dialer with the office phone number, and the other
 * opens this app's store page in whatever app handles that web link.
 */
package kg.onlinetaxi.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;

public class UpdateAppActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        findViewById(R.id.callSupportCenterB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String officeNumber = getString(R.string.phone_num1);
                // Uri.fromParts builds the tel URI from the raw number, so characters in the
                // string resource are escaped rather than read as URI syntax.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", officeNumber, null));
                startActivity(intent);
            }
        });
        findViewById(R.id.updateB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no installed app can open the link, the exception is swallowed and the tap
                // does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + "kg.onlinetaxi.alfakyzylkyia")));
                } catch (ActivityNotFoundException anfe) {
                }
            }
        });
    }
}
