/*
 * Replacement for the PRDownloader library (com.downloader), which no registry here serves:
 * only the members that DownloadActivity calls, written for this project.
 */
package com.downloader;

/** This replacement has no pause, so it never calls one. */
public interface OnPauseListener {
}
