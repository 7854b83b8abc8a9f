/*
 * Shows a splash ad through the OSETSplash SDK in a caller-supplied container and records each
 * stage. The seat uses fields inherited from AdManager.OpenAdSeat: the platform record adPlform,
 * the slot id adid and the manager adseatmgr, whose admgr keeps counters and shows toasts and
 * whose listenerInternal receives the outcome. Events are counted under the ad type, under the
 * platform name and with the seat index nAdSeatIdx; the show and fail entries also carry elapsed
 * milliseconds since showAd began. If the platform is not initialised no request is made and
 * failure is reported at once.
 */
package io.legado.app.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.kc.openset.ad.listener.OSETSplashListener;
import com.kc.openset.ad.splash.OSETSplash;

public class AdSetAdSeat {
    public static class OpenAdSeat extends AdManager.OpenAdSeat {
        public OpenAdSeat() {

        }
        @Override
        public void showAd(Activity ctx, ViewGroup container, final int nAdSeatIdx) {
            // Taken before the request, so the timed show and fail entries include load time.
            final long bt = System.currentTimeMillis();
            if (adPlform.isinit) {
                OSETSplash.getInstance().show(ctx, container, adid, new OSETSplashListener() {
                    @Override
                    public void onShow() {

                        adseatmgr.admgr.StatStr(adseatmgr.adtype, "show");
                        // Counter names embed the seat index: index 2 gives "r2show" at type level
                        // and "l2show" at platform level.
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, "r" + nAdSeatIdx + "show");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "show");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "show");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "show", System.currentTimeMillis() - bt);
                        adseatmgr.listenerInternal.onShow();
                        adseatmgr.admgr.toastShort(adPlform.strName + "show, " +
                                "type = open, appid = " + adPlform.appid + ", " +
                                        "appKey = " + adPlform.appKey + ", adid = " + adid);

                    }

                    @Override
                    public void onError(String code, String msg) {
                        // A load error is counted as "reqfail" and also logged as a timed "fail"
                        // entry before the listener is told.
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, "reqfail");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "reqfail");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "reqfail");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "fail", System.currentTimeMillis() - bt);
                        adseatmgr.listenerInternal.onFail();
                        adseatmgr.admgr.toastShort(adPlform.strName + "reqfail, info = " + code + msg + ", appid = " + adPlform.appid +
                                ", appKey = " + adPlform.appKey + ", adid = " + adid);
                    }

                    @Override
                    public void onClick() {
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, "click");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "click");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "click");
                    }

                    @Override
                    public void onClose() {
                        // Success reaches the listener on close, not on show, so a seat only
                        // succeeds once the splash has been dismissed.
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, "onsuc");
                        adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "r" + nAdSeatIdx + "onsuc");
                        adseatmgr.listenerInternal.onSuccess();
                    }
                });

                // These request counters are written after show() is called, whatever its later
                // outcome.
                adseatmgr.admgr.toastShort(adPlform.strName ,"req = " + adPlform.appid + ", appkey = " +
                        adPlform.appKey + ", adid = " + adid);
                adseatmgr.admgr.StatStr(adseatmgr.adtype, "req");
                adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "req");
                adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "req");
            }else {
                // Uninitialised platform: only a timed failure is recorded, with no request or
                // reqfail counters, then the listener is told to fail.
                adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "fail", System.currentTimeMillis() - bt);
                adseatmgr.listenerInternal.onFail();
            }
        }
    }
}
