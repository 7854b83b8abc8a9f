/*
 * Launch screen that chains three asynchronous steps: it syncs the remote config, starts Umeng
 * with the synced key, and loads the ad seats. It then shows an open ad in a bare full-screen
 * FrameLayout. Both the ad success path and the path where no seat is left end in finish().
 */
package io.legado.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.umeng.commonsdk.UMConfigure;

import io.legado.app.ad.AdManager;

public class SplashActivity extends Activity implements AdManager.AdListener, Runnable {
    private FrameLayout container;
    private AdManager admgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        admgr = new AdManager(this);
        CfgSyncUtils.getInstance(this).syncCfg(new CfgSyncUtils.CfgCyncCallBack() {
            @Override
            public void onComplete() {
                // Umeng starts only after the sync, so the key comes from the synced config. Later
                // StatStr events are logged only when that key was non-empty.
                UMConfigure.init(SplashActivity.this, CfgSyncUtils.getInstance(SplashActivity.this).getUmengKey(), "", 1, "");
                admgr.loadCfg(new CfgSyncUtils.CfgCyncCallBack() {
                    @Override
                    public void onComplete() {
                        // loadCfg may call back on an OkHttp worker thread. Showing the ad adds
                        // views, so it is posted to the UI thread through run().
                        runOnUiThread(SplashActivity.this);
                    }
                });
            }
        });
    }

    @Override
    public void run() {
        // The ad starts at seat 0. If no seats were loaded, onFail fires at once and the activity
        // closes without an ad.
        admgr.openmgr.showAd(this, container, this, 0);
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onFail() {
        finish();
    }

    @Override
    public void onSuccess() {
        finish();
    }
}
