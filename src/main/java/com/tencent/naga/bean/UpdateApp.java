/*
 * Plain bean for one app and the list of its update tags.
 */
package com.tencent.naga.bean;

import java.util.List;

public class UpdateApp {
    private int appid;
    private String appname;
    private List<UpdateTag> updateTag;

    public int getAppid() {
        return appid;
    }

    public String getAppname() {
        return appname;
    }

    /**
     * Returns the stored list itself, or null until setUpdateTag runs.
     */
    public List<UpdateTag> getUpdateTag() {
        return updateTag;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setUpdateTag(List<UpdateTag> updateTag) {
        this.updateTag = updateTag;
    }
}
