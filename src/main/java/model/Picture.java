/*
 * A picture task record. setOssUrl fills url and setState backs getStatus; ident, coin and avtId
 * are stored but have no getters.
 */
package model;

public class Picture {
    private int id;
    private String ident;
    private int coin;
    private int avtId;
    private String url;
    private int state;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setIdent(String ident) { this.ident = ident; }
    public void setCoin(int coin) { this.coin = coin; }
    public void setAvtId(int avtId) { this.avtId = avtId; }
    public String getUrl() { return url; }
    public void setOssUrl(String ossUrl) { this.url = ossUrl; }
    public int getStatus() { return state; }
    public void setState(int state) { this.state = state; }
}
