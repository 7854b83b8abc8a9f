// Stand-in for the OpenSet ad SDK's set-up: accepts any non-empty app key.
package com.kc.openset;

import android.content.Context;
import android.text.TextUtils;

public class OSETSDK {
    public static OSETSDK getInstance() {
        return new OSETSDK();
    }

    public boolean init(Context ctx, String appKey) {
        return !TextUtils.isEmpty(appKey);
    }
}
