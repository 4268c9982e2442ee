/*
 * Decompresses a gzip byte array and decodes it with the named charset into a String, reading 1024
 * chars at a time into a buffer that grows as needed.
 */
package com.ralnobex.public_transport.lib.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.CharArrayBuffer;

public class WebUtils {

    public static String gunzipToString(byte [] byteArray, String charsetName) throws IOException {
        InputStreamReader reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(byteArray)), charsetName);

        CharArrayBuffer resultSB = new CharArrayBuffer(4096);

        try {
            char[] buffer = new char[1024];

            int charsRead;
            while ((charsRead = reader.read(buffer)) != -1)
                resultSB.append(buffer, 0, charsRead);
        } finally {
            // The reader is closed even when a read throws, and the IOException still reaches the
            // caller.
            reader.close();
        }

        return resultSB.toString();
    }

}
