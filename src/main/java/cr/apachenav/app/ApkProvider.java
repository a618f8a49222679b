/*
 * Serves three kinds of read-only files over content URIs: the app's own installed package,
 * recordings from the recorder's directory, and PNG trip cards. Every entry point resolves the URI
 * through file(). That method checks the path segments against a strict file-name pattern and
 * answers with the package for anything that fails it. getType and query derive the MIME type and
 * display name from that same resolution, and the write operations do nothing.
 */
package cr.apachenav.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

// Sirve el APK propio, un archivo de grabación o la imagen de tarjeta de viaje
// vía content://.
public class ApkProvider extends ContentProvider {

    /**
     * Its path has a single segment, which file() never treats as rec or card, so this URI
     * resolves to the package.
     */
    static final Uri URI = Uri.parse("content://cr.apachenav.app.apk/RideApache.apk");
    static final String REC = "content://cr.apachenav.app.apk/rec/";
    static final String CARD = "content://cr.apachenav.app.apk/card/";

    private File apk() {
        return new File(getContext().getApplicationInfo().sourceDir);
    }

    /**
     * Exactly two segments are required. For example, /rec/moto_1_2.txt maps to that name in the
     * recordings directory, while /rec/notes.txt or /rec/a/moto_1.txt falls through to the
     * package.
     */
    private File file(Uri u) {
        // /rec/<nombre> es una grabación, /card/<nombre> una tarjeta; cualquier otra cosa el APK
        List<String> seg = u.getPathSegments();
        if (seg.size() == 2 && "rec".equals(seg.get(0))
                && seg.get(1).matches("moto_[0-9_]+\\.txt"))
            return new File(DataRecorder.dir(getContext()), seg.get(1));
        if (seg.size() == 2 && "card".equals(seg.get(0))
                && seg.get(1).matches("viaje_[0-9]+\\.png"))
            return new File(TripCard.dir(getContext()), seg.get(1));
        return apk();
    }

    private boolean isRec(Uri u) {
        // Recordings and cards both count here. file() builds a new File on each call, so the
        // reference test is always true and the equals test against the package path decides.
        return file(u) != apk() && !file(u).equals(apk());
    }

    @Override
    public String getType(Uri uri) {
        // Cards are recognised by the .png ending, and recordings get text/plain.
        return isRec(uri) ? (file(uri).getName().endsWith(".png") ? "image/png" : "text/plain")
                : "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode is requested. A missing recording or card
        // makes ParcelFileDescriptor.open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection and selection are ignored. The cursor always has one row with the two
        // openable columns, and File.length gives 0 for a missing file.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File f = file(uri);
        // The package is always shown as RideApache.apk rather than under its install file name.
        c.addRow(new Object[]{isRec(uri) ? f.getName() : "RideApache.apk", f.length()});
        return c;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public boolean onCreate() { return true; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
