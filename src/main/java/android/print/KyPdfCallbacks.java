package android.print;

/**
 * The print adapter's result callbacks have hidden constructors, so they are built here, in their
 * own package. Each forwards its results to a plain handler H.
 */
public final class KyPdfCallbacks {
    private KyPdfCallbacks(){}

    public static class Layout extends PrintDocumentAdapter.LayoutResultCallback {
        public interface H {
            void finished(PrintDocumentInfo info,boolean changed);
            void failed(CharSequence m);
            void cancelled();
        }
        private final H h;
        public Layout(H h){ this.h=h; }
        @Override public void onLayoutFinished(PrintDocumentInfo info,boolean changed){ h.finished(info,changed); }
        @Override public void onLayoutFailed(CharSequence m){ h.failed(m); }
        @Override public void onLayoutCancelled(){ h.cancelled(); }
    }

    public static class Write extends PrintDocumentAdapter.WriteResultCallback {
        public interface H {
            void finished(PageRange[] pages);
            void failed(CharSequence m);
            void cancelled();
        }
        private final H h;
        public Write(H h){ this.h=h; }
        @Override public void onWriteFinished(PageRange[] pages){ h.finished(pages); }
        @Override public void onWriteFailed(CharSequence m){ h.failed(m); }
        @Override public void onWriteCancelled(){ h.cancelled(); }
    }
}
