/*
 * Sets the listener before requesting a default ad into the view, so the listener sees the outcome
 * of that load.
 */
package media.converter.base.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHelper {

    public static void loadAd(AdView adView, AdListener adListener) {
        adView.setAdListener(adListener);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
