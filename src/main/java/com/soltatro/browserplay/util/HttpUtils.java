/*
 * Blocking helper that reads the whole body at an address into a String.
 */
package com.soltatro.browserplay.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public final class HttpUtils {

    /**
     * Returns the body read from the given address, or null when it can't be read.
     */
    public static String readUrl(String address) {
        try {
            // Always decoded as UTF-8, whatever charset the server declares.
            Reader reader = new InputStreamReader(new URL(address).openStream(), "UTF-8");
            try {
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                // Appends only the count chars read each time, until read returns -1 at the end of
                // the stream.
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
                return body.toString();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
