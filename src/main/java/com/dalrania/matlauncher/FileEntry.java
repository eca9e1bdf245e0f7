package com.dalrania.matlauncher;

public class FileEntry {
    private String name;

    /**
     * Only the name is kept; md5, size and url are accepted and discarded.
     */
    public FileEntry(String md5, long size, String name, String url) {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
