/*
 * Plain bean describing one updatable file: ids, allowed app version range, md5, url, expiry,
 * authorship and download status. Each field has a plain getter and setter with no checks, so any
 * value, including null or negative, is stored as given.
 */
package com.tencent.naga.bean;

public class UpdateFile {
    private int appid;
    /**
     * Held as a String, while UpdateTag keeps its tag id as an int, so matching the two needs a
     * conversion.
     */
    private String tagid;
    private String fileid;
    private String filename;
    /**
     * App version bounds are Strings, while CommonParams holds the version code as a long and the
     * name as a String.
     */
    private String app_min_version;
    private String app_max_version;
    private int status;
    private int version;
    /**
     * Stored as given; this class does not compute or verify a digest.
     */
    private String md5;
    private String url;
    private long expire_time;
    private int user_limited;
    private String creator;
    private String modifier;
    private int tagversion;
    private int downloadStatus;

    /**
     * Getters return stored references directly; no defaults replace null.
     */
    public String getApp_max_version() {
        return app_max_version;
    }

    public String getApp_min_version() {
        return app_min_version;
    }

    public int getAppid() {
        return appid;
    }

    public String getCreator() {
        return creator;
    }

    /**
     * Starts at 0, the int default, until setDownloadStatus runs.
     */
    public int getDownloadStatus() {
        return downloadStatus;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public String getFileid() {
        return fileid;
    }

    public String getFilename() {
        return filename;
    }

    public String getMd5() {
        return md5;
    }

    public String getModifier() {
        return modifier;
    }

    public int getStatus() {
        return status;
    }

    public String getTagid() {
        return tagid;
    }

    public int getTagversion() {
        return tagversion;
    }

    public String getUrl() {
        return url;
    }

    public int getUser_limited() {
        return user_limited;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Setters overwrite without validation, and none touches another field.
     */
    public void setApp_max_version(String app_max_version) {
        this.app_max_version = app_max_version;
    }

    public void setApp_min_version(String app_min_version) {
        this.app_min_version = app_min_version;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTagid(String tagid) {
        this.tagid = tagid;
    }

    public void setTagversion(int tagversion) {
        this.tagversion = tagversion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser_limited(int user_limited) {
        this.user_limited = user_limited;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
