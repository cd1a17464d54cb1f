/*
 * Base activity for the printer screens, offering a static helper that locks an activity to its
 * current screen orientation and a focus handler that can reapply full-screen system UI flags.
 * lockOrientation works out the orientation from the display rotation together with the
 * configuration orientation, because neither value alone tells normal from reverse. The focus
 * handler touches the system UI only when immersiveMode is set, and it relies on decorView being
 * assigned first.
 */
package printer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Window decor view whose system UI visibility is changed on focus gain; it must be non-null
     * whenever immersiveMode is true.
     */
    protected View decorView;
    private boolean immersiveMode = false;


    /**
     * Maps the current configuration orientation and display rotation to a fixed requested
     * orientation, so the activity stops rotating from this point on.
     */
    protected static void lockOrientation(Activity activity)
    {
        // Orientation is left unlocked on Android 8.0
        if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT) {
            return;
        }

        // Lock the current orientation from the display rotation and configuration
        WindowManager windowService = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowService.getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        int currentOrientation = 0;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // For example, a portrait configuration with ROTATION_90 falls to the else branch
                // and locks to reverse portrait.
                if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)) {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // For example, a landscape configuration with ROTATION_270 locks to reverse
                // landscape.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            // Any other configuration value, such as an undefined orientation, hands the choice
            // back to the user setting.
            default:
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
        }

        activity.setRequestedOrientation(currentOrientation);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flags are reapplied on each focus gain because the system can drop them while
        // another window, such as a dialog, holds focus.
        if (hasFocus) {
            if(immersiveMode) {
                // Set immersive mode
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Navigation bar hidden
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }
}
