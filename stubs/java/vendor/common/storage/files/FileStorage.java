package vendor.common.storage.files;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the vendor's file store (not served here): named files in named directories under
 * the app's own files directory (the app asks for no external store). A null directory is the
 * store's root.
 */
public class FileStorage {

    private final Context context;
    private final File root;

    private FileStorage(Context context, File root) {
        this.context = context;
        this.root = root;
    }

    public static FileStorage getInstance(Context context, boolean external) {
        return new FileStorage(context, context.getFilesDir());
    }

    private File directory(String directory) {
        return directory == null ? root : new File(root, directory);
    }

    public boolean exists(String name, String directory) {
        return new File(directory(directory), name).exists();
    }

    public File getFile(String directory, String name) {
        return new File(directory(directory), name);
    }

    /**
     * The directory is made when missing; the file itself is left for its writer to create.
     */
    public File newFile(String directory, String name) {
        File dir = directory(directory);
        dir.mkdirs();
        return new File(dir, name);
    }

    public boolean createDirectory(String parent, String name) {
        File dir = new File(directory(parent), name);
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean delete(String directory, String name) {
        return removeFile(getFile(directory, name));
    }

    public boolean removeFile(File file) {
        return file.delete();
    }

    /**
     * Copies what the content Uri points at into the named file, replacing it.
     */
    public boolean copyFromUri(Uri uri, String name, String directory) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(newFile(directory, name))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
