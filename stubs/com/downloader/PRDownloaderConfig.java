/*
 * Replacement for the PRDownloader library (com.downloader), which no registry here serves:
 * only the members that DownloadActivity calls, written for this project.
 */
package com.downloader;

public class PRDownloaderConfig {
    private final int readTimeout;
    private final int connectTimeout;

    private PRDownloaderConfig(Builder builder) {
        readTimeout = builder.readTimeout;
        connectTimeout = builder.connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        int readTimeout = 20000;
        int connectTimeout = 20000;

        /** Resuming from a database is not kept: every download starts from the first byte. */
        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(this);
        }
    }
}
