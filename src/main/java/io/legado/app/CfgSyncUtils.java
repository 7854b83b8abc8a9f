/*
 * Keeps a flat string key/value configuration in a private shared-preferences file and refreshes
 * it from remote copies. syncCfg fires three asynchronous requests; each successful response is
 * decrypted and parsed as a JSON object whose top-level entries are written one by one through
 * setValue, then the init flag is set and the pending callback is completed. The callback sits in
 * m_cb and is cleared on its first completion, so later responses still update preferences but
 * notify no one. The typed getters and setters all read and write that same preferences file by
 * key.
 */
package io.legado.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import cn.hutool.core.codec.Base64Decoder;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class CfgSyncUtils {
    public static final String CFG_GOOGLE_ADDR = "aHR0cHM6Ly9zdG9yYWdlLmdvb2dsZWFwaXMuY29tL3h1YW5odWFuZ2UveHVhbmh1YW5fY2ZnMi5qc29u";
    public static final String CFG_CLOUDFLARE_ADDR ="aHR0cHM6Ly9wdWItODM3MDI1YjQ2MjM1NDlhOWFiOTQxMTJlNGRkYzg1ZTQucjIuZGV2L3h1YW5odWFuX2NmZzIuanNvbg==";
    public static final String CFG_AWS_ADDR ="aHR0cHM6Ly94dWFuaHVhbmdlLnMzLmFwLXNvdXRoZWFzdC0xLmFtYXpvbmF3cy5jb20veHVhbmh1YW5fY2ZnMi5qc29u";

    OkHttpClient okHttpClient;

    private final boolean DEBUG = false;

    private static final String CFG_SP = "cfg";

    private Context ctx;

    public static String KEY_UPDATEURL = "updateurl";
    public static String KEY_UMENG = "umeng";
    public static String KEY_SHOW_WEB = "showWeb";
    public static String KEY_LOADSOURCE = "loadSource4";
    public static String KEY_ADCFGURL = "adcfgurl";
    public static String KEY_INIT = "init";
    public static String KEY_CFGURL = "cfgurl";
    /**
     * Lazily created shared instance; the Context passed on the first getInstance call is the one
     * kept for every later call.
     */
    private static CfgSyncUtils utils = null;

    private CfgSyncUtils(Context ctx) {
        this.okHttpClient = new OkHttpClient();
        this.ctx = ctx;
    }

    public static CfgSyncUtils getInstance(Context ctx) {
        if (utils == null) {
            utils = new CfgSyncUtils(ctx);
        }
        return utils;
    }

    /**
     * Reads szdata as a JSON object and stores each top-level entry as a string under its own key,
     * overwriting earlier values; an exception at any point is logged and stops the loop, but
     * entries already written before it stay written.
     */
    public void pushdata(String szdata) {
        try {
            JSONObject jobjroot = new JSONObject(szdata);

            Iterator<String> keys = jobjroot.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (jobjroot.has(key))
                    setValue(key, jobjroot.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CfgCyncCallBack m_cb;

    /**
     * Being synchronized, two responses finishing together cannot both see the same non-null
     * callback, so a stored callback's onComplete runs at most once.
     */
    public synchronized void onCompelteAndReset() {
        if (m_cb != null)
            m_cb.onComplete();
        m_cb = null;
    }

    public interface CfgCyncCallBack {
        void onComplete();
    }

    // Requests the encrypted config from each mirror; every successful response is stored
    // and completes the pending callback.
    public void syncCfg(CfgCyncCallBack cb) {
        this.m_cb = cb;

        // Each request gets its own instance tagged with a source label, which is sent as an
        // analytics event only once the analytics SDK reports it is initialised.
        class HttpCallBack  implements Callback {
            String source;
            public HttpCallBack(String source){
                this.source = source;
            }
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every path, including the early return
                // on an empty body.
                try (response) {
                    if (response.isSuccessful()) {
                        String responseStr = response.body().string();
                        if (TextUtils.isEmpty(responseStr))
                            return;
                        // A decryption failure jumps to the catch and skips the flag and callback;
                        // a JSON parse failure does not, since pushdata catches its own errors.
                        String sz = AesEncryption.decrypt(responseStr, "YOUR_AES_KEY_16B");
                        if (UMConfigure.getInitStatus()){
                            Map<String, Object> map = new HashMap<>();
                            map.put("source",this.source);
                            MobclickAgent.onEventObject(ctx,"cfg_source",map);
                        }
                        pushdata(sz);
                        // Marks the store as initialised so later syncCfg calls complete the
                        // callback at once instead of waiting for the network.
                        setValue(KEY_INIT, "1");
                        onCompelteAndReset();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // With a config already stored the caller is notified immediately; the three requests
        // below are still sent and refresh values in the background, but their completion calls
        // find m_cb null.
        if (isInit()) {
            onCompelteAndReset();
        }


        {
            // A failure while building or enqueuing one request is logged and skips only that
            // mirror; the other blocks still run.
            try {

                String weburl = new String(Base64.decode(CFG_GOOGLE_ADDR,Base64.DEFAULT));

                // A stored cfgurl value, when present, replaces the built-in address, so all three
                // requests then go to that same URL under different source labels.
                Request request = new Request.Builder().url(getValue(KEY_CFGURL, weburl)).build();
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.newCall(request).enqueue(new HttpCallBack("adcfg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        {
            try {

                String weburl = new String(Base64.decode(CFG_CLOUDFLARE_ADDR,Base64.DEFAULT));

                Request request = new Request.Builder().url(getValue(KEY_CFGURL, weburl)).build();
                okHttpClient.newCall(request).enqueue(new HttpCallBack("cloudflare"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        {
            try {

                String weburl = new String(Base64Decoder.decode(CFG_AWS_ADDR));

                Request request = new Request.Builder().url(getValue(KEY_CFGURL, weburl)).build();
                okHttpClient.newCall(request).enqueue(new HttpCallBack("aws"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    public SharedPreferences getSP() {
        return ctx.getSharedPreferences(CFG_SP, Context.MODE_PRIVATE);
    }

    public String getUpdateURL() {
        return getSP().getString(KEY_UPDATEURL, "");
    }

    public void setUpdateURL(String szJson) {
        getSP().edit().putString(KEY_UPDATEURL, szJson).apply();
    }

    public String getLoadSource() {
        return getSP().getString(KEY_LOADSOURCE, "");
    }

    public void setLoadSource(String szJson) {
        getSP().edit().putString(KEY_LOADSOURCE, szJson).apply();
    }


    public String getShowWeb() {
        return getSP().getString(KEY_SHOW_WEB, "");
    }


    public String getUmengKey() {
        return getSP().getString(KEY_UMENG, "");
    }

    public void setUmengKey(String szJson) {
        getSP().edit().putString(KEY_UMENG, szJson).apply();
    }

    public String getValue(String key) {
        return getSP().getString(key, "");
    }

    public String getValue(String key, String defVal) {
        return getSP().getString(key, defVal);
    }

    /**
     * The integer default is turned into its decimal text because every value is stored as a
     * string; for example defVal 5 returns "5" when the key is missing.
     */
    public String getValue(String key, int defVal) {
        return getSP().getString(key, "" + defVal);
    }

    public void setValue(String key, String val) {
        getSP().edit().putString(key, val).apply();
    }


    /**
     * Only the exact string "1" counts as initialised; a missing key reads as "0".
     */
    public boolean isInit() {
        if (getValue(KEY_INIT, "0").equals("1")) {
            return true;
        }

        return false;
    }
}
