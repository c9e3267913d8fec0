/*
 * Callback that receives a raw response string, or null when there was no response.
 */
package com.velrinix.birend.videodownloader.helper;

public interface FbDataRequestListener {
    void onGetData(String data);
}
