/*
 * Robolectric tests that run the config sync, the ad loading and the whole splash flow against a
 * local MockWebServer, reading the logged analytics events back from ShadowLog. The test object is
 * itself the config callback and the ad listener, so calls counts completions and ad failures
 * together. setUp resets the CfgSyncUtils singleton and points its config URL at the server. serve
 * chooses a reply body by path, and settle lets asynchronous HTTP replies reach the main looper.
 */
package io.legado.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.commonsdk.UMConfigure;

import io.legado.app.ad.AdManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest implements CfgSyncUtils.CfgCyncCallBack, AdManager.AdListener {
    MockWebServer server = new MockWebServer();
    CfgSyncUtils cfg;
    /**
     * Declared volatile because OkHttp threads write it while the test thread reads it.
     */
    volatile int calls;

    // Counts callbacks and ad failures.
    @Override
    public void onComplete() {
        calls++;
    }

    @Override
    public void onFail() {
        calls++;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onSuccess() {
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static singleton by reflection so each test builds a fresh CfgSyncUtils
        // instead of reusing one from an earlier test.
        Field utils = CfgSyncUtils.class.getDeclaredField("utils");
        utils.setAccessible(true);
        utils.set(null, null);
        // Sends log output to stdout, so failing runs show the logged events.
        ShadowLog.stream = System.out;
        cfg = CfgSyncUtils.getInstance(RuntimeEnvironment.getApplication());
        cfg.setValue(CfgSyncUtils.KEY_CFGURL, server.url("/cfg").toString());
    }

    // The local mirror
    void serve(final String cfgBody, final String adBody) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // /ad gets the ad config body. Every other path, including /cfg, gets the
                // encrypted config body.
                return new MockResponse().setBody(r.getPath().equals("/ad") ? adBody : cfgBody);
            }
        });
    }

    static String encrypt(String json) throws Exception {
        // Uses the same cipher, padding and Base64 form that AesEncryption.decrypt reverses.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes("UTF-8"), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes("UTF-8")));
    }

    static void settle() throws Exception {
        // Thirty rounds of 100 ms give the HTTP callbacks about 3 s of real time. After each
        // sleep, idle() runs the tasks already due on the main looper. idle() does not advance the
        // looper clock, so delayed tasks such as a 3-second removal stay pending.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
    }

    static String log() {
        return ShadowLog.getLogsForTag("MobclickAgent").toString();
    }

    // Starts the launcher activity; returns the view it shows the ad in.
    ViewGroup launch(String adBody, String adcfgurl) throws Exception {
        serve(encrypt("{\"umeng\":\"key\",\"adcfgurl\":\"" + adcfgurl + "\"}"), adBody);
        // Resolves whichever activity the package's launch intent names, so the test follows the
        // real entry point.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("io.legado.app");
        // setup() drives the activity through create, start and resume, which starts the sync.
        Activity act = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        // The content view's first child is the FrameLayout that the activity set as its content.
        return (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void syncCfg() throws Exception {
        // Initialises Umeng first, so events logged during the sync reach the MobclickAgent log
        // checked below.
        UMConfigure.init(RuntimeEnvironment.getApplication(), "key", "", 1, "");
        serve(encrypt("{\"updateurl\":\"u\",\"umeng\":\"m\"}"), "");
        cfg.syncCfg(this);
        settle();
        assertEquals("u", cfg.getUpdateURL());
        assertEquals("m", cfg.getValue(CfgSyncUtils.KEY_UMENG));
        assertTrue(cfg.isInit());
        assertEquals(1, calls);
        assertTrue(log().contains("{source=adcfg}") && log().contains("{source=cloudflare}") && log().contains("{source=aws}"));
    }

    @Test
    public void syncCfgErrorPaths() throws Exception {
        serve("not ciphertext", "");
        cfg.syncCfg(this);
        settle();
        // Only the config URL set in setUp remains, so a reply that cannot be decrypted stores
        // nothing.
        assertEquals(1, cfg.getSP().getAll().size());
        assertFalse(cfg.isInit());
        assertEquals(0, calls);
        // once synced, the callback runs before any answer
        cfg.setValue(CfgSyncUtils.KEY_INIT, "1");
        cfg.syncCfg(this);
        assertEquals(1, calls);
    }

    // README's start command runs this.
    @Test
    public void start() throws Exception {
        // The first seat has an empty id, so that seat fails and the waterfall moves on to seat1.
        // The test then expects seat1's text in the container and the logged events l0reqfail and
        // l1show.
        ViewGroup container = launch("{\"adset\":{\"appid\":\"a\",\"appkey\":\"k\",\"open\":[\"\",\"seat1\"]}}", server.url("/ad").toString());
        assertTrue(((TextView) container.getChildAt(0)).getText().toString().contains("seat1"));
        assertTrue(log().contains("event=l0reqfail") && log().contains("event=l1show"));
        // Advancing the looper clock 3 s runs the pending delayed tasks. After that the activity
        // is expected to be finishing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((Activity) container.getContext()).isFinishing());
    }

    @Test
    public void adErrorPaths() throws Exception {
        // an empty appkey: every seat fails, and the listener hears onFail() once
        cfg.setValue(CfgSyncUtils.KEY_ADCFGURL, server.url("/ad").toString());
        // The config body is empty here because adcfgurl was set directly, and loadCfg does not
        // read the config body.
        serve("", "{\"adset\":{\"appid\":\"a\",\"appkey\":\"\",\"open\":[\"s0\",\"s1\"]}}");
        AdManager admgr = new AdManager(RuntimeEnvironment.getApplication());
        admgr.loadCfg(this);
        settle();
        assertEquals(2, admgr.openmgr.seats.size());
        // Passing a null activity and container depends on every seat failing before it uses
        // either. The count of 2 is one loadCfg completion plus one onFail.
        admgr.openmgr.showAd(null, null, this, 0);
        assertEquals(2, calls);
        // an empty adcfgurl: no seats, the activity finishes without an ad
        ViewGroup container = launch("", "");
        assertTrue(((Activity) container.getContext()).isFinishing());
        // No ad view was added to the container.
        assertEquals(0, container.getChildCount());
    }
}
