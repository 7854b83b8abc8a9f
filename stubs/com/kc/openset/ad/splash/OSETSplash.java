// Stand-in for the OpenSet ad SDK's splash ad: shows a placeholder for 3 seconds in place of a served ad.
package com.kc.openset.ad.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kc.openset.ad.listener.OSETSplashListener;

public class OSETSplash {
    public static OSETSplash getInstance() {
        return new OSETSplash();
    }

    public void show(Activity ctx, final ViewGroup container, String adid, final OSETSplashListener listener) {
        if (TextUtils.isEmpty(adid)) {
            listener.onError("40001", "empty adid");
            return;
        }
        final TextView view = new TextView(ctx);
        view.setText("AD\n" + adid);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0, 90, 160));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listener.onShow();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                container.removeView(view);
                listener.onClose();
            }
        }, 3000);
    }
}
