package app.api;

import android.app.Activity;
import android.content.Context;

import app.util.AppUtils;

import java.util.ArrayList;

import model.Category;
import model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoApi2 extends ApiRequest {

    public VideoApi2(Context context) {
        super(context);
        this.context = context;
    }


    /**
     * The categories, or false on any failure (also an error reply), so callers can fall back.
     */
    public void listCategories(final Callback listener) {
        this.resultListener = new Callback() {
            @Override
            public void onResult(Object obj) {
                listener.onResult(false);
            }
        };
        this.path = "vd/cats";
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONArray vJSONArray = (JSONArray) obj;
                    ArrayList<Category> categories = new ArrayList<>();
                    for (int i = 0; i < vJSONArray.length(); i++) {
                        JSONObject json = vJSONArray.getJSONObject(i);
                        Category category = new Category();
                        category.setId(json.getInt("id"));
                        category.setName(json.getString("name"));
                        categories.add(category);
                    }
                    listener.onResult(categories);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * The video with its coin price and whether this user has it as a favorite.
     */
    public void getVideo(int id, final Callback listener) {
        this.resultListener = listener;
        this.path = "vd/info";
        this.params.put("id", id + "");
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONObject json = (JSONObject) obj;
                    Video video = parseVideo(json);
                    video.setFavorite(json.optInt("fav") == 1);
                    listener.onResult(video);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * One page (from 1) of a category's videos; categoryId -1 lists all.
     */
    public void listVideos(int categoryId, int page, final Callback listener) {
        this.resultListener = listener;
        this.path = "vd/list";
        this.params.put("cid", categoryId + "");
        this.params.put("page", page + "");
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONArray vJSONArray = (JSONArray) obj;
                    ArrayList<Video> videos = new ArrayList<>();
                    for (int i = 0; i < vJSONArray.length(); i++) {
                        videos.add(parseVideo(vJSONArray.getJSONObject(i)));
                    }
                    listener.onResult(videos);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    private Video parseVideo(JSONObject json) throws JSONException {
        Video video = new Video();
        video.setId(json.getInt("id"));
        video.setVno(json.getString("vno"));
        video.setCover(json.getString("cover"));
        video.setTitle(json.getString("title"));
        video.setSec(json.getInt("sec"));
        video.setState(json.getInt("state"));
        video.setUrl(json.getString("url"));
        video.setCoin(json.getInt("coin"));
        return video;
    }
}
