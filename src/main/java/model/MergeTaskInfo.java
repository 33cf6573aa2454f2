/*
 * Serializable record of one merge task. setTitle fills name, and setState backs getStatus. The
 * path field has two setters, setUrl and setOssUrl.
 */
package model;

import java.io.Serializable;

public class MergeTaskInfo implements Serializable {
    private int id;
    private int uid;
    private String processId;
    private int avtId;
    private int vdoId;
    private int ctime;
    // The finished video's address, set from oss_url or from an order's url.
    private String path;
    private String cover;
    private String name;
    private int state;

    public void setId(int id) { this.id = id; }
    public void setUid(int uid) { this.uid = uid; }
    public void setProcessId(String processId) { this.processId = processId; }
    public void setAvtId(int avtId) { this.avtId = avtId; }
    public void setVdoId(int vdoId) { this.vdoId = vdoId; }
    public void setCtime(int ctime) { this.ctime = ctime; }
    public String getPath() { return path; }
    /**
     * This setter and setOssUrl both write path, so when both are called, the later call decides
     * the value.
     */
    public void setUrl(String url) { this.path = url; }
    public void setOssUrl(String ossUrl) { this.path = ossUrl; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public String getName() { return name; }
    public void setTitle(String title) { this.name = title; }
    public int getStatus() { return state; }
    public void setState(int state) { this.state = state; }
}
