/*
 * Application subclass that sets up shared services when the process starts and keeps an app-wide
 * avatar list. onCreate stores the static instance, creates and registers the IWXAPI, and
 * initializes Fresco with a custom disk cache. The low-memory and trim callbacks then clear
 * Fresco's memory caches. An activity must call setContext before getSortedItems or loadData,
 * because both use that stored context.
 */
package com.hx.faceai;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;

import com.facebook.cache.disk.DiskCacheConfig;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import model.Avatar;
import model.Category;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

public class MApplication extends Application {

    /**
     * Shared avatar list: setItems swaps in another list object, while clearItems and
     * getSortedItems change this one in place.
     */
    public  ArrayList<Avatar> items = new ArrayList<>();
    private ArrayList<Category> categories = new ArrayList<>();

    private Context context;//全局上下文信息
    /**
     * Set in onCreate, so getInstance and getAppInstance return null until then.
     */
    public static MApplication instance;
    public static String wxAppId = "YOUR_WX_APP_ID";// 填写自己的注册到微信开放平台的APP_ID
    public static IWXAPI wxApi; // IWXAPI 是第三方app和微信通信的openApi接口

    public synchronized static MApplication getInstance() {
        return instance;
    }

    //---获取App的全局Application---
    public static MApplication getAppInstance() {
        return instance;
    }

    /**
     * Moves the avatar whose id matches the stored "head_id" preference to the front and returns
     * the same items list. Example: with ids [3, 7, 5] and head_id "7", the match at index 1 is
     * removed, giving [3, 5], then inserted at 0, giving [7, 3, 5]. An empty head_id or an empty
     * list returns items unchanged.
     */
    public ArrayList<Avatar> getSortedItems(){
        String avatarId = "";
        try{
            // The stored context is cast to Activity; if the cast or the read throws, a fresh
            // empty list is returned instead of items.
            avatarId = AppUtils.getPrefString((Activity)context, "head_id");
        }catch (Exception e){
            e.printStackTrace();
            return new ArrayList<>();
        }

        if(getInstance().items != null && !avatarId.equals("") && getInstance().items.size() > 0){
            int id = Integer.parseInt(avatarId);
            for(int i=0; i<getInstance().items.size(); i++){
                if(getInstance().items.get(i).getId() == id){
                    Avatar item = getInstance().items.get(i);
                    getInstance().items.remove(i);
                    getInstance().items.add(0, item);
                }
            }
        }

        return items;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void clearItems(){
        if(getInstance().items != null && getInstance().items.size() > 0){
            // Removing from the last index down keeps the remaining indices valid; the list object
            // stays the same, so anything holding it sees it empty.
            for(int i=getInstance().items.size() - 1; i>=0; i--){
                getInstance().items.remove(i);
            }
        }
    }

    public void loadData(){
        new UserApi(context).getUserInfo(new Callback() {
            @Override
            public void onResponse(Object data) {

            }
        });
    }

    public void setItems(ArrayList<Avatar> items) {
        this.items = items;
    }

    public void setContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);

        wxApi.registerApp(wxAppId);// 将该app注册到微信
        DiskCacheConfig cacheConfig = DiskCacheConfig.newBuilder(this)
        .setBaseDirectoryName("rsSystemPicCache")
        .setMaxCacheSize(200 * 1024 * 1024)
        .setMaxCacheSizeOnLowDiskSpace(100 * 1024 * 1024)
        .setMaxCacheSizeOnVeryLowDiskSpace(50 * 1024 * 1024)
        .setMaxCacheSize(80 * 1024 * 1024)
        .build();

        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMainDiskCacheConfig(cacheConfig).setDownsampleEnabled(true).build());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try{ ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches(); }
        catch(Exception e){ e.printStackTrace(); }
    }

    @Override
    public void onTrimMemory(int level){
        super.onTrimMemory(level);
        // TRIM_MEMORY_MODERATE and the higher levels clear Fresco's memory caches; lighter trim
        // levels keep them.
        if(level >= TRIM_MEMORY_MODERATE){
            try{ ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches(); }
            catch(Exception e){ e.printStackTrace(); }
        }
    }

}
