/*
 * Loads a text asset line by line into a String through AssetManager.
 */
package com.renvevan.sharedspaceapp.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class GetJsonDataUtil {

    /**
     * Returns the text of the asset file fileName, read as UTF-8. A read error leaves what was read
     * so far, which is empty if the file could not be opened.
     */
    public String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = bf.readLine()) != null) {
                    // readLine drops line endings, so each line gets a newline back; e.g. lines a
                    // and b give "a", newline, "b", newline, with a trailing newline even if the
                    // file had none.
                    stringBuilder.append(line).append('\n');
                }
            } finally {
                // The finally closes the reader, and with it the asset stream, even when readLine
                // throws.
                bf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
