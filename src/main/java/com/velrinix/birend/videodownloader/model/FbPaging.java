/*
 * Paging data: a next link and before/after cursor strings around the current batch.
 */
package com.velrinix.birend.videodownloader.model;

public class FbPaging {
    public String next;
    public Cursors cursors;

    public class Cursors{
        public String before;
        public String after;
    }
}
