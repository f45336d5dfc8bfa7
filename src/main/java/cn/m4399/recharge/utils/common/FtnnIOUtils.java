package cn.m4399.recharge.utils.common;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers that log I/O errors and swallow them instead of throwing.
 */
public class FtnnIOUtils {
    protected static final String TAG = "FtnnIOUtils";

    /**
     * 外部存储是否已挂载且可写
     */
    public static boolean checkExternalStorage() {
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A file of the given name at the root of external storage; it may not exist yet.
     */
    public static File getExternalFile(String name) {
        // This does not check that storage is mounted; call checkExternalStorage first.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * Replaces the file's content with the text in UTF-8; failures are only logged.
     */
    public static void writeFile(File file, String content) {
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is not checked; if it fails, the open below fails and is
                // logged.
                parent.mkdirs();
            }
            // false truncates the old content instead of appending to it.
            out = new FileOutputStream(file, false);
            out.write(content.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            FtnnLog.e(TAG, "Write " + file + " failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The file's content read as UTF-8; null when it is missing or cannot be read.
     */
    public static String readFile(File file) {
        // A directory or a missing path gives null without trying to open it.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            // Decoding once after the whole file is read keeps a multi-byte character whole when
            // it spans a 1024-byte boundary.
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            FtnnLog.e(TAG, "Read " + file + " failed: " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
