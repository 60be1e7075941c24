package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView print renderer, which Robolectric doesn't have (its
 * createPrintDocumentAdapter returns null). Applied to every test run through
 * robolectric.properties. The adapter lays out one A4 page and writes a plain, valid, empty
 * one-page PDF, so the app's own path through android.print.KyPdfCallbacks runs.
 */
@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName){
        return new PrintDocumentAdapter(){
            // Layout always reports one page and ignores the attributes, where WebView's adapter
            // paginates the loaded content.
            @Override public void onLayout(PrintAttributes oldAttrs,PrintAttributes attrs,CancellationSignal cancel,LayoutResultCallback cb,Bundle extras){
                cb.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(),true);
            }
            @Override public void onWrite(PageRange[] pages,ParcelFileDescriptor fd,CancellationSignal cancel,WriteResultCallback cb){
                try{
                    // The descriptor stays open: the caller closes it.
                    new FileOutputStream(fd.getFileDescriptor()).write(onePagePdf());
                    cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }catch(IOException e){ cb.onWriteFailed(e.getMessage()); }
            }
        };
    }

    private static byte[] onePagePdf(){
        String[] objs={"<< /Type /Catalog /Pages 2 0 R >>","<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << >> >>"};
        StringBuilder b=new StringBuilder("%PDF-1.4\n");
        int[] offsets=new int[objs.length];
        for(int i=0;i<objs.length;i++){ offsets[i]=b.length(); b.append(i+1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n"); }
        int xref=b.length();
        b.append("xref\n0 ").append(objs.length+1).append("\n0000000000 65535 f \n");
        for(int o:offsets) b.append(String.format("%010d 00000 n \n",o));
        b.append("trailer\n<< /Size ").append(objs.length+1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
