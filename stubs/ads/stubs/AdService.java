/*
 * Stand-in for the ad service. It shows no ad: it only writes one log line saying that an ad
 * was asked for.
 */
package stubs;

import android.content.Context;
import android.util.Log;

public class AdService {
    public static void requestInterstitial(Context context)
    {
        Log.i("AdService", "interstitial ad requested by " + context.getPackageName());
    }
}
