/*
 * Back-press hook; the returned boolean reports whether the press was handled.
 */
package com.velrinix.birend.videodownloader.helper;

public interface OnBackPressedListener {
    boolean onBackPressed();
}
