/*
 * Serializable template video. Several server fields land under other names: setSec fills duration
 * and setUrl fills videoPath. coin can be read through either getCoin or getPrice, and cover
 * through either getCover or getCoverUrl. state and vno have setters only.
 */
package model;

import java.io.Serializable;

public class Video implements Serializable {
    private int id;
    private String vno;
    private String cover;
    private String title;
    // Length in seconds.
    private int duration;
    private int state;
    private String videoPath;
    // Price in coins.
    private int coin;
    private boolean favorite;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setVno(String vno) { this.vno = vno; }
    public String getCover() { return cover; }
    public String getCoverUrl() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getDuration() { return duration; }
    /**
     * Seconds are stored in duration, so getDuration returns this value.
     */
    public void setSec(int sec) { this.duration = sec; }
    public void setState(int state) { this.state = state; }
    public String getVideoPath() { return videoPath; }
    public void setUrl(String url) { this.videoPath = url; }
    public int getCoin() { return coin; }
    /**
     * Same field as getCoin.
     */
    public int getPrice() { return coin; }
    public void setCoin(int coin) { this.coin = coin; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
}
