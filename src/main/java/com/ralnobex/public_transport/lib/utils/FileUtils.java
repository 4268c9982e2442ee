/*
 * Saves data to app-private files by writing a temporary file and then putting it in place of the
 * target. saveObjsToFile locks on the info object's data and opens "<fileName>~tmp" in
 * MODE_PRIVATE. It wraps that file in an ApiDataOutputStreamWrp carrying the info's version and
 * lets the callback write. Then it deletes the old file and renames the temporary one to the
 * target name. SaveObjsRunnable runs the same save through the Runnable interface.
 * FileObjsStaticInfo supplies the version, the file name and the lock object that each save uses.
 */
package com.ralnobex.public_transport.lib.utils;

import android.content.Context;
import android.util.Log;

import com.ralnobex.public_transport.lib.base.ApiDataIO;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;

public class FileUtils {
    private final static String TAG = FileUtils.class.getSimpleName();

    public static abstract class FileObjsStaticInfo implements ApiDataIO.ApiClassVersionsMapCreator {
        protected int version;
        protected String fileName;
        /**
         * Used as the monitor in saveObjsToFile, so it must be non-null; saves that share it run
         * one at a time.
         */
        protected Object data;

        public FileObjsStaticInfo() {
        }

        public int getVersion() {
            return version;
        }

        public String getFileName() {
            return fileName;
        }

        public Object getData() {
            return data;
        }
    }

    public static class FileObjsStaticInfoDiscardLegacy extends FileObjsStaticInfo {}

    static class PlainFileObjsStaticInfo extends FileObjsStaticInfo {}

    public interface ReadObjsCallback {
    }

    public interface WriteObjsCallback {
        void write(final ApiDataIO.ApiDataOutput out);
    }

    public interface FileObjsCallback extends ReadObjsCallback, WriteObjsCallback {
    }

    public static boolean saveObjsToFile(Context context, FileObjsStaticInfo staticInfo, WriteObjsCallback callback) {
        // Serializing here keeps two saves of the same data from writing the same temporary file
        // at once.
        synchronized (staticInfo.getData()) {
            final String tmpFileName = staticInfo.getFileName() + "~tmp";

            ApiDataIO.ApiDataOutputStreamWrp out = null;

            try {
                // Writing goes to the temporary name first, so a failure while writing leaves any
                // existing target file unchanged.
                final DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tmpFileName, Context.MODE_PRIVATE)));
                out = new ApiDataIO.ApiDataOutputStreamWrp(
                    dataOut,
                    staticInfo.getVersion()
                );

                callback.write(out);
                // The buffered bytes are flushed inside the try, so a flush error is reported as a
                // false result before the quiet close.
                dataOut.flush();
            } catch (Exception e) {
                Log.e(TAG, "Exception while writing " + staticInfo.getFileName(), e);
                // Returning here skips the delete and rename, so the target file is unchanged.
                return false;
            } finally {
                if (out != null)
                    out.closeQuietly();
            }

            File tmpFile = context.getFileStreamPath(tmpFileName);

            File file = context.getFileStreamPath(staticInfo.getFileName());

            if (file.exists())
                file.delete();

            // The result is false if the rename fails; by then the old file has been deleted and
            // the data stays under the temporary name.
            return tmpFile.renameTo(file);
        }
    }

    static final class SaveObjsRunnable implements Runnable {
        Context context;
        FileUtils.WriteObjsCallback callback;
        FileUtils.FileObjsStaticInfo info;

        @Override
        public void run() {
            FileUtils.saveObjsToFile(this.context, this.info, this.callback);
        }
    }
}
