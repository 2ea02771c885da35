/*
 * Uses a small bottom-anchored overlay window to check whether the app can add system overlays.
 * addOverlay removes any earlier copy, builds layout params and inflates the layout, then adds
 * itself. testOverlay adds and at once removes it, reporting success. The OK button removes the
 * overlay and broadcasts OverlayTestActivity.grantedAction. Layout params and child views exist
 * only after addOverlay has run.
 */
package app.anti.theft.alarm;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TestOverlayView extends RelativeLayout {

    private WindowManager.LayoutParams layoutParams;
    private Context context;
    /**
     * True makes the window full height; otherwise it wraps content. Width always wraps.
     */
    private boolean fillHeight = true;

    public TestOverlayView(Context context, boolean fillHeight) {
        super(context);
        this.fillHeight = fillHeight;
        this.context = context;
    }

    private void initLayoutParams() {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        // FLAG_NOT_FOCUSABLE keeps key input with the window behind, while NOT_TOUCH_MODAL lets
        // outside touches through.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                fillHeight ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);

        layoutParams.gravity = Gravity.BOTTOM;
    }

    private void inflateLayout() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.overlay_test, this);
        setupButtons();
    }

    protected void setupButtons() {
        Button okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeOverlay();

                Intent intent = new Intent();
                intent.setAction(OverlayTestActivity.grantedAction);
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Ignores WindowManager errors such as the view not being attached, and returns false only
     * when no WindowManager is available or clearing children throws. Clearing children stops the
     * next inflation from stacking a second copy.
     */
    public boolean removeOverlay() {
        boolean result = true;
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return false;
        try {
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
        }

        try {
            removeAllViews();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * True only when both the add and the removal succeed.
     */
    public boolean testOverlay() {
        if (!addOverlay()) return false;
        return removeOverlay();
    }

    public boolean addOverlay() {
        boolean result = true;
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return false;
        // Removing first keeps repeated calls from adding the window twice or duplicating inflated
        // children.
        removeOverlay();
        initLayoutParams();
        inflateLayout();

        try {
            windowManager.addView(this, layoutParams);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
