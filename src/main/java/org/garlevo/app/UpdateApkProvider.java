/*
 * Exposes one file, the one returned by AppUpdate.apk, through a read-only content provider. Every
 * read path goes through check, which accepts only the exact path "/app-update.apk" with no query
 * string and only while that file exists. openFile then hands out a read-only descriptor, query
 * returns a single name and size row, and all write operations throw.
 */
package org.garlevo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public class UpdateApkProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    private void check(Uri uri) throws FileNotFoundException {
        if (!"/app-update.apk".equals(uri.getPath()) || uri.getQuery() != null || !AppUpdate.apk(getContext()).isFile()) throw new FileNotFoundException("APK 不存在");
    }
    /**
     * Any mode other than "r" is refused after the path check, so callers cannot open the file for
     * writing.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException { check(uri); if (!"r".equals(mode)) throw new FileNotFoundException("只允许读取 APK"); return ParcelFileDescriptor.open(AppUpdate.apk(getContext()),ParcelFileDescriptor.MODE_READ_ONLY); }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * A failed check returns null rather than throwing; a null projection yields both columns, and
     * unknown column names are left null in the single row.
     */
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder) { try { check(uri); } catch(FileNotFoundException e) { return null; } if(projection==null) projection=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}; MatrixCursor cursor=new MatrixCursor(projection); Object[] row=new Object[projection.length]; for(int i=0;i<projection.length;i++){ if(OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i]="bbs1-update.apk"; if(OpenableColumns.SIZE.equals(projection[i])) row[i]=AppUpdate.apk(getContext()).length(); } cursor.addRow(row); return cursor; }
    @Override public Uri insert(Uri uri,ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri,String selection,String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
