/*
 * Test helper that launches MainActivity by a launcher intent and reaches into its WebView.
 * webView assumes the WebView is the first child of the content view, and lastJs reads the most
 * recent script the shadow recorded.
 */
package top.zenvelor.kanyu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and calls its bridges as the page's JS would. */
final class Page {
    private Page(){}

    static ActivityController<MainActivity> launch(){
        Intent i=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("top.zenvelor.kanyu","top.zenvelor.kanyu.MainActivity");
        // setup runs create, start, postCreate, resume and visible, so the bridges are registered
        // before any test calls them.
        return Robolectric.buildActivity(MainActivity.class,i).setup();
    }

    static WebView webView(MainActivity a){ return (WebView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0); }

    static String lastJs(MainActivity a){ return shadowOf(webView(a)).getLastEvaluatedJavascript(); }

    /** Calls a @JavascriptInterface method of the named bridge object, as WebView does. */
    static Object call(MainActivity a,String bridge,String method,Object... args) throws Exception {
        Object o=shadowOf(webView(a)).getJavascriptInterface(bridge);
        for(Method m:o.getClass().getMethods()){
            // Matching is by name and argument count only, so two overloads with the same count
            // resolve to whichever getMethods lists first. Boxed arguments unbox into primitive
            // parameters through invoke.
            if(m.getName().equals(method) && m.getParameterCount()==args.length){ m.setAccessible(true); return m.invoke(o,args); }
        }
        throw new NoSuchMethodException(method);
    }
}
