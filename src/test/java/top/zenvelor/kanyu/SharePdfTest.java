/*
 * Runs the PDF share path under Robolectric with ShadowPrintingWebView and DownloadsProvider. A
 * bridge call renders the given HTML in an offscreen WebView, and the test fires that view's
 * page-finished event by hand and advances the clock. It then checks the cached PDF, the Downloads
 * copy, the share chooser and the page message, or the fallback when writing fails.
 */
package top.zenvelor.kanyu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DownloadsProvider;

@RunWith(RobolectricTestRunner.class)
public class SharePdfTest {
    private static final String HTML="<html><body><h4>龙情档案</h4></body></html>";

    /** The offscreen WebView that sharePdf adds last to the content view, once its page has loaded. */
    private static WebView offscreen(MainActivity a){
        ViewGroup content=a.findViewById(android.R.id.content);
        // Takes the first child of the content view's last child, so this depends on sharePdf
        // wrapping the WebView in a container that it adds last.
        WebView wv=(WebView)((ViewGroup)content.getChildAt(content.getChildCount()-1)).getChildAt(0);
        shadowOf(wv).getWebViewClient().onPageFinished(wv,null);
        return wv;
    }

    @Test public void sharePdfWritesSavesAndShares() throws Exception {
        // Registers DownloadsProvider under the authority media before launch, so the Downloads
        // copy lands under files/media.
        Robolectric.buildContentProvider(DownloadsProvider.class).create("media");
        MainActivity a=Page.launch().get();
        Page.call(a,"KanyuNative","sharePdf",HTML,"测试档案");
        offscreen(a);
        // Advancing the clock 300 ms runs whatever sharePdf posts after the page has loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        File pdf=new File(a.getCacheDir(),"share/测试档案.pdf");
        assertTrue(pdf.length()>200);
        byte[] bytes=Files.readAllBytes(pdf.toPath());
        assertArrayEquals(bytes,Files.readAllBytes(new File(a.getFilesDir(),"media/Download/龙情档案/测试档案.pdf").toPath()));

        Intent chooser=shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER,chooser.getAction());
        Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND,send.getAction());
        Uri uri=send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's last segment is the file name that ShareProvider resolves inside cache/share.
        assertEquals("content://top.zenvelor.kanyu.share/测试档案.pdf",uri.toString());
        try(InputStream in=a.getContentResolver().openInputStream(uri)){ assertArrayEquals(bytes,in.readAllBytes()); }
        assertTrue(Page.lastJs(a),Page.lastJs(a).contains("已存到手机「下载/龙情档案/测试档案.pdf」"));
    }

    @Test public void failedWriteFallsBackToThePagedCopyOfTheSameHtml() throws Exception {
        MainActivity a=Page.launch().get();
        // A folder where the PDF should go makes opening it for writing fail.
        new File(a.getCacheDir(),"share/测试档案.pdf").mkdirs();
        Page.call(a,"KanyuNative","sharePdf",HTML,"测试档案");
        WebView first=offscreen(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // A second, different offscreen WebView appears for the fallback and loads the same HTML,
        // and nothing is shared.
        WebView legacy=offscreen(a);
        assertNotSame(first,legacy);
        assertEquals(HTML,shadowOf(legacy).getLastLoadDataWithBaseURL().data);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
