/*
 * Holds one video entry: uploader, titles, image and source links, timestamps, length, format
 * variants and a published flag. Public field names match their data keys directly. coverUrl,
 * sourceHd and sourceSd start as null and are filled in separately from the other fields.
 */
package com.velrinix.birend.videodownloader.model;

import java.util.List;

public class FbVideo {

    /**
     * Comma-separated list joined from two literals, ending ",updated_time,source"; length,
     * format, embed_html and icon are not in it, so they stay at defaults unless filled another
     * way.
     */
    private static final String FIELDS_TO_REQUEST = "id,name,description,picture,from,created_time,updated_time" +
            ",source";
    public static String getFieldsToRequest() {
        return FIELDS_TO_REQUEST;
    }

    public From from;
    public String name;
    public String id;
    public String icon;
    public String picture;
    public String source;
    public String description;
    public String embed_html;
    public String created_time;
    public String updated_time;
    public double length;
    public List<Format> format;
    public boolean published;

    /** This will be added after parsing process. */
    public String coverUrl = null;
    public String sourceHd = null;
    public String sourceSd = null;

    public static class Format{
        public String embed_html;
        public String filter;
        public int width;
        public int height;
        public String picture;
    }

    public static class From{
        public String id;
        public String name;
        public String category;
    }
}
