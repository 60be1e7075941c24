/*
 * Singleton bridge that takes a purchase request from the page, asks the store in the stored env,
 * and answers by evaluating script in the WebView. init must run before the first purchase,
 * because postResult uses the activity and WebView that init keeps.
 */
package top.zenvelor.kanyu.iap;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import store.billing.StoreBilling;

/** 应用内购买：网页通过 KanyuIap.purchase 发起，结果回灌到 window.__kanyuIapCb */
public class KanyuIapManager {
    private static final String TAG="KanyuIap";
    private static final KanyuIapManager INSTANCE=new KanyuIapManager();

    private Activity activity;
    private WebView webView;
    private String env;

    public static KanyuIapManager getInstance(){ return INSTANCE; }

    public void init(Activity activity,WebView webView,String env){
        this.activity=activity; this.webView=webView; this.env=env;
    }

    @JavascriptInterface public void purchase(String productId){
        // An empty product id is refused without asking the store.
        if(productId==null || productId.isEmpty()){ postResult("",false,"商品ID为空"); return; }
        // This call runs on the JavaScript bridge thread, which is why postResult hops to the UI
        // thread before it touches the WebView.
        boolean paid=StoreBilling.purchase(env,productId);
        postResult(productId,paid,paid?null:"未支付");
    }

    private void postResult(String productId,boolean ok,String reason){
        try{
            // For example, an unpaid "vip" gives ok false, productId vip and the unpaid reason;
            // reason is left out entirely when the purchase succeeds.
            JSONObject o=new JSONObject().put("ok",ok).put("productId",productId);
            if(reason!=null) o.put("reason",reason);
            // The JSON goes to the page as one quoted JS string, as __kanyuLocateCb gets its own.
            final String js="window.__kanyuIapCb && window.__kanyuIapCb("+JSONObject.quote(o.toString())+");";
            activity.runOnUiThread(new Runnable(){ @Override public void run(){ webView.evaluateJavascript(js,null); }});
        }catch(JSONException e){ Log.w(TAG,"iap result failed",e); }
    }
}
