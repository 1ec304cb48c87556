// Stand-in for the app's ad service (content ads loaded from an outside ad network into the
// screen's ad area), which cannot be had here. It shows no ad: the ad area stays empty and hidden.
package com.E.L.I.lab.dev3939.andapps011;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
