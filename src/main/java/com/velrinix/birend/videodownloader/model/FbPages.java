/*
 * Pairs one batch of FbPage entries with paging data for moving between batches.
 */
package com.velrinix.birend.videodownloader.model;

import java.util.List;

public class FbPages {
    public List<FbPage> data;
    public FbPaging paging;
}
