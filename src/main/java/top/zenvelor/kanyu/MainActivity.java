package top.zenvelor.kanyu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.KyPdfCallbacks;
import android.print.PageRange;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import top.zenvelor.kanyu.iap.KanyuIapManager;

/**
 * Fields below hold the page's WebView, the asset server that feeds it, and location state that
 * must outlive one locate request until its listener fires or its timeout runs.
 */
public class MainActivity extends Activity {
    private static final String TAG="KanyuMain";
    /**
     * Matched in onRequestPermissionsResult to reset locRationaleShown; the storage request in
     * savePdfToPublic uses 77, which that method does not match.
     */
    private static final int REQ_LOCATION=1001;

    private WebView webView;
    private LocalAssetServer server;
    private LocationManager locationManager;
    private LocationListener onceListener;
    /**
     * Stays true from the moment the rationale dialog is shown until its negative button or the
     * system prompt's result clears it.
     */
    private boolean locRationaleShown = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Build.VERSION.SDK_INT>=21){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // 沉浸式：默认隐藏系统导航/状态栏，滑出才临时显示(IMMERSIVE_STICKY)
        immersive();

        webView = new WebView(this);
        setContentView(webView);

        // Remote inspection of page content is turned on only when the installed build carries the
        // debuggable flag.
        if(Build.VERSION.SDK_INT>=19 && (getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings s=webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        // Scripts cannot open new windows on their own; media may start without a tap.
        if(Build.VERSION.SDK_INT>=17) s.setJavaScriptCanOpenWindowsAutomatically(false);
        if(Build.VERSION.SDK_INT>=17) s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        if(Build.VERSION.SDK_INT>=16){ s.setAllowContentAccess(false); }
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false); s.setBuiltInZoomControls(false); s.setTextZoom(100);
        // Appends a suffix to the stock user agent, so the page and any server it calls can see it
        // runs inside this app.
        s.setUserAgentString(s.getUserAgentString()+" KanyuApp/1.0");

        webView.setWebViewClient(new WebViewClient(){
            @Override public void onPageFinished(WebView v,String url){
                super.onPageFinished(v,url);
                // Insets are pushed again after every finished load, including back navigation,
                // because a new document loses the CSS variables set on the old one.
                applyCssInsets();
            }
            @Override public void onReceivedSslError(WebView v,SslErrorHandler h,android.net.http.SslError e){
                // Any certificate error cancels the load rather than proceeding.
                h.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissions.Callback cb){
                // Grants geolocation to each requesting origin; retain is false, so the grant is
                // not remembered for later requests.
                cb.invoke(origin,true,false);
            }
            @Override public boolean onConsoleMessage(ConsoleMessage m){
                if(m!=null) Log.i(TAG,"[js "+m.messageLevel()+"] "+m.message()+" @ "+m.sourceId()+":"+m.lineNumber());
                // Returning true consumes the message, so only this Log line records it.
                return true;
            }
        });
        // Page scripts reach the inner KanyuBridge methods as window.KanyuNative.
        webView.addJavascriptInterface(new KanyuBridge(),"KanyuNative");
        // 注入 KanyuIapManager 作为 JS 可调对象 KanyuIap
        KanyuIapManager.getInstance().init(this, webView, "sandbox");
        webView.addJavascriptInterface(KanyuIapManager.getInstance(),"KanyuIap");
        // Same dark colour as the error page below, so the view does not flash white before the
        // first paint.
        webView.setBackgroundColor(0xFF0D1117);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);

        try{
            server=new LocalAssetServer(getAssets());
            int port=server.start();
            webView.loadUrl("http://127.0.0.1:"+port+"/index.html");
            Log.i(TAG,"loaded http://127.0.0.1:"+port+"/index.html");
        }catch(Exception e){
            Log.e(TAG,"server start failed",e);
            // If the server cannot start, an inline page shows the exception message so the
            // failure is visible on screen.
            webView.loadData("<html><body style='background:#0d1117;color:#fff;font-family:sans-serif;padding:24px'><h3>本地服务启动失败</h3><p>"+e.getMessage()+"</p></body></html>","text/html; charset=utf-8","utf-8");
        }
    }

    // 沉浸式全屏：隐藏电量/时间状态栏 + 导航键（上滑临时显示），让地图占满全屏
    private void immersive(){
        // The flags are set only on API 19 and above; on older versions the system bars stay as
        // they are.
        if(Build.VERSION.SDK_INT>=19){
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /** 把安全区 px 高度注入 CSS 变量 --safe-t/--safe-b，页面用来给固定元素留边距 */
    private void applyCssInsets(){
        final android.view.View decor=getWindow().getDecorView();
        // Posting defers the read until pending layout is done, when root insets are attached;
        // read too early, getRootWindowInsets can return null and both values stay 0.
        decor.post(new Runnable(){
            @Override public void run(){
                int top=0,bottom=0;
                // Below API 20 there is no root insets call, so top and bottom stay 0.
                if(Build.VERSION.SDK_INT>=20){
                    android.view.WindowInsets wi=decor.getRootWindowInsets();
                    if(wi!=null){ top=wi.getSystemWindowInsetTop(); bottom=wi.getSystemWindowInsetBottom(); }
                }
                if(top<0) top=0; if(bottom<0) bottom=0;
                if(webView!=null){
                    // A status bar of 72 px and a navigation bar of 126 px yield --safe-t 72px and
                    // --safe-b 126px; left and right are always 0px, and the kanyu-insets event
                    // lets the page re-layout.
                    String js="document.documentElement.style.setProperty('--safe-t','"+top+"px');"
                     +"document.documentElement.style.setProperty('--safe-b','"+bottom+"px');"
                     +"document.documentElement.style.setProperty('--safe-l','0px');"
                     +"document.documentElement.style.setProperty('--safe-r','0px');"
                     +"window.dispatchEvent(new Event('kanyu-insets'));";
                    // Called from the posted runnable on the UI thread, as evaluateJavascript
                    // requires.
                    webView.evaluateJavascript(js,null);
                }
            }
        });
    }

    // 读系统 dimen 资源的 px 尺寸
    private int dimenPx(String name){
        // getIdentifier returns 0 when the platform has no dimen of that name, so the method then
        // returns 0 instead of throwing.
        int id=getResources().getIdentifier(name,"dimen","android");
        return id>0?getResources().getDimensionPixelSize(id):0;
    }

    // 真实屏幕尺寸大于可用尺寸即认为有导航栏
    private boolean hasNavBar(){
        android.util.DisplayMetrics real=new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(real);
        android.util.DisplayMetrics usable=new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(usable);
        // getRealMetrics includes bar areas while getMetrics excludes them; a 2400 px real height
        // against 2274 px usable gives 126 and true.
        return real.heightPixels-usable.heightPixels>0 || real.widthPixels-usable.widthPixels>0;
    }

    private void ensureLocationPermission(){
        // Below API 23 permissions are granted at install, so there is nothing to ask.
        if(Build.VERSION.SDK_INT<23) return;
        if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) return;
        // 同一次拒绝过程中不重复弹框
        if(locRationaleShown) return;
        // Set before the dialog is shown, so a second locate tap while it is open returns early.
        locRationaleShown=true;
        new android.app.AlertDialog.Builder(this)
            .setTitle("位置权限使用说明")
            .setMessage(
                "为把地图定位到您当前所在的位置，本应用需要获取您的位置信息。\n\n"
                +"· 用途：仅用于在地图上显示您的当前位置并居中查看；\n"
                +"· 范围：坐标仅在本机使用，不上传服务器、不与第三方共享；\n"
                +"· 时机：仅在您点击「定位」时获取，不做后台持续定位。\n\n"
                +"您可以拒绝，拒绝后仍可使用地图浏览与搜索等功能。"
            )
            .setCancelable(false)
            .setPositiveButton("同意并继续", new android.content.DialogInterface.OnClickListener(){
                // Requests fine and coarse location together; the result only resets the flag, so
                // the page must call requestLocation again after a grant.
                @Override public void onClick(android.content.DialogInterface d,int w){
                    requestPermissions(new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    },REQ_LOCATION);
                }
            })
            .setNegativeButton("暂不", new android.content.DialogInterface.OnClickListener(){
                @Override public void onClick(android.content.DialogInterface d,int w){
                    // The dialog is not cancelable, so this button or the system prompt result is
                    // the only way the flag is cleared.
                    locRationaleShown=false;
                    postLocateFail("未授予位置权限");
                }
            })
            .show();
    }

    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] grant){
        super.onRequestPermissionsResult(code,perms,grant);
        if(code==REQ_LOCATION){ locRationaleShown=false; } // 无论系统弹框结果，下次都允许自己的说明框
    }

    @Override public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or the permission prompt, reapplies the
        // immersive flags.
        if(hasFocus) immersive();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back walks the WebView history first and only leaves the activity once there is no
        // earlier page.
        if(keyCode==KeyEvent.KEYCODE_BACK && webView!=null && webView.canGoBack()){ webView.goBack(); return true; }
        return super.onKeyDown(keyCode,event);
    }

    @Override protected void onDestroy(){
        // The server is stopped before the WebView that loads from it is destroyed.
        if(server!=null) server.stop();
        if(webView!=null) webView.destroy();
        super.onDestroy();
    }

    // 一键导航：拼装 高德/百度/腾讯地图 deep link，拉起手机对应 app 开车导航
    // lat/lng 直接用于各家 deep link，wgsLat/wgsLng 用于系统 geo: 兜底；拉不起 app 时尝试其余地图，都没有则提示
    private void doNavigate(final double lat,final double lng,final String name,double wgsLat,double wgsLng,final String app){
        // A null or empty name becomes the default label; if URL encoding throws, enc keeps the
        // raw default label.
        String toName=(name!=null && !name.isEmpty())?name:"穴位";
        String enc="穴位";
        try{ enc=java.net.URLEncoder.encode(toName,"UTF-8"); }catch(Exception e){}

        // 高德 amap:// /  百度 baidumap:// /  腾讯 qqmap://
        String amapUri="androidamap://navi?sourceApplication=kanyu&lat="+lat+"&lon="+lng+"&dev=0&style=2&poiname="+enc;
        String baiduUri="baidumap://map/navi?location="+lat+","+lng+"&coord_type=bd09ll&query="+enc+"&src=andr.example.kanyu";
        String qqUri="qqmap://map/routeplan?type=drive&to="+enc+"&tocoord="+lat+","+lng+"&referer=kanyu";

        String[] uris;
        // Only the exact keys "baidu", "qq" and "amap" pick a single link; any other value,
        // including null, tries all three in order.
        if("baidu".equals(app)) uris=new String[]{baiduUri};
        else if("qq".equals(app)) uris=new String[]{qqUri};
        else if("amap".equals(app)) uris=new String[]{amapUri};
        else uris=new String[]{amapUri,baiduUri,qqUri}; // 未指定：高德 → 百度 → 腾讯 依次尝试

        // The first URI that some installed activity resolves is started and ends the method; a
        // null resolve or a thrown exception moves on to the next URI.
        for(String u:uris){
            try{
                Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(u));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(i.resolveActivity(getPackageManager())!=null){ startActivity(i); return; }
            }catch(Exception ignore){}
        }
        // 指定的那个地图没安装：提示后返回
        if(app!=null){
            evalJs("window.toast && window.toast('未安装"+("baidu".equals(app)?"百度地图":"qq".equals(app)?"腾讯地图":"高德地图")+"，请安装后重试，或改选其他地图');");
            return;
        }
        // 系统 geo 兜底（WGS84）
        try{
            // With wgsLat 30.5 and wgsLng 114.3 this builds geo:30.5,114.3?q=30.5,114.3(label),
            // the query carrying the encoded name as the pin label.
            Intent g=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:"+wgsLat+","+wgsLng+"?q="+wgsLat+","+wgsLng+"("+enc+")"));
            g.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // No resolve check is made here, so a device with no geo: handler throws and reaches
            // the catch.
            startActivity(g);
        }catch(Exception e){
            Log.e(TAG,"navigate failed",e);
            evalJs("window.toast && window.toast('未找到地图App，请安装高德/百度/腾讯地图后重试');");
        }
    }

    // 分享PDF：生成PDF → 打开系统分享 → 微信/QQ
    private String kyPdfTitle; private int kyPdfY,kyPdfPageH,kyPdfPageNo,kyPdfTotalH;
    /**
     * kyPdf, kyPdfOut and the int fields above form the page cursor for the fallback path; they
     * are shared fields, so one fallback render runs at a time.
     */
    private android.graphics.pdf.PdfDocument kyPdf; private java.io.File kyPdfOut;
    /**
     * Set only by the fallback path and cleared by finishPdf or by cleanupPdfView when it is
     * passed the same view.
     */
    private android.webkit.WebView kyPdfView;

    // ========== 分享PDF ==========
    // 系统打印适配器为首选；离线WebView分页兜底，版式等同网页html。
    private String kyLastHtml;
    /**
     * Keeps the HTML in kyLastHtml so a later fallback started with null can render the same
     * content.
     */
    private void doSharePdf(String html,String title){
        kyPdfTitle=(title==null||title.isEmpty())?"龙情档案":title;
        kyLastHtml=html;
        try{
            final android.webkit.WebView wv=new android.webkit.WebView(this);
            // Scripts are off in the render view, so the given HTML is drawn as static markup.
            wv.getSettings().setJavaScriptEnabled(false);
            android.widget.FrameLayout osc=new android.widget.FrameLayout(MainActivity.this);
            // The view is 515 px wide and 4000 px tall, wrapped in a frame that is added to the
            // content root but shifted one screen width plus 100 px to the right, so it lays out
            // and draws off screen.
            osc.addView(wv,new android.widget.FrameLayout.LayoutParams(PDF_WPX,4000));
            android.view.ViewGroup contentParent=(android.view.ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
            osc.setTranslationX(getResources().getDisplayMetrics().widthPixels+100);
            contentParent.addView(osc,new android.widget.FrameLayout.LayoutParams(PDF_WPX,4000));
            // The tag holds the wrapper frame so cleanupPdfView can detach it from the content
            // root later.
            wv.setTag(osc);
            wv.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
            wv.setWebViewClient(new android.webkit.WebViewClient(){
                @Override public void onPageFinished(final android.webkit.WebView v,String u){
                    // Waits 300 ms after the load finishes before handing the view to the print
                    // adapter.
                    v.postDelayed(new Runnable(){ @Override public void run(){ printPdfViaAdapter(v); } },300);
                }
            });
        }catch(Throwable e){
            // Any failure while building the off-screen view goes straight to the fallback,
            // passing the HTML it was given.
            Log.e(TAG,"sharePdf failed",e);
            doSharePdfLegacy(html);
        }
    }

    private void printPdfViaAdapter(final android.webkit.WebView wv){
        try{
            java.io.File share=new java.io.File(getCacheDir(),"share"); share.mkdirs();
            // The file lives in cache/share and is named from the title with each '/' replaced by
            // '_', so a title A/B gives A_B.pdf and no subfolder.
            final java.io.File out=new java.io.File(share,kyPdfTitle.replace('/','_')+".pdf");
            final android.print.PrintDocumentAdapter adapter=wv.createPrintDocumentAdapter(kyPdfTitle);
            final ParcelFileDescriptor[] pfd=new ParcelFileDescriptor[1];
            // A4 at 600 dpi with no margins, so the adapter lays the page out at full sheet width.
            android.print.PrintAttributes attrs=new android.print.PrintAttributes.Builder()
                .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new android.print.PrintAttributes.Resolution("pdf","pdf",600,600))
                .setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS).build();
            // onLayout takes no old attributes, cancellation signal or extras; writing starts only
            // from the layout listener's finished callback.
            adapter.onLayout(null,attrs,null,new KyPdfCallbacks.Layout(new KyPdfCallbacks.Layout.Listener(){
                @Override public void finished(android.print.PrintDocumentInfo info,boolean changed){
                    try{
                        // The output file is created or truncated so a previous PDF with the same
                        // title is overwritten, not appended to.
                        pfd[0]=ParcelFileDescriptor.open(out,ParcelFileDescriptor.MODE_READ_WRITE|ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_TRUNCATE);
                        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},pfd[0],null,new KyPdfCallbacks.Write(new KyPdfCallbacks.Write.Listener(){
                            // Every outcome closes the descriptor and removes the off-screen view;
                            // only a finished write goes on to save and share.
                            @Override public void finished(PageRange[] pages){ closePfd(pfd[0]); cleanupPdfView(wv); afterPdfWritten(out); }
                            // A write failure falls back with null, so the fallback reuses
                            // kyLastHtml.
                            @Override public void failed(CharSequence m){ Log.e(TAG,"pdf write failed: "+m); closePfd(pfd[0]); cleanupPdfView(wv); doSharePdfLegacy(null); }
                            @Override public void cancelled(){ closePfd(pfd[0]); cleanupPdfView(wv); }
                        }));
                    }catch(Throwable e2){ Log.e(TAG,"pdf onWrite failed",e2); closePfd(pfd[0]); cleanupPdfView(wv); doSharePdfLegacy(null); }
                }
                // Layout failure also falls back; a cancelled layout only cleans up, without a
                // toast.
                @Override public void failed(CharSequence m){ Log.e(TAG,"pdf layout failed: "+m); cleanupPdfView(wv); doSharePdfLegacy(null); }
                @Override public void cancelled(){ cleanupPdfView(wv); }
            }),null);
        }catch(Throwable e){
            Log.e(TAG,"print adapter failed",e);
            // A failure while creating the adapter or starting layout is handled like a failed
            // layout.
            cleanupPdfView(wv);
            doSharePdfLegacy(null);
        }
    }
    private void closePfd(ParcelFileDescriptor fd){ try{ if(fd!=null) fd.close(); }catch(Exception ig){} }
    private void cleanupPdfView(android.webkit.WebView wv){
        try{
            // Detaches the wrapper frame stored in the tag from its parent, then destroys the
            // WebView; any exception is ignored so cleanup never stops the caller.
            if(wv!=null){ Object t=wv.getTag(); if(t instanceof android.view.View){ android.view.View v=(android.view.View)t; if(v.getParent() instanceof android.view.ViewGroup){ ((android.view.ViewGroup)v.getParent()).removeView(v);} } wv.destroy(); }
        }catch(Exception ig){}
        if(wv==kyPdfView) kyPdfView=null;
    }
    private void afterPdfWritten(java.io.File out){
        // Fewer than 200 bytes is treated as an empty PDF and nothing is saved or shared.
        if(out==null||!out.exists()||out.length()<200){
            evalJs("window.toast && window.toast('PDF生成异常：文件为空');");
            return;
        }
        // The public copy is made first so the share toast can report where it was saved.
        String publicPath=savePdfToPublic(out); // 同时存入手机“下载/龙情档案”目录，避免分享失败无处找
        sharePdfFile(out,kyPdfTitle,publicPath);
    }

    private void doSharePdfLegacy(String html){
        try{
            if(html!=null) kyLastHtml=html;
            // Without new HTML or a stored copy there is nothing to render, so only a toast is
            // shown.
            if(kyLastHtml==null){ evalJs("window.toast && window.toast('生成PDF失败');"); return; }
            final android.webkit.WebView wv=new android.webkit.WebView(this);
            // Stored so finishPdf can detach and destroy this view once every page is drawn.
            kyPdfView=wv;
            wv.getSettings().setJavaScriptEnabled(false);
            android.widget.FrameLayout osc=new android.widget.FrameLayout(MainActivity.this);
            // The frame is 60000 px tall, more than the 59000 px height cap, so the content can
            // lay out at its full height.
            osc.addView(wv,new android.widget.FrameLayout.LayoutParams(PDF_WPX, 60000));
            android.view.ViewGroup contentParent=(android.view.ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
            osc.setTranslationX(getResources().getDisplayMetrics().widthPixels+100);
            contentParent.addView(osc,new android.widget.FrameLayout.LayoutParams(PDF_WPX, 60000));
            wv.setTag(osc);
            wv.loadDataWithBaseURL(null,kyLastHtml,"text/html","utf-8",null);
            wv.setWebViewClient(new android.webkit.WebViewClient(){
                @Override public void onPageFinished(final android.webkit.WebView v,String u){
                    // 取实际内容高度（过小按2000，最高59000px）
                    v.evaluateJavascript("(function(){return Math.max(document.body?document.body.scrollHeight:0,document.documentElement?document.documentElement.scrollHeight:0);})()", new ValueCallback<String>(){
                        @Override public void onReceiveValue(String hs){
                            // The script returns a number as text, for example "1834.5", which
                            // parses to 1834; text that fails to parse leaves 0, which is lifted
                            // to 2000, and anything above 59000 is cut to 59000.
                            int h=0; try{ h=(int)Float.parseFloat(hs); }catch(Exception ig){}
                            if(h<200) h=2000;
                            if(h>59000) h=59000;
                            Log.i(TAG,"pdf legacy content height="+h);
                            // The clamped height sets how far drawing goes and how many pages
                            // result.
                            startPdfDraw(v,h);
                        }
                    });
                }
            });
        }catch(Exception e){
            Log.e(TAG,"sharePdf legacy failed",e);
            evalJs("window.toast && window.toast('生成PDF失败');");
        }
    }

    // 按内容高度逐页生成多页PDF（android.graphics.pdf.PdfDocument）
    private static final int PDF_WPX=515;               // 内容捕获宽度px
    /**
     * Pages are A4 in points; the 515 px band drawn at x=40 ends at 555, leaving a 40 pt right
     * margin on the 595 pt page.
     */
    private static final int PDF_PAGE_W=595, PDF_PAGE_H=842; // A4 @72dpi(pt)
    private void startPdfDraw(android.webkit.WebView wv, int contentH){
        try{
            java.io.File share=new java.io.File(getCacheDir(),"share"); share.mkdirs();
            kyPdfOut=new java.io.File(share,kyPdfTitle.replace('/','_')+".pdf");
            kyPdf=new android.graphics.pdf.PdfDocument();
            // 842 minus 80 gives 762 of content per page, placed 40 below the top edge.
            kyPdfPageH=PDF_PAGE_H-80; // 页内容高度(px)，上下各留40边距
            kyPdfTotalH=contentH; kyPdfY=0; kyPdfPageNo=1;
            // The view is measured and laid out at its full content height, so each band's draw
            // reads from one tall layout.
            wv.measure(android.view.View.MeasureSpec.makeMeasureSpec(PDF_WPX,android.view.View.MeasureSpec.EXACTLY),android.view.View.MeasureSpec.makeMeasureSpec(contentH,android.view.View.MeasureSpec.EXACTLY));
            wv.layout(0,0,PDF_WPX,contentH);
            drawNextPdfPage(wv);
        }catch(Exception e){ Log.e(TAG,"pdf draw start failed",e); evalJs("window.toast && window.toast('生成PDF失败');"); }
    }
    private void drawNextPdfPage(final android.webkit.WebView wv){
        // Ends once the cursor reaches the content height; with contentH 2000 the bands start at
        // 0, 762 and 1524, and the next cursor 2286 ends the loop.
        if(kyPdfY>=kyPdfTotalH){ finishPdf(); return; }
        // Captured before the delay so the band start is fixed for the posted runnable.
        final int y=kyPdfY;
        // Each page is drawn 120 ms after the previous one on the view's message queue instead of
        // in one tight loop.
        wv.postDelayed(new Runnable(){ @Override public void run(){
            try{
                android.graphics.pdf.PdfDocument.PageInfo pi=new android.graphics.pdf.PdfDocument.PageInfo.Builder(PDF_PAGE_W,PDF_PAGE_H,kyPdfPageNo).create();
                android.graphics.pdf.PdfDocument.Page page=kyPdf.startPage(pi);
                // The last band is shorter: with contentH 2000 and y 1524 it is min(762, 476) =
                // 476 px.
                int bandH=Math.min(kyPdfPageH,kyPdfTotalH-y);
                android.graphics.Bitmap bmp=android.graphics.Bitmap.createBitmap(PDF_WPX,bandH,android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas c=new android.graphics.Canvas(bmp); c.drawColor(android.graphics.Color.WHITE);
                // Shifting the canvas up by y makes the WebView's draw land at rows y to y+bandH
                // inside the bitmap.
                c.translate(0,-y); wv.draw(c);
                page.getCanvas().drawBitmap(bmp,40,40,null);
                kyPdf.finishPage(page); bmp.recycle();
                // The cursor and page number advance before the next page is scheduled, so the
                // posted call reads the new band start.
                kyPdfY+=kyPdfPageH; kyPdfPageNo++;
                drawNextPdfPage(wv);
            }catch(Exception e){ Log.e(TAG,"pdf page draw failed",e); evalJs("window.toast && window.toast('生成PDF失败');"); }
        }},120);
    }
    private void finishPdf(){
        try{
            // The document is written to kyPdfOut and then closed; a throw here goes to the catch
            // and shows a failure toast.
            java.io.FileOutputStream fos=new java.io.FileOutputStream(kyPdfOut); kyPdf.writeTo(fos); fos.close(); kyPdf.close();
            // Detaches and destroys the off-screen view once drawing is done.
            if(kyPdfView!=null){ Object t=kyPdfView.getTag(); if(t instanceof android.view.View){ android.view.View v=(android.view.View)t; if(v.getParent() instanceof android.view.ViewGroup){ ((android.view.ViewGroup)v.getParent()).removeView(v);} } kyPdfView.destroy(); kyPdfView=null; }
            if(kyPdfOut==null||!kyPdfOut.exists()||kyPdfOut.length()<200){
                evalJs("window.toast && window.toast('PDF生成异常：文件为空');");
                return;
            }
            String publicPath=savePdfToPublic(kyPdfOut);
            sharePdfFile(kyPdfOut,kyPdfTitle,publicPath);
        }catch(Exception e){ Log.e(TAG,"pdf write failed",e); evalJs("window.toast && window.toast('生成PDF失败');"); }
    }

    // 将PDF同时存入手机公共目录「下载/龙情档案」—— 不依赖分享界面，分享失败也能在文件管理里找到
    private String savePdfToPublic(java.io.File out){
        // The cache file name is reused as the public name, so the public copy carries the same
        // title-based name.
        String name=out.getName();
        try{
            // API 29 and above go through MediaStore Downloads with a relative path; older
            // versions write to the public Downloads folder directly.
            if(Build.VERSION.SDK_INT>=29){
                android.content.ContentValues cv=new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME,name);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE,"application/pdf");
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,android.os.Environment.DIRECTORY_DOWNLOADS+"/龙情档案");
                android.content.ContentResolver cr=getContentResolver();
                // An existing entry with the same display name is deleted first, so the insert
                // below gets that exact name instead of a second copy.
                cr.delete(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,android.provider.MediaStore.MediaColumns.DISPLAY_NAME+"=?",new String[]{name});
                // If insert returns null the method falls through to return null.
                android.net.Uri u=cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,cv);
                if(u!=null){
                    java.io.OutputStream o=cr.openOutputStream(u);
                    java.io.FileInputStream in=new java.io.FileInputStream(out);
                    // Copies in 8 KB chunks until read returns -1; the shown path is a display
                    // label, not a file path.
                    byte[] buf=new byte[8192]; int n; while((n=in.read(buf))>0) o.write(buf,0,n);
                    in.close(); o.close(); return "下载/龙情档案/"+name;
                }
            }else{
                // On API 23 to 28 a missing storage permission is requested with code 77, and this
                // save is skipped with null. onRequestPermissionsResult does not act on code 77,
                // so the save is not retried. Below API 23 the permission is granted at install.
                if(Build.VERSION.SDK_INT>=23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},77);
                    return null;
                }
                // The subfolder is created if missing; mkdirs failing shows up as an exception on
                // the stream below.
                java.io.File dir=new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),"龙情档案");
                if(!dir.exists()) dir.mkdirs();
                java.io.File dst=new java.io.File(dir,name);
                java.io.FileInputStream in=new java.io.FileInputStream(out);
                java.io.FileOutputStream o=new java.io.FileOutputStream(dst);
                byte[] buf=new byte[8192]; int n; while((n=in.read(buf))>0) o.write(buf,0,n);
                // Returns the absolute file path, which sharePdfFile shows to the user.
                in.close(); o.close(); return dst.getAbsolutePath();
            }
        }catch(Exception e){ Log.e(TAG,"save pdf to public failed",e); }
        // Any failure only logs and yields null, so sharing still goes ahead without the
        // saved-path text.
        return null;
    }

    private void sharePdfFile(java.io.File pdf,String title,String publicPath){
        // The path holds the title, so it is escaped for the single-quoted JS strings below.
        if(publicPath!=null) publicPath=publicPath.replace("\\","\\\\").replace("'","\\'");
        // With a path, the share toast adds where the file was saved; without one the suffix is
        // empty.
        String saved=(publicPath!=null)?"，已存到手机「"+publicPath+"」":"";
        try{
            // The URI is built from the package name plus ".share" and carries only the file name.
            Uri uri=Uri.parse("content://"+getPackageName()+".share/"+pdf.getName());
            Intent s=new Intent(Intent.ACTION_SEND);
            s.setType("application/pdf");
            s.putExtra(Intent.EXTRA_STREAM,uri);
            s.putExtra(Intent.EXTRA_TITLE,title);
            // Read access is given three ways: ClipData on API 16 and above, the grant flag, and
            // on API 21 and above an explicit grant to each package that can handle the send.
            if(Build.VERSION.SDK_INT>=16) s.setClipData(ClipData.newRawUri(title,uri));
            s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if(Build.VERSION.SDK_INT>=21){
                for(android.content.pm.ResolveInfo ri:getPackageManager().queryIntentActivities(s,PackageManager.MATCH_DEFAULT_ONLY)){
                    grantUriPermission(ri.activityInfo.packageName,uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            // The chooser is started before the toast, so a throw here skips the success toast and
            // goes to the catch.
            startActivity(Intent.createChooser(s,"分享PDF（微信/QQ）"));
            evalJs("window.toast && window.toast('已打开分享面板，可选微信或QQ"+saved+"');");
        }catch(Exception e){
            Log.e(TAG,"share pdf file failed",e);
            // On failure, a saved copy is pointed to; otherwise the toast only names the exception
            // class.
            if(publicPath!=null){
                evalJs("window.toast && window.toast('分享未成功，PDF已存到手机「"+publicPath+"」，可在文件管理打开');");
            }else{
                evalJs("window.toast && window.toast('分享失败："+e.getClass().getSimpleName()+"');");
            }
        }
    }

    // ===== 原生定位（Android 原生 LocationManager）=====
    // 网页端通过 JS bridge 触发一次性定位，结果回灌到 window.__kanyuLocateCb。
    // 一次性请求（requestSingleUpdate）优先 gps、否则 network，拿不到时兜底 last known。
    private void doNativeLocate(){
        try{
            // The manager is kept in a field so removeOnceListener and bestLastKnown can use it
            // after this call returns.
            locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if(locationManager==null){ postLocateFail("系统定位服务不可用"); return; }
            // 权限：有一项（精确/粗略）授予即可；都没有走原生说明框（复用 ensureLocationPermission）
            boolean hasAny=Build.VERSION.SDK_INT<23
                         ||checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
                         ||checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;
            // Without either permission the rationale flow is started and the page gets a failure
            // at once; a later grant does not resume this request.
            if(!hasAny){ ensureLocationPermission(); postLocateFail("定位权限未授予"); return; }
            // GPS is preferred when enabled; network is used only when GPS is off, and with both
            // off the request stops here.
            boolean gps=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean net=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(!gps && !net){ postLocateFail("系统定位开关未打开"); return; }

            // Any listener left from an earlier request is removed first, so only one one-shot
            // request is live.
            removeOnceListener();
            onceListener=new android.location.LocationListener(){
                @Override public void onLocationChanged(Location loc){
                    if(loc==null) return;
                    removeOnceListener();
                    postLocateOk(loc);
                }
                @Override public void onStatusChanged(String p,int s,Bundle e){}
                @Override public void onProviderEnabled(String p){}
                @Override public void onProviderDisabled(String p){}
            };
            // The provider chosen above; a gps fix takes precedence over network even when both
            // are enabled.
            String provider=gps?LocationManager.GPS_PROVIDER:LocationManager.NETWORK_PROVIDER;
            // Identity of this request's listener, kept so the timeout can tell whether it is
            // still the live one.
            final android.location.LocationListener mine=onceListener;
            // Callbacks arrive on the main looper, the same thread that reads and clears
            // onceListener.
            locationManager.requestSingleUpdate(provider, onceListener, android.os.Looper.getMainLooper());
            // 15秒兜底：未收到实时定位时用 last known 回，不让网页卡死
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable(){
                @Override public void run(){
                    // Another listener (or none) means a live fix already came in or a newer request
                    // took over, so this timeout does nothing.
                    if(onceListener!=mine) return; // 已实时定位到或已有新请求则忽略
                    // After 15 seconds without a fix, the most accurate cached location is
                    // returned, or a timeout reason if there is none.
                    Location last=bestLastKnown();
                    removeOnceListener();
                    if(last!=null) postLocateOk(last); else postLocateFail("定位超时，请到开阔处重试");
                }
            },15000);
        }catch(SecurityException se){
            // A permission revoked between the check and the request surfaces here as
            // SecurityException.
            postLocateFail("定位权限被拒绝");
        }catch(Exception e){
            postLocateFail("原生定位异常："+e.getMessage());
        }
    }

    private Location bestLastKnown(){
        Location best=null;
        try{
            // Walks only enabled providers; without fine or coarse permission on API 23 and above
            // it stops before any read.
            for(String p:locationManager.getProviders(true)){
                if(Build.VERSION.SDK_INT>=23
                        &&checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                        &&checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) break;
                Location l=locationManager.getLastKnownLocation(p);
                // Lower accuracy is a smaller radius, so a 30 m gps fix beats a 500 m network fix.
                if(l!=null && (best==null || l.getAccuracy()<best.getAccuracy())) best=l;
            }
            return best;
        }catch(Exception e){ return best; }
    }

    private void removeOnceListener(){
        // Clearing the field, even when removal throws, is what makes a pending timeout see a
        // different listener and do nothing.
        try{ if(locationManager!=null && onceListener!=null) locationManager.removeUpdates(onceListener); }catch(Exception e){}
        onceListener=null;
    }

    private void postLocateOk(Location loc){
        // Locale.US keeps a dot as the decimal mark, so 30.1234567 is not written with a comma in
        // other locales.
        evalJs(String.format(Locale.US,"window.__kanyuLocateCb && window.__kanyuLocateCb('{\"ok\":true,\"lat\":%.7f,\"lng\":%.7f,\"accuracy\":%.1f}');",loc.getLatitude(),loc.getLongitude(),loc.getAccuracy()));
    }
    private void postLocateFail(String msg){
        // Backslashes and single quotes are stripped so the message cannot end the single-quoted
        // JS literal early; null becomes an empty reason.
        String clean=msg!=null?msg.replace("\\","").replace("'",""):"";
        evalJs("window.__kanyuLocateCb && window.__kanyuLocateCb('{\"ok\":false,\"reason\":\""+clean+"\"}');");
    }

    private void evalJs(final String js){
        // Safe to call from any thread; the script always runs on the UI thread, and nothing runs
        // before the WebView exists.
        if(webView==null) return;
        runOnUiThread(new Runnable(){ @Override public void run(){
            try{
                // Below API 19 there is no evaluateJavascript, so the script runs as a javascript:
                // URL.
                if(Build.VERSION.SDK_INT>=19) webView.evaluateJavascript(js,null);
                else webView.loadUrl("javascript:"+js);
            }catch(Exception e){ Log.w(TAG,"evalJs failed",e); }
        }});
    }

    /**
     * Methods are called from the WebView's script bridge thread, not the UI thread, so any work
     * that touches views or starts activities is posted with runOnUiThread.
     */
    private class KanyuBridge{
        @JavascriptInterface public void requestLocation(){
            // Locating runs on the UI thread, where its listener state is also read and cleared.
            runOnUiThread(new Runnable(){ @Override public void run(){ doNativeLocate(); }});
        }
        @JavascriptInterface public void openLocationSettings(){
            // 引导到应用详情页，用户在里面重新授予位置；打不开则退到系统设置
            runOnUiThread(new Runnable(){ @Override public void run(){
                try{
                    // Opens this app's details page in system settings; if that throws, the
                    // general settings screen is tried, and if that also fails a toast is shown.
                    Intent i=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i);
                }catch(Exception e){
                    try{ startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                    catch(Exception e2){ evalJs("window.toast && window.toast('无法打开设置，请手动到 系统设置-应用-山水龙脉-权限 开启位置');"); }
                }
            }});
        }
        @JavascriptInterface public void savePos(String key,String val){
            if(key==null) return;
            // Values go to the private "kanyu_drag" preferences; a null key is ignored, while a
            // null value is stored as given.
            getSharedPreferences("kanyu_drag",Context.MODE_PRIVATE).edit().putString(key,val).apply();
        }
        @JavascriptInterface public String loadPos(String key){
            if(key==null) return null;
            // Returns null for a null key or a key never saved.
            return getSharedPreferences("kanyu_drag",Context.MODE_PRIVATE).getString(key,null);
        }
        @JavascriptInterface public void saveToken(String t){
            // A null token is stored as an empty string, so loadToken returns null only when
            // nothing was saved or the entry was cleared.
            getSharedPreferences("kanyu_auth",Context.MODE_PRIVATE).edit().putString("token",t==null?"":t).apply();
        }
        @JavascriptInterface public String loadToken(){
            return getSharedPreferences("kanyu_auth",Context.MODE_PRIVATE).getString("token",null);
        }
        @JavascriptInterface public void clearToken(){
            // Removes the entry entirely, so loadToken returns null afterwards.
            getSharedPreferences("kanyu_auth",Context.MODE_PRIVATE).edit().remove("token").apply();
        }
        @JavascriptInterface public void exitApp(){
            // Finishes this activity and every activity below it in the same task.
            runOnUiThread(new Runnable(){ @Override public void run(){ finishAffinity(); }});
        }
        @JavascriptInterface public void sharePdf(final String html,final String title){
            // The HTML and title are handed on unchanged; doSharePdf supplies the default title.
            runOnUiThread(new Runnable(){ @Override public void run(){ doSharePdf(html,title); } });
        }
        // 用 ACTION_VIEW 在外部打开白名单域名链接
        @JavascriptInterface public void openUrl(final String url){
            runOnUiThread(new Runnable(){ @Override public void run(){
                try{
                    // Only URLs starting with one of the two https prefixes are opened; a null or
                    // any other URL gets a toast.
                    if(url==null || !(url.startsWith("https://app-home.example/")||url.startsWith("https://partner-site.example/"))){
                        evalJs("window.toast && window.toast('链接无效');"); return;
                    }
                    Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }catch(Exception e){
                    Log.e(TAG,"openUrl failed",e);
                    evalJs("window.toast && window.toast('无法打开浏览器');");
                }
            }});
        }
        @JavascriptInterface public void navigate(final double lat,final double lng,final String name,final double wgsLat,final double wgsLng){
            // Passes a null app, so all three map links are tried and the geo: fallback stays
            // available.
            runOnUiThread(new Runnable(){ @Override public void run(){ doNavigate(lat,lng,name,wgsLat,wgsLng,null); }});
        }
        // 指定地图软件导航：app = "amap" | "baidu" | "qq"
        @JavascriptInterface public void navigateApp(final String app,final double lat,final double lng,final String name,final double wgsLat,final double wgsLng){
            // The app key picks a single map link; if it does not resolve, the user gets a toast
            // instead of the geo: fallback.
            runOnUiThread(new Runnable(){ @Override public void run(){ doNavigate(lat,lng,name,wgsLat,wgsLng,app); }});
        }
    }
}
