/*
 * Shows a hint overlay on top of a GalleryActivity and records when the user dismisses it.
 * initCling inflates the overlay, adds it to the window's decor view, fades it in, and stores it
 * with its preference key in a holder that dismissCling reads. Clicking dismiss fades the overlay
 * out, removes it once the fade ends, and saves true under that key on a background thread. It
 * then calls back into the activity, which must be a GalleryActivity, to drop its reference and to
 * close the drawer two seconds later.
 */
package com.ralreria.gallerynext.cling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;

public class ClingHelper implements View.OnClickListener {

    /**
     * Length of both the fade-in and the fade-out, in milliseconds.
     */
    private static final int SHOW_CLING_DURATION = 550;

    /**
     * Milliseconds from the start of the fade-out until the drawer is closed.
     */
    private static final int AUTO_CLOSE_DRAWER_DELAY = 2000;

    public static final String REMOVE_PROVIDERS_DISMISSED_KEY
            = "cling.removeproviders.dismissed";
    public static final String ADD_PROVIDERS_DISMISSED_KEY
            = "cling.addproviders.dismissed";

    private final Activity mActivity;
    /**
     * Only the holder from the latest initCling call is kept, and dismissCling acts on that one.
     */
    private static class ClingHolder {
        Cling cling;
        String prefName;
    }
    private ClingHolder clingHolder;

    public ClingHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns 0 when the platform has no dimension with this name, because getIdentifier then
     * gives 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = mActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public Cling initCling(final int[] positionData, String prefName, int title, int msg) {
        // Changes the caller's array in place: a y of 200 with a 48 px status bar becomes 248.
        positionData[1] += getStatusBarHeight();
        final Cling cling = (Cling) mActivity.getLayoutInflater()
                .inflate(R.layout.workspace_cling, null, false);
        TextView titleTxt = (TextView) cling.findViewById(R.id.cling_title);
        titleTxt.setText(title);
        TextView messageTxt = (TextView) cling.findViewById(R.id.cling_message);
        messageTxt.setText(msg);

        // Initialize the cling
        ViewGroup clingWindow = (ViewGroup) mActivity.getWindow().getDecorView();
        clingWindow.addView(cling);
        if (cling != null) {
            cling.init(mActivity, positionData);
            cling.setVisibility(View.VISIBLE);
            // The hardware layer, together with buildLayer, lets each alpha frame of the fade
            // redraw from a cached layer.
            cling.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ClingHolder holder = new ClingHolder();
            holder.cling = cling;
            holder.prefName = prefName;
            clingHolder = holder;
            Button dismissBtn = (Button) cling.findViewById(R.id.cling_dismiss);
            dismissBtn.setOnClickListener(this);
            dismissBtn.setTag(holder);
            cling.buildLayer();
            cling.setAlpha(0f);
            cling.animate()
                    .alpha(1f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(SHOW_CLING_DURATION)
                    .setStartDelay(0)
                    .start();

            // Enable access related features
            cling.setFocusableInTouchMode(true);
            // Focus is requested in a posted runnable, so it runs after this pass instead of
            // during it.
            cling.post(new Runnable() {
                @Override
                public void run() {
                    cling.setFocusable(true);
                    cling.requestFocus();
                }
            });
        }
        return cling;
    }

    public void dismissCling() {
        // Does nothing once the overlay is GONE, so a second dismiss after the fade has finished
        // has no effect.
        if (clingHolder.cling != null && clingHolder.cling.getVisibility() != View.GONE) {
            ObjectAnimator objAlpha = new ObjectAnimator();
            objAlpha.setTarget(clingHolder.cling);
            objAlpha.setPropertyName("alpha");
            objAlpha.setFloatValues(0f);
            objAlpha.setDuration(SHOW_CLING_DURATION);
            objAlpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    clingHolder.cling.setVisibility(View.GONE);
                    clingHolder.cling.cleanup();
                    ViewGroup clingWindow = (ViewGroup)
                            mActivity.getWindow().getDecorView();
                    clingWindow.removeView(clingHolder.cling);
                    // commit() writes to disk synchronously, so it runs off the main thread.
                    new Thread("dismissClingThread") {
                        public void run() {
                            mActivity.getSharedPreferences(GalleryActivity.DRAWER_FIRST_RUN_PREFS_NAME, Context.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean(clingHolder.prefName, true)
                                    .commit();
                        }
                    }.start();
                }
            });
            objAlpha.start();

            // Nullify Reference
            ((GalleryActivity)mActivity).dereferenceClingHelper();

            // Automatically close the drawer after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((GalleryActivity)mActivity).closeDrawer();
                }
            }, AUTO_CLOSE_DRAWER_DELAY);
        }
    }

    @Override
    public void onClick(View v) {
        // The dismiss button is the only view given this listener.
        dismissCling();
    }
}
