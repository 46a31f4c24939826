/*
 * Holds the JSON description of the support download: the URL to fetch, the file name to save it
 * under, its size in bytes for progress, the window titles to wait for and a Base64 signature.
 * Gson maps these public fields by name in both directions.
 */
package com.zennofen.gui.support;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennofen.gson.LocalDateTimeCalendarCompatibleTypeAdapter;

import java.time.LocalDateTime;

public class QuickSupportWin32MetaData {
    public String url;
    public String filename;
    public long fileSize;
    public String[] windowTitles;
    public String signature;

    public String toJson() {
        return gson.toJson(this);
    }

    private final static Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeCalendarCompatibleTypeAdapter())
            .create();

    public static QuickSupportWin32MetaData fromJson(String json) {
        return gson.fromJson(json, QuickSupportWin32MetaData.class);
    }
}
