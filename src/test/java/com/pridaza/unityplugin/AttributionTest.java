/*
 * Checks, on a Robolectric device, that the install referrer handed out by the Play Store stub is
 * parsed and sent to the game as one JSON message. Each test installs the stub with a referrer and
 * two timestamps, calls StartGetAttributionData, drains the main looper and reads what the
 * UnityPlayer stub logged under its tag. Without the stub installed, nothing reaches that tag.
 */
package com.pridaza.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.PlayStore;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The looper must be idled before the log is read, so that work queued on the main thread by
     * the call has run and its message is logged.
     */
    private static List<ShadowLog.LogItem> sentToUnity() {
        MainActivity.StartGetAttributionData();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("UnityPlayer");
    }

    /**
     * Exactly one message is expected, shaped "Bridge.ReceiveAttributionDataFromJava: <json>",
     * meaning game object Bridge and method ReceiveAttributionDataFromJava; only the text after
     * the prefix is parsed.
     */
    private static JSONObject attribution(String referrer) throws Exception {
        PlayStore.install(referrer, 1765400000L, 1765400120L);
        List<ShadowLog.LogItem> sent = sentToUnity();
        assertEquals(1, sent.size());
        String prefix = "Bridge.ReceiveAttributionDataFromJava: ";
        assertTrue(sent.get(0).msg.startsWith(prefix));
        return new JSONObject(sent.get(0).msg.substring(prefix.length()));
    }

    @Test
    public void referrerReachesTheGame() throws Exception {
        JSONObject data = attribution(
                "utm_source=facebook&utm_medium=cpc&utm_campaign=4242&utm_term=royal castle&anid=admob");
        assertEquals("ADS_DATA", data.getString("action"));
        assertEquals("facebook", data.getString("source"));
        assertEquals("cpc", data.getString("medium"));
        assertEquals("4242", data.getString("campaignid"));
        // utm_term is split on its space, so "royal castle" arrives as the list [royal, castle] in
        // string form.
        assertEquals("[royal, castle]", data.getString("keywords"));
        assertEquals("admob", data.getString("adnetwork"));
        assertEquals(1765400000L, data.getLong("clicktime"));
        assertEquals(1765400120L, data.getLong("installtime"));
        assertEquals("com.ralvavan.princess", data.getString("bundle"));
    }

    @Test
    public void gclidMarksAGoogleAdsInstall() throws Exception {
        // A gclid parameter overrides both utm_source and utm_campaign, whatever values the
        // referrer carried.
        JSONObject data = attribution("utm_source=facebook&utm_campaign=4242&gclid=Cj0KCQ");
        assertEquals("google-ads", data.getString("source"));
        assertEquals("999999999", data.getString("campaignid"));
    }

    @Test
    public void missingCampaignIsMinusOne() throws Exception {
        JSONObject data = attribution("utm_source=organic");
        // With no utm_campaign the id falls back to "-1", and with no utm_term the keyword list is
        // empty.
        assertEquals("-1", data.getString("campaignid"));
        assertEquals("[]", data.getString("keywords"));
    }

    @Test
    public void withoutPlayStoreNothingIsSent() {
        assertTrue(sentToUnity().isEmpty());
    }
}
