/*
 * Pairs one batch of FbVideo entries with paging data for moving between batches.
 */
package com.velrinix.birend.videodownloader.model;

import java.util.List;

public class FbVideos {
    public List<FbVideo> data;
    public FbPaging paging;
}
