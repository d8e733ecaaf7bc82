/*
 * Plain mutable holder for one file's name, path, directory path and md5; every field starts null
 * and is filled only through the setters, with no checks or derived values.
 */
package com.tencent.naga.bean;

/**
 * A file of a tag as the listener sees it: its name, where it lies and its md5.
 */
public class NagaFile {
    private String fileName;
    private String filePath;
    private String dirPath;
    private String md5;

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getMd5() {
        return md5;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
