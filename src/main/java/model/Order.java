/*
 * One order for a work. It holds the ids of its avatar and video, its coin cost and state, the
 * template Video and the finished url. getStatus reads state and getTemplate reads video, so their
 * getter names differ from the setter names.
 */
package model;

public class Order {
    private int id;
    private int uid;
    private String processId;
    private int coin;
    private int avtId;
    private int vdoId;
    private int state;
    // The template video the work was made from.
    private Video video;
    // The finished work's address.
    private String url;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setUid(int uid) { this.uid = uid; }
    public void setProcessId(String processId) { this.processId = processId; }
    public void setCoin(int coin) { this.coin = coin; }
    public void setAvtId(int avtId) { this.avtId = avtId; }
    public void setVdoId(int vdoId) { this.vdoId = vdoId; }
    public int getStatus() { return state; }
    public void setState(int state) { this.state = state; }
    public Video getTemplate() { return video; }
    public void setVideo(Video video) { this.video = video; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
