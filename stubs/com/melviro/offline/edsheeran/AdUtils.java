package com.melviro.offline.edsheeran;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * STAND-IN for the ad network, which is not part of this build: it shows no ad. loadAd hides the
 * screen's ad container so the layout keeps no empty space for one.
 */
final class AdUtils {
    private static WeakReference<LinearLayout> lastContainer = new WeakReference<>(null);

    private AdUtils() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        lastContainer = new WeakReference<>(container);
    }

    // Hides the last container again, in case something showed it since.
    static void reload() {
        LinearLayout container = lastContainer.get();
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
