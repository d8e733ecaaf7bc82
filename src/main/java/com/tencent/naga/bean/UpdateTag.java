/*
 * Plain bean pairing an int tag id with its update files.
 */
package com.tencent.naga.bean;

import java.util.List;

public class UpdateTag {
    private int tagid;
    private List<UpdateFile> updateFiles;

    public int getTagid() {
        return tagid;
    }

    /**
     * Returns the held list directly, or null until setUpdateFiles runs.
     */
    public List<UpdateFile> getUpdateFiles() {
        return updateFiles;
    }

    public void setTagid(int tagid) {
        this.tagid = tagid;
    }

    public void setUpdateFiles(List<UpdateFile> updateFiles) {
        this.updateFiles = updateFiles;
    }

}
