/*
 * Serializable profile of the logged-in user, holding the coin balance, the VIP flag and the
 * pricing values. getCoins and getBalance return the same field. priceRatio and unitPrice are
 * strings, so callers must parse them before doing arithmetic. WXEntryActivity saves an instance
 * under the key "user".
 */
package model;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private int userId;
    private String account;
    private int coins;
    private boolean vip;
    // Multiplier on a video's coin price.
    private String priceRatio;
    // Coins per second of video for a picture.
    private String unitPrice;
    // Least coins needed to make a picture.
    private int minCoins;
    // Coins one picture costs.
    private int cost;

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public int getCoins() { return coins; }
    /**
     * Same field as getCoins.
     */
    public int getBalance() { return coins; }
    public void setCoins(int coins) { this.coins = coins; }
    public boolean isVip() { return vip; }
    public void setVip(boolean vip) { this.vip = vip; }
    public String getPriceRatio() { return priceRatio; }
    public void setPriceRatio(String priceRatio) { this.priceRatio = priceRatio; }
    public String getUnitPrice() { return unitPrice; }
    public void setUnitPrice(String unitPrice) { this.unitPrice = unitPrice; }
    public int getMinCoins() { return minCoins; }
    public void setMinCoins(int minCoins) { this.minCoins = minCoins; }
    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }
}
