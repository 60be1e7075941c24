/*
 * Checks that a launch starts the local asset server, loads its index page and registers both
 * bridges, and that destroying the activity closes the port. Real HTTP connections reach the
 * server, which runs on its own thread outside Robolectric's looper.
 */
package top.zenvelor.kanyu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import top.zenvelor.kanyu.iap.KanyuIapManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launchServesThePageUntilDestroyed() throws Exception {
        ActivityController<MainActivity> c=Page.launch();
        WebView wv=Page.webView(c.get());
        String url=shadowOf(wv).getLastLoadedUrl();
        assertTrue(url,url.matches("http://127\\.0\\.0\\.1:\\d+/index\\.html"));
        assertNotNull(shadowOf(wv).getJavascriptInterface("KanyuNative"));
        // The IAP bridge is the shared singleton, not an object made for each activity.
        assertSame(KanyuIapManager.getInstance(),shadowOf(wv).getJavascriptInterface("KanyuIap"));

        HttpURLConnection page=(HttpURLConnection)new URL(url).openConnection();
        assertEquals(200,page.getResponseCode());
        // The content type is derived from the file extension, so index.html gives text/html.
        assertEquals("text/html",page.getContentType());
        byte[] asset;
        try(InputStream in=c.get().getAssets().open("index.html")){ asset=in.readAllBytes(); }
        try(InputStream in=page.getInputStream()){ assertArrayEquals(asset,in.readAllBytes()); }

        HttpURLConnection missing=(HttpURLConnection)new URL(url.replace("index.html","missing.js")).openConnection();
        assertEquals(404,missing.getResponseCode());

        c.pause().stop().destroy();
        // A refused connection proves the server stopped during onDestroy; a successful connect
        // fails the test.
        try{ new Socket("127.0.0.1",new URL(url).getPort()).close(); fail("port still open after onDestroy"); }
        catch(ConnectException expected){}
    }
}
