package com.huawei.hms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's SDK, which no public registry serves. The ad service is not
 * rebuilt here: init only accepts the context, so the app's start can run.
 */
public class HwAds {

    public static void init(Context context) {
    }
}
