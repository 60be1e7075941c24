/*
 * Lets the WebView load assets by URL instead of by file path. start builds and launches the
 * server and returns the port that the caller puts into the page URL, and stop shuts it down. A
 * stop before any start does nothing, because http is still null.
 */
package top.zenvelor.kanyu;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/** 本地 HTTP 服务：在 127.0.0.1 的空闲端口上把 assets 里的文件原样提供给 WebView */
public class LocalAssetServer {
    private final AssetManager assets;
    private NanoHTTPD http;

    public LocalAssetServer(AssetManager assets){ this.assets=assets; }

    /** Listens on 127.0.0.1 on a free port, on a thread of its own, and returns that port. */
    public int start() throws IOException {
        // Port 0 asks the system for any free port, so getListeningPort below is the only way to
        // learn which one was chosen.
        http=new NanoHTTPD("127.0.0.1",0){
            @Override public Response serve(IHTTPSession session){
                // "/index.html" → asset "index.html"; a missing asset is 404.
                String path=session.getUri().substring(1);
                try{
                    InputStream in=assets.open(path);
                    return newChunkedResponse(Response.Status.OK,getMimeTypeForFile(path),in);
                }catch(IOException e){
                    return newFixedLengthResponse(Response.Status.NOT_FOUND,NanoHTTPD.MIME_PLAINTEXT,"404 Not Found");
                }
            }
        };
        http.start();
        return http.getListeningPort();
    }

    public void stop(){
        if(http!=null) http.stop();
    }
}
