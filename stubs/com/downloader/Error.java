/*
 * Replacement for the PRDownloader library (com.downloader), which no registry here serves:
 * only the members that DownloadActivity calls, written for this project.
 */
package com.downloader;

/**
 * Carries no detail, unlike PRDownloader's Error with its server and connection flags.
 */
public class Error {
}
