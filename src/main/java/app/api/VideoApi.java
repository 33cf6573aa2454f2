/*
 * Video and picture calls built on ApiRequest. They poll a merge job, start a video merge, upload
 * a picture for merging, and list categories and videos. Each method sets resultListener, path and
 * params before posting. Its wrapper callback turns the reply's data into model objects, a string
 * or false. parseVideo is the shared mapping used by getVideo and listVideos. Calls that send the
 * uid cast context to Activity to read it.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

import model.Category;
import model.MergeTaskInfo;
import model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoApi extends ApiRequest {

    public VideoApi(Context context) {
        super(context);
        this.context = context;
    }


    public void getVideoResult(String process_id, Callback listener) {
        this.resultListener = listener;
        this.path = "vd/res";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("pid", process_id + "");
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    Log.i("--obj--", obj.toString());
                    JSONObject json = (JSONObject) obj;
                    // info may be absent, in which case optJSONObject returns null. It is read
                    // only when state is 2, and a null there throws into the false branch.
                    JSONObject info = json.optJSONObject("info");

                    MergeTaskInfo mergetask_info = new MergeTaskInfo();
                    // Only state 2 fills the task fields. Any other state gives the caller a
                    // MergeTaskInfo with just the state set.
                    if (json.getInt("state") == 2) {
                        mergetask_info.setUid(info.getInt("uid"));
                        mergetask_info.setProcessId(info.getString("process_id"));
                        mergetask_info.setAvtId(info.getInt("avt_id"));
                        mergetask_info.setVdoId(info.getInt("vdo_id"));
                        mergetask_info.setCtime(info.getInt("ctime"));
                        mergetask_info.setOssUrl(info.getString("oss_url"));
                        mergetask_info.setCover(info.getString("cover"));
                    }
                    mergetask_info.setState(json.getInt("state"));
                    listener.onResult(mergetask_info);
                } catch (Exception e) {
                    listener.onResult(false);
                }
            }
        });
    }


    public void mergeVideo(int video_id, int avatar_id, Callback listener) {
        this.resultListener = listener;
        this.path = "vd/merge";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("vid", video_id + "");
        this.params.put("avatar_id", avatar_id + "");

        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONObject json = (JSONObject) obj;
                    // The reply's pid is passed on as a plain String. It is the value
                    // getVideoResult later sends as process_id.
                    String process_id = json.getString("pid");
                    listener.onResult(process_id); // process_id
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    public void mergePicture(File file, int avatar_id, Callback listener) {
        this.resultListener = listener;
        this.path = "pic/merge";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("avt_id", avatar_id + "");
        sign(this.params, path);
        // Uploads the file with avt_id and uid. On success, listener receives the reply's url
        // string.
        postFile(file, new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONObject json = (JSONObject) obj;
                    String url = json.getString("url");
                    listener.onResult(url);
                } catch (Exception e) {
                    e.printStackTrace();
                    // resultListener is the listener stored above, so a parse failure reaches the
                    // caller as false.
                    resultListener.onResult(false);
                }
            }
        });

    }


    /**
     * The categories, or false on any failure (also an error reply), so callers can fall back.
     */
    public void listCategories(final Callback listener) {
        // This method sends no uid and does no Activity cast, so any Context works here.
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
                    // fav is optional. optInt gives 0 when it is absent, which reads as not a
                    // favorite.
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
                    // Each entry goes through parseVideo. One entry missing a required key makes
                    // the whole page false.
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


    /**
     * Every key here is required. A missing or mistyped key throws JSONException, which each
     * caller catches and reports as false. Unlike the inline video mappings in UserApi, this one
     * also reads url and coin.
     */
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
