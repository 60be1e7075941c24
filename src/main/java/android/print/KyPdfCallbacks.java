/*
 * Lets code outside android.print receive the print adapter's layout and write outcomes. A caller
 * wraps its own Listener in a Layout or Write and passes that object to
 * PrintDocumentAdapter.onLayout or onWrite, which then reports finished, failed or cancelled back
 * through it.
 */
package android.print;

/**
 * The print adapter's result callbacks have hidden constructors, so they are built here, in their
 * own package. Each forwards its results to a plain Listener.
 */
public final class KyPdfCallbacks {
    private KyPdfCallbacks(){}

    public static class Layout extends PrintDocumentAdapter.LayoutResultCallback {
        public interface Listener {
            void finished(PrintDocumentInfo info,boolean changed);
            void failed(CharSequence m);
            void cancelled();
        }
        /**
         * The listener is never checked, so a null listener only fails later, with a
         * NullPointerException on the first callback.
         */
        private final Listener listener;
        public Layout(Listener listener){ this.listener=listener; }
        /**
         * changed is passed on untouched; the framework uses it to say whether this layout differs
         * from the previous one.
         */
        @Override public void onLayoutFinished(PrintDocumentInfo info,boolean changed){ listener.finished(info,changed); }
        @Override public void onLayoutFailed(CharSequence m){ listener.failed(m); }
        @Override public void onLayoutCancelled(){ listener.cancelled(); }
    }

    public static class Write extends PrintDocumentAdapter.WriteResultCallback {
        public interface Listener {
            void finished(PageRange[] pages);
            void failed(CharSequence m);
            void cancelled();
        }
        private final Listener listener;
        public Write(Listener listener){ this.listener=listener; }
        @Override public void onWriteFinished(PageRange[] pages){ listener.finished(pages); }
        @Override public void onWriteFailed(CharSequence m){ listener.failed(m); }
        @Override public void onWriteCancelled(){ listener.cancelled(); }
    }
}
