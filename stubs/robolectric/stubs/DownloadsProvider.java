package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the device's media store, its Downloads collection only (insert, delete,
 * openFile): Robolectric's own throws on a delete with a selection. A test registers it for the
 * authority "media". Each row is a file at files/media/<relative_path>/<_display_name>.
 */
public class DownloadsProvider extends ContentProvider {
    private final Map<Uri,File> rows=new HashMap<>();
    private long nextId=1;

    @Override public boolean onCreate(){ return true; }
    @Override public Uri insert(Uri uri,ContentValues cv){
        File dir=new File(getContext().getFilesDir(),"media/"+cv.getAsString("relative_path"));
        dir.mkdirs();
        Uri row=ContentUris.withAppendedId(uri,nextId++);
        rows.put(row,new File(dir,cv.getAsString("_display_name")));
        return row;
    }
    // Takes the one selection the app makes, "_display_name=?".
    @Override public int delete(Uri uri,String selection,String[] args){
        int n=0;
        for(Iterator<File> it=rows.values().iterator();it.hasNext();){
            File f=it.next();
            if(f.getName().equals(args[0])){ f.delete(); it.remove(); n++; }
        }
        return n;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException {
        File f=rows.get(uri);
        if(f==null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f,ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * This always returns null, where MediaStore returns a cursor.
     */
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){ return null; }
    @Override public String getType(Uri uri){ return null; }
    @Override public int update(Uri uri,ContentValues cv,String selection,String[] args){ return 0; }
}
