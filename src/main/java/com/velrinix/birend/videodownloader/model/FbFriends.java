/*
 * Pairs one batch of FbFriend entries with paging data for moving between batches.
 */
package com.velrinix.birend.videodownloader.model;

import java.util.List;

public class FbFriends {
    public List<FbFriend> data;
    public FbPaging paging;
}
