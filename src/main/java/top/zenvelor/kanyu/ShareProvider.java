/*
 * Lends files under cache/share to other apps by content URI, naming the file by the URI's last
 * segment. openFile and query resolve the same file, every URI reports the PDF type, and insert,
 * delete and update change nothing.
 */
package top.zenvelor.kanyu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** content://top.zenvelor.kanyu.share/<name>：把 cache/share 下生成的 PDF 只读交给分享目标 app */
public class ShareProvider extends ContentProvider {
    /**
     * Only the last path segment counts, so any earlier segments are ignored and both openFile and
     * query reach the same file.
     */
    private File file(Uri uri){ return new File(new File(getContext().getCacheDir(),"share"),uri.getLastPathSegment()); }

    @Override public boolean onCreate(){ return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri){ return "application/pdf"; }
    // Receiving apps ask for the display name and size.
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){
        File f=file(uri);
        MatrixCursor c=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE});
        // A missing file still gives one row, with size 0 from File.length, rather than an empty
        // cursor. The projection argument is not consulted.
        c.addRow(new Object[]{f.getName(),f.length()});
        return c;
    }
    @Override public Uri insert(Uri uri,ContentValues values){ return null; }
    @Override public int delete(Uri uri,String selection,String[] args){ return 0; }
    @Override public int update(Uri uri,ContentValues values,String selection,String[] args){ return 0; }
}
