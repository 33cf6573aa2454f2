/*
 * Holds one avatar record. setAvatar stores the server's image address in url, which getUrl
 * returns; only id and url can be read back.
 */
package model;

public class Avatar {
    private int id;
    private int uid;
    private String url;
    private int sex;
    private int ctime;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setUid(int uid) { this.uid = uid; }
    // The server's "avatar" field: the image address.
    public String getUrl() { return url; }
    public void setAvatar(String url) { this.url = url; }
    public void setSex(int sex) { this.sex = sex; }
    public void setCtime(int ctime) { this.ctime = ctime; }
}
