/*
 * Drives MainActivity's native bridge under Robolectric the way the page's script would. Each test
 * then checks the last evaluated script, the started activity or the shown dialog. Location tests
 * grant permission and switch providers through locationWith, and feed fixes built by fix. They
 * advance the main looper with idle or idleFor so that posted callbacks and timeouts run. Each
 * test starts from a fresh launch through Page.
 */
package top.zenvelor.kanyu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Runs only what is already due on the main looper without moving the clock, so delayed tasks
     * such as timeouts stay pending.
     */
    private static void idle(){ shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Grants fine location to the whole application and then sets each provider on or off. The
     * returned shadow lets a test push fixes or set last known ones.
     */
    private static ShadowLocationManager locationWith(MainActivity a,boolean gps,boolean network){
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm=shadowOf((LocationManager)a.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER,gps);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER,network);
        return lm;
    }

    private static Location fix(double lat,double lng,float acc){
        Location l=new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(acc); l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test public void pageFinishedSetsSafeAreaVariables(){
        MainActivity a=Page.launch().get();
        WebView wv=Page.webView(a);
        // onPageFinished is called by hand because the shadow WebView never finishes a load by
        // itself.
        shadowOf(wv).getWebViewClient().onPageFinished(wv,shadowOf(wv).getLastLoadedUrl());
        idle();
        String js=Page.lastJs(a);
        assertTrue(js,js.contains("'--safe-t','") && js.contains("'--safe-b','") && js.contains("new Event('kanyu-insets')"));
    }

    @Test public void locateFixReachesThePage() throws Exception {
        MainActivity a=Page.launch().get();
        ShadowLocationManager lm=locationWith(a,true,false);
        Page.call(a,"KanyuNative","requestLocation");
        // simulateLocation reaches only a listener that is already registered, so it has to come
        // after requestLocation.
        lm.simulateLocation(fix(30.25,120.125,8f));
        idle();
        // Coordinates are written with seven decimals, so 30.25 becomes 30.2500000, and accuracy
        // is written as a float. All of it sits inside one quoted JSON string.
        assertEquals("window.__kanyuLocateCb && window.__kanyuLocateCb('{\"ok\":true,\"lat\":30.2500000,\"lng\":120.1250000,\"accuracy\":8.0}');",Page.lastJs(a));
    }

    @Test public void locateWithoutPermissionExplainsFirst() throws Exception {
        MainActivity a=Page.launch().get();
        // Without permission, the call both answers the page with a failure and shows a dialog.
        // The negative button then sends a second, different failure.
        Page.call(a,"KanyuNative","requestLocation");
        assertTrue(Page.lastJs(a).contains("定位权限未授予"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Page.lastJs(a).contains("未授予位置权限"));

        // A second request shows the explanation dialog again. Only its positive button leads on
        // to the system permission request, with request code 1001.
        Page.call(a,"KanyuNative","requestLocation");
        AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("位置权限使用说明",shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1001,shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test public void locateWithBothProvidersOffFails() throws Exception {
        MainActivity a=Page.launch().get();
        // Permission is granted here, so the failure can come only from both providers being off.
        locationWith(a,false,false);
        Page.call(a,"KanyuNative","requestLocation");
        assertTrue(Page.lastJs(a).contains("系统定位开关未打开"));
    }

    @Test public void locateTimeoutAnswersWithLastKnownFixOrFails() throws Exception {
        MainActivity a=Page.launch().get();
        ShadowLocationManager lm=locationWith(a,true,true);
        Page.call(a,"KanyuNative","requestLocation");
        // Advancing the clock 15 seconds with no fix lets the timeout run. With no last known fix
        // either, the page gets the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(Page.lastJs(a).contains("定位超时"));

        // Once a last known GPS fix exists, the same timeout answers with that fix instead of
        // failing.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER,fix(31.5,121.5,50f));
        Page.call(a,"KanyuNative","requestLocation");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(Page.lastJs(a).contains("\"ok\":true,\"lat\":31.5000000,\"lng\":121.5000000"));
    }

    @Test public void locationSettingsOpenTheAppDetails() throws Exception {
        MainActivity a=Page.launch().get();
        Page.call(a,"KanyuNative","openLocationSettings");
        // The app's own details screen is opened, named by a package: URI, not a location settings
        // screen.
        Intent i=shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",i.getAction());
        assertEquals("package:top.zenvelor.kanyu",i.getDataString());
    }

    @Test public void dragPositionsAndTokenAreKept() throws Exception {
        MainActivity a=Page.launch().get();
        // Values round-trip as the raw strings given, and clearToken makes loadToken return null
        // rather than an empty string.
        Page.call(a,"KanyuNative","savePos","drag","{\"x\":5,\"y\":9}");
        assertEquals("{\"x\":5,\"y\":9}",Page.call(a,"KanyuNative","loadPos","drag"));
        Page.call(a,"KanyuNative","saveToken","t-123");
        assertEquals("t-123",Page.call(a,"KanyuNative","loadToken"));
        Page.call(a,"KanyuNative","clearToken");
        assertNull(Page.call(a,"KanyuNative","loadToken"));
    }

    @Test public void exitFinishesTheActivity() throws Exception {
        MainActivity a=Page.launch().get();
        Page.call(a,"KanyuNative","exitApp");
        assertTrue(a.isFinishing());
    }

    @Test public void openUrlOpensOnlyAllowedPrefixes() throws Exception {
        MainActivity a=Page.launch().get();
        // Only a URL with an allowed prefix starts a VIEW intent. Any other URL starts nothing and
        // tells the page that the link is invalid.
        Page.call(a,"KanyuNative","openUrl","https://app-home.example/about");
        Intent i=shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,i.getAction());
        assertEquals("https://app-home.example/about",i.getDataString());
        Page.call(a,"KanyuNative","openUrl","https://elsewhere.example/");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(Page.lastJs(a).contains("链接无效"));
    }

    @Test public void navigateUsesTheMapAppThenGeoThenToast() throws Exception {
        MainActivity a=Page.launch().get();
        // The "baidu" target is made installed by registering an activity that accepts VIEW
        // intents with the baidumap scheme, so the package manager resolves the navigation intent.
        ComponentName baidu=new ComponentName("com.baidu.BaiduMap","com.baidu.BaiduMap.Nav");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(baidu);
        IntentFilter f=new IntentFilter(Intent.ACTION_VIEW); f.addCategory(Intent.CATEGORY_DEFAULT); f.addDataScheme("baidumap");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(baidu,f);
        Page.call(a,"KanyuNative","navigateApp","baidu",30.5,114.25,"龙穴",30.49,114.24);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("baidumap://map/navi?location=30.5,114.25&coord_type=bd09ll"));

        // No app is registered for "qq", so navigateApp starts nothing and reports that app as
        // missing rather than falling back.
        Page.call(a,"KanyuNative","navigateApp","qq",30.5,114.25,"龙穴",30.49,114.24);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(Page.lastJs(a).contains("未安装腾讯地图"));

        shadowOf(a.getPackageManager()).removeActivity(baidu);
        // With the baidu activity removed, navigate falls back to a geo: URI built from the second
        // coordinate pair.
        Page.call(a,"KanyuNative","navigate",30.5,114.25,"",30.49,114.24);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("geo:30.49,114.24?q=30.49,114.24("));

        // checkActivities(true) makes startActivity throw when nothing matches, so the geo intent
        // fails and the page gets the no-map-app message.
        shadowOf(a.getApplication()).checkActivities(true);
        Page.call(a,"KanyuNative","navigate",30.5,114.25,"",30.49,114.24);
        assertTrue(Page.lastJs(a).contains("未找到地图App"));
    }

    @Test public void backKeyGoesBackInTheWebViewFirst(){
        MainActivity a=Page.launch().get();
        WebView wv=Page.webView(a);
        // With an empty history, the back key must not reach goBack.
        a.onKeyDown(KeyEvent.KEYCODE_BACK,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
        assertEquals(0,shadowOf(wv).getGoBackInvocations());
        shadowOf(wv).pushEntryToHistory(shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).pushEntryToHistory(shadowOf(wv).getLastLoadedUrl()+"#second");
        // Two history entries make going back possible, so the key is consumed and goBack runs
        // exactly once.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK)));
        assertEquals(1,shadowOf(wv).getGoBackInvocations());
    }

    @Test public void immersiveFlagsAreSetAgainWhenFocusReturns(){
        MainActivity a=Page.launch().get();
        View decor=a.getWindow().getDecorView();
        int flags=View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags,decor.getSystemUiVisibility()&flags);
        // Clearing the flags stands in for the system bars reappearing; regaining focus must set
        // all three flags again.
        decor.setSystemUiVisibility(0);
        a.onWindowFocusChanged(true);
        assertEquals(flags,decor.getSystemUiVisibility()&flags);
    }

    @Test public void geolocationPromptIsGrantedAndSslErrorsCancelled(){
        MainActivity a=Page.launch().get();
        WebView wv=Page.webView(a);
        final String[] granted=new String[1];
        // The prompt must be answered for the same origin with allow true and retain false.
        shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",(origin,allow,retain)->{ if(allow && !retain) granted[0]=origin; });
        assertEquals("http://127.0.0.1",granted[0]);
        final boolean[] cancelled=new boolean[1];
        // A null SslError is enough here, because the handler must be cancelled whatever the error
        // is.
        shadowOf(wv).getWebViewClient().onReceivedSslError(wv,new SslErrorHandler(){ @Override public void cancel(){ cancelled[0]=true; } },null);
        assertTrue(cancelled[0]);
    }
}
