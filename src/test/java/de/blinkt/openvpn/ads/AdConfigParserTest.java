/*
 * Checks that AdConfigParser takes the first ad with both an image and a click URL from XML served
 * at the ads.config.url property. The first call fetches and caches; later calls return the cached
 * ad at once while a background refresh updates AdCacheManager, and the refreshed ad is served
 * after that.
 */
package de.blinkt.openvpn.ads;

import static org.junit.Assert.*;

import android.content.Context;

import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdConfigParserTest {
    /**
     * volatile because the server's dispatcher thread reads this while the test thread swaps in
     * new XML.
     */
    private volatile String xml;

    private static String ad(String title, String image, String click, String extra) {
        return "<advertisement><title>" + title + "</title>"
                + (image == null ? "" : "<image_url>" + image + "</image_url>")
                + (click == null ? "" : "<click_url> " + click + " </click_url>") + extra + "</advertisement>";
    }

    @Test
    public void firstValidAdIsCachedThenServedFromCacheWhileRefreshing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(xml);
            }
        });
        // The first two ads lack a click URL or an image and are skipped; the third is picked, and
        // its "tall" height becomes 0 in the expected value.
        xml = "<ads>" + ad("noclick", "http://img/1.png", null, "") + ad("noimage", null, "http://go/2", "")
                + ad("first", "http://img/3.png", "http://go/3", "<description>d</description><width>320</width>"
                        + "<height>tall</height><display_duration>5</display_duration><expire_time>1700000000</expire_time>")
                + ad("second", "http://img/4.png", "http://go/4", "") + "</ads>";
        server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("ads.config.url", server.url("/multiple_ads.xml").toString());
        try {
            AdConfigParser parser = new AdConfigParser(context);
            Advertisement first = new Advertisement("first", "d", "http://img/3.png", "http://go/3", 320, 0, 5, 1700000000L);
            assertEquals(first, parser.loadFirstValidAdvertisement());
            assertEquals(1, server.getRequestCount());

            xml = "<ads>" + ad("fresh", "http://img/5.png", "http://go/5", "") + "</ads>";
            // Still the cached ad, even though the server now serves "fresh".
            assertEquals(first, parser.loadFirstValidAdvertisement());
            // Polls the cache for up to 10 seconds until the background refresh stores "fresh".
            long deadline = System.currentTimeMillis() + 10_000;
            while (!"fresh".equals(AdCacheManager.Companion.getInstance(context).loadAds().get(0).getTitle())
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals("fresh", parser.loadFirstValidAdvertisement().getTitle());
        } finally {
            System.clearProperty("ads.config.url");
            server.shutdown();
        }
    }
}
