// Stand-in for the Umeng analytics SDK's set-up: remembers whether it was given a key.
package com.umeng.commonsdk;

import android.content.Context;
import android.text.TextUtils;

public class UMConfigure {
    private static boolean isinit = false;

    public static void init(Context ctx, String appkey, String channel, int deviceType, String pushSecret) {
        if (!TextUtils.isEmpty(appkey))
            isinit = true;
    }

    public static boolean getInitStatus() {
        return isinit;
    }
}
