/*
 * Exposes files read-only through content URIs whose path is the file's absolute path.
 * getUriForFile builds such a URI, and openFile opens the file named by the URI's path. Every
 * other operation is either unsupported or a no-op.
 */
package miui.autoinstall.config.pm;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves staged APKs read-only to the installer that was granted their URI.
 */
public class AutoInstallFileProvider extends ContentProvider {

    /**
     * The absolute path becomes the URI path, which is exactly what openFile reads back with
     * getPath.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Whatever mode is asked for, the descriptor is opened read-only. A missing file surfaces
        // as FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        // There is no state to set up, so creation always succeeds.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as an APK, whatever its path.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Queries are not supported, so the result is always a null cursor.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // All writes are refused, and so are delete and update below.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
