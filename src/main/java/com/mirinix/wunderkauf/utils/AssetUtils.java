/*
 * Copies a bundled asset's stream into memory in 4096-byte chunks and decodes all the bytes in one
 * step, so a multi-byte UTF-8 character split across two chunks still decodes correctly.
 */
package com.mirinix.wunderkauf.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AssetUtils {

    /**
     * Reads the whole asset as UTF-8 text. Returns null when the asset is missing or unreadable.
     */
    public static String getAssetsContent(Context context, String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at end of stream, and each pass writes just the count it read,
            // so a short last chunk adds no stale bytes left in the buffer.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toString("UTF-8");
        } catch (IOException e) {
            CimLogger.e("Unable to read asset " + fileName + ": " + e.getMessage());
            return null;
        } finally {
            // open can throw before the stream is assigned, so only an opened stream is closed; a
            // failing close is swallowed so it cannot replace the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
