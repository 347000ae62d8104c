/*
 * Minimal host activity: its onCreate starts tracking with a fixed campaign id, which the tests
 * then look for in the install request.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.mobvista.Tracker;

/** How a host app starts the tracker. */
public class ExampleActivity extends Activity {
    public static final String CAMPAIGN_UUID = "3f2c9a1e-example-campaign";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.conversionTrack(this, CAMPAIGN_UUID);
    }
}
