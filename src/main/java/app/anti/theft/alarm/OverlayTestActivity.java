/*
 * Registers the granted receiver before adding the test overlay, so a grant broadcast that arrives
 * right away still finishes the activity. onDestroy undoes both steps, unregistering the receiver
 * and removing the overlay.
 */
package app.anti.theft.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the test overlay; the user's tap on its OK button proves that the overlay is drawn.
 */
public class OverlayTestActivity extends AppCompatActivity {

    public static final String grantedAction = "app.anti.theft.alarm.OVERLAY_GRANTED";

    private TestOverlayView overlayView;

    private final BroadcastReceiver grantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        registerReceiver(grantedReceiver, new IntentFilter(grantedAction));
        overlayView = new TestOverlayView(this, false);
        overlayView.addOverlay();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(grantedReceiver);
        // Removing the overlay here covers every way the activity ends, through the broadcast or
        // otherwise.
        overlayView.removeOverlay();
        super.onDestroy();
    }
}
