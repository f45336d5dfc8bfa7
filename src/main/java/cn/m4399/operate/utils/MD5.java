package cn.m4399.operate.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @return the 32-char lower case hex md5 of the file's content, null when it cannot be read
     */
    public static String calculateFileMd5(File file) {
        InputStream in = null;
        try {
            // Every Java platform must provide MD5, so the NoSuchAlgorithmException branch is not
            // expected to run.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Hashed in 8 KB chunks so a large package is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }

            byte[] md5 = digest.digest();
            char[] hex = new char[md5.length * 2];
            for (int i = 0; i < md5.length; i++) {
                // Two hex digits per byte, high half first; the mask drops sign bits, so byte -1
                // gives "ff".
                hex[i * 2] = HEX[(md5[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX[md5[i] & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an exception.
        return null;
    }
}
