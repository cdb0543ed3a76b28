// Stand-in for the ad service: the screens call it where they show a banner, and it loads no ads.
package com.sellarex.KicauBurungKolibri;

import android.app.Activity;
import android.widget.LinearLayout;

class AdLoader {

    /** Would load a banner into the container; the container stays empty. */
    static void load(Activity activity, LinearLayout container) {
    }

    /** Would resume the banner's ad requests. */
    static void resume() {
    }
}
