/*
 * Fetches an ad config, builds one open-ad seat per id listed under "adset", and plays the seats
 * in list order as a waterfall. AdSeatMgr.showAd tries seat n and installs listenerInternal for
 * that attempt. Its onFail moves on to seat n+1, while onShow and onSuccess pass straight to the
 * caller's listener. loadCfg must finish before showAd, because only its response handler fills
 * seats. StatStr sends analytics events only once Umeng is initialised.
 */
package io.legado.app.ad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kc.openset.OSETSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.legado.app.CfgSyncUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    private Context ctx;
    public AdSeatMgr openmgr = new AdSeatMgr();

    public AdManager(Context ctx) {
        this.ctx = ctx;
        openmgr.admgr = this;
        openmgr.adtype = "open";
    }

    /**
     * Holds one ad platform's credentials. All seats from one config share a single instance, and
     * isinit records whether the SDK accepted the app key.
     */
    public static class AdPlform {
        public String strName, appid, appKey;
        public boolean isinit;
    }

    public interface AdListener {
        void onShow();

        void onFail();

        void onSuccess();
    }

    /**
     * A single ad slot. A subclass shows the ad for adid using adPlform's credentials. adseatmgr
     * is the manager that holds this seat.
     */
    public static abstract class OpenAdSeat {
        public AdPlform adPlform;
        public String adid;
        public AdSeatMgr adseatmgr;

        public abstract void showAd(Activity ctx, ViewGroup container, int nAdSeatIdx);
    }

    public static class AdSeatMgr {
        public AdManager admgr;
        public String adtype;
        /**
         * This listener is replaced on every showAd call, so it always matches the attempt
         * currently running.
         */
        public AdListener listenerInternal;
        /**
         * Seats are appended in the order of the config's "open" array. A second loadCfg adds
         * seats to this list rather than replacing it.
         */
        public List<OpenAdSeat> seats = new ArrayList<>();

        // A failed seat goes on to the next; the listener fails once none is left.
        public void showAd(final Activity ctx, final ViewGroup container, final AdListener listener, final int nAdSeatIdx) {
            // Example with two seats: a failure at seat 0 calls showAd with index 1, and a failure
            // there calls it with index 2. That call reaches this check and reports onFail once.
            // With an empty list, the failure is reported immediately.
            if (nAdSeatIdx >= seats.size()) {
                listener.onFail();
                return;
            }
            listenerInternal = new AdListener() {
                @Override
                public void onShow() {
                    listener.onShow();
                }

                @Override
                public void onFail() {
                    showAd(ctx, container, listener, nAdSeatIdx + 1);
                }

                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }
            };
            seats.get(nAdSeatIdx).showAd(ctx, container, nAdSeatIdx);
        }
    }

    // Fills the open seats from the ad config at adcfgurl; cb hears when loading ended.
    public void loadCfg(final CfgSyncUtils.CfgCyncCallBack cb) {
        try {
            // An empty or malformed URL makes url() throw. The outer catch handles it, so cb still
            // completes, with no seats.
            Request request = new Request.Builder().url(CfgSyncUtils.getInstance(ctx).getValue(CfgSyncUtils.KEY_ADCFGURL)).build();
            // enqueue runs these callbacks on OkHttp's dispatcher thread, not the UI thread.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    cb.onComplete();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The expected shape is {"adset":{"appid":..,"appkey":..,"open":[ids]}}. A
                        // body that is not JSON, or a missing key, throws here and is caught
                        // below, so seats keeps whatever was added before the error.
                        JSONObject jobj = new JSONObject(response.body().string()).getJSONObject("adset");
                        AdPlform adPlform = new AdPlform();
                        adPlform.strName = "adset";
                        adPlform.appid = jobj.getString("appid");
                        adPlform.appKey = jobj.getString("appkey");
                        // The init result is stored, but seats are created whether or not it
                        // succeeded.
                        adPlform.isinit = OSETSDK.getInstance().init(ctx, adPlform.appKey);
                        JSONArray adids = jobj.getJSONArray("open");
                        for (int i = 0; i < adids.length(); i++) {
                            OpenAdSeat seat = new AdSetAdSeat.OpenAdSeat();
                            seat.adPlform = adPlform;
                            seat.adid = adids.getString(i);
                            seat.adseatmgr = openmgr;
                            openmgr.seats.add(seat);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // cb runs exactly once on each path through this method, so the caller always
                    // continues, whether or not seats were loaded.
                    cb.onComplete();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            cb.onComplete();
        }
    }

    /**
     * These overloads default plform to null and ms to -1.
     */
    public void StatStr(String adtype, String event) {
        StatStr(adtype, null, event);
    }

    public void StatStr(String adtype, String plform, String event) {
        StatStr(adtype, plform, event, -1);
    }

    public void StatStr(String adtype, String plform, String event, long ms) {
        // Events raised before Umeng initialises are dropped, not queued.
        if (UMConfigure.getInitStatus()) {
            Map<String, Object> map = new HashMap<>();
            map.put("plform", plform);
            map.put("event", event);
            map.put("ms", ms);
            MobclickAgent.onEventObject(ctx, adtype, map);
        }
    }

    public void toastShort(String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * For example, toastShort("adset", "no fill") shows "adset: no fill".
     */
    public void toastShort(String title, String msg) {
        toastShort(title + ": " + msg);
    }
}
