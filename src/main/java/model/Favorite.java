/*
 * A favorite record tying a user to a video; only the nested Video can be read back, and the other
 * fields have setters only.
 */
package model;

public class Favorite {
    private int id;
    private int uid;
    private int fid;
    private int type;
    private Video video;

    public void setId(int id) { this.id = id; }
    public void setUid(int uid) { this.uid = uid; }
    public void setFid(int fid) { this.fid = fid; }
    public void setType(int type) { this.type = type; }
    public Video getVideo() { return video; }
    public void setVideo(Video video) { this.video = video; }
}
