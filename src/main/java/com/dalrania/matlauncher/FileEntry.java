package com.dalrania.matlauncher;

public class FileEntry {
    private String name;
    private String url;

    /**
     * The name (the file's path under the data folder) and its download url are kept; md5 and
     * size are accepted and discarded.
     */
    public FileEntry(String md5, long size, String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }
}
