/*
 * User account calls built on ApiRequest. They cover avatars, pictures, orders, favorites,
 * questions, login, logout, account deletion and the profile. Each method sets resultListener,
 * path and params, then posts. Its wrapper callback receives only the reply's data, maps JSON
 * objects or arrays to model objects and passes them on, with false when a required field is
 * missing. Error replies, failed requests and replies without data skip the wrapper and reach
 * resultListener as onResponse decides. The uid pref is read by casting context to Activity, so an
 * Activity context is needed; the two logins send no uid.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

import model.Avatar;
import model.Favorite;
import model.Order;
import model.Picture;
import model.Question;
import model.UserInfo;
import model.Video;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserApi extends ApiRequest {

    public UserApi(Context context) {
        super(context);
        this.context = context;
    }


    /**
     * The reply is ignored. listener gets true when data comes back, and also true from onResponse
     * when none does. Only the error map or false signals failure.
     */
    public void deleteAvatar(int avatar_id, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/dhd";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("id", avatar_id + "");

        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                listener.onResult(true);
            }
        });
    }


    /**
     * Same contract as deleteAvatar, sending the picture id to u/psd.
     */
    public void deletePicture(int picture_id, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/psd";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("id", picture_id + "");

        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                listener.onResult(true);
            }
        });
    }


    /**
     * Same contract as deleteAvatar, sending the order id to u/osd.
     */
    public void deleteOrder(int order_id, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/osd";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("id", order_id + "");
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                listener.onResult(true);
            }
        });
    }


    /**
     * data must be a JSON array. An object there fails the cast and yields false.
     */
    public void getOrders(int type, int page, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/os";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("type", type + "");
        this.params.put("page", page + "");
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONArray vJSONArray = (JSONArray) obj;
                    int size = vJSONArray.length();
                    ArrayList<Order> orders = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        JSONObject json = vJSONArray.getJSONObject(i);
                        Order order = new Order();
                        order.setId(json.getInt("id"));
                        order.setUid(json.getInt("uid"));
                        order.setProcessId(json.getString("process_id"));
                        order.setCoin(json.getInt("coin"));
                        order.setAvtId(json.getInt("avt_id"));
                        order.setVdoId(json.getInt("vdo_id"));
                        order.setState(json.getInt("state"));
                        // url is optional, since optString gives an empty string when it is
                        // absent. Every other field, the nested video object included, is
                        // required.
                        order.setUrl(json.optString("url"));
                        JSONObject vjson = json.getJSONObject("video");
                        Video video = new Video();
                        video.setId(vjson.getInt("id"));
                        video.setVno(vjson.getString("vno"));
                        video.setCover(vjson.getString("cover"));
                        video.setTitle(vjson.getString("title"));
                        video.setSec(vjson.getInt("sec"));
                        video.setState(vjson.getInt("state"));
                        video.setUrl(vjson.getString("url"));
                        order.setVideo(video);
                        orders.add(order);
                    }
                    listener.onResult(orders);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * Works like getOrders, but neither a favorite nor its video carries a url. A parse failure is
     * reported as false without a stack trace.
     */
    public void getFavorites(int type, int page, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/fav";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("type", type + "");
        this.params.put("page", page + "");
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONArray vJSONArray = (JSONArray) obj;
                    int size = vJSONArray.length();
                    ArrayList<Favorite> favorites = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        JSONObject json = vJSONArray.getJSONObject(i);
                        Favorite favorite = new Favorite();
                        favorite.setId(json.getInt("id"));
                        favorite.setUid(json.getInt("uid"));
                        favorite.setFid(json.getInt("fid"));
                        favorite.setType(json.getInt("type"));
                        JSONObject vjson = json.getJSONObject("video");
                        Video video = new Video();
                        video.setId(vjson.getInt("id"));
                        video.setVno(vjson.getString("vno"));
                        video.setCover(vjson.getString("cover"));
                        video.setTitle(vjson.getString("title"));
                        video.setSec(vjson.getInt("sec"));
                        video.setState(vjson.getInt("state"));
                        favorite.setVideo(video);
                        favorites.add(favorite);
                    }
                    listener.onResult(favorites);
                } catch (Exception e) {
                    listener.onResult(false);
                }
            }
        });
    }

    /**
     * Each avatar entry needs id, uid, avatar, sex and ctime. One bad entry turns the whole list
     * into false.
     */
    public void getAvatars(final Callback listener) {
        this.resultListener = listener;
        this.path = "u/avts";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONArray vJSONArray = (JSONArray) obj;
                    int size = vJSONArray.length();
                    ArrayList<Avatar> avatars = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        JSONObject json = vJSONArray.getJSONObject(i);
                        Avatar avatar = new Avatar();
                        avatar.setId(json.getInt("id"));
                        avatar.setUid(json.getInt("uid"));
                        avatar.setAvatar(json.getString("avatar"));
                        avatar.setSex(json.getInt("sex"));
                        avatar.setCtime(json.getInt("ctime"));
                        avatars.add(avatar);
                    }
                    listener.onResult(avatars);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * Sends id and type, with the same true-either-way result as deleteAvatar.
     */
    public void deleteFavorite(int fav_id, int type, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/dfav";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("id", fav_id + "");
        this.params.put("type", type + "");

        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                listener.onResult(true);
            }
        });
    }


    public void addFavorite(int fav_id, int type, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/adf";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        // fav_id is sent under the key fidx, type under tx.
        this.params.put("fidx", fav_id + "");
        this.params.put("tx", type + "");

        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                listener.onResult(true);
            }
        });
    }


    /**
     * Every question entry needs all seven fields, with answer and txt read as strings. One bad
     * entry turns the result into false.
     */
    public void getQuestions(final Callback listener) {
        this.resultListener = listener;
        this.path = "u/ql";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONArray vJSONArray = (JSONArray) obj;
                    int size = vJSONArray.length();
                    ArrayList<Question> questions = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        JSONObject json = vJSONArray.getJSONObject(i);
                        Question question = new Question();
                        question.setId(json.getInt("id"));
                        question.setState(json.getInt("state"));
                        question.setCtime(json.getInt("ctime"));
                        question.setUid(json.getInt("uid"));
                        question.setType(json.getInt("type"));
                        question.setAnswer(json.getString("answer"));
                        question.setTxt(json.getString("txt"));
                        questions.add(question);
                    }
                    listener.onResult(questions);
                } catch (Exception e) {
                    listener.onResult(false);
                }
            }
        });
    }

    /**
     * Lists one page of pictures from pic/list. Each entry needs all six fields, oss_url included.
     */
    public void getPictures(int page, final Callback listener) {
        this.resultListener = listener;
        this.path = "pic/list";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("page", page + "");
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONArray vJSONArray = (JSONArray) obj;
                    int size = vJSONArray.length();
                    ArrayList<Picture> pictures = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        JSONObject json = vJSONArray.getJSONObject(i);
                        Picture pic = new Picture();
                        pic.setId(json.getInt("id"));
                        pic.setIdent(json.getString("ident"));
                        pic.setCoin(json.getInt("coin"));
                        pic.setAvtId(json.getInt("avt_id"));
                        pic.setOssUrl(json.getString("oss_url"));
                        pic.setState(json.getInt("state"));
                        pictures.add(pic);
                    }
                    listener.onResult(pictures);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * The question text is sent as txt, and the reply is handled as in deleteAvatar.
     */
    public void submitQuestion(String txt, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/q";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("txt", txt);
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                listener.onResult(true);
            }
        });
    }


    /**
     * The parameter path is the local file to upload and shadows the field. That is why this.path
     * is set explicitly to the endpoint, while new File(path) uses the parameter.
     */
    public void uploadAvatar(String path, final Callback listener) {
        this.resultListener = listener;
        this.path = "u/head";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        sign(this.params, this.path);
        postFile(new File(path), new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONObject json = (JSONObject) obj;
                    if (json == null) {
                        listener.onResult(false);
                        return;
                    }
                    Avatar avatar = new Avatar();
                    // Only id, avatar and sex are read from the reply, so uid and ctime stay unset
                    // on this Avatar.
                    avatar.setId(json.getInt("id"));
                    avatar.setAvatar(json.getString("avatar"));
                    avatar.setSex(json.getInt("sex"));

                    listener.onResult(avatar);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("---rs1---", obj.toString());
                    // resultListener is the listener stored at the start of this call, so a parse
                    // failure reaches the caller as false.
                    resultListener.onResult(false);
                }
            }
        });
    }


    /**
     * Fetches the user and saves it as the "user" object pref before handing it on.
     */
    public void getUserInfo(final Callback listener) {
        this.resultListener = listener;
        this.path = "u/info";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                UserInfo info = parseUser(obj);
                if (info != null) {
                    // The profile is saved only when it parses. A failed parse passes false and
                    // writes nothing.
                    AppUtils.saveObject(context, info, "user");
                    listener.onResult(info);
                } else {
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * The code argument is sent as pwd. postUser sends no uid, and the reply's data must be a user
     * object.
     */
    public void loginByAccount(String account, String code, final Callback listener) {
        this.params.put("account", account);
        this.params.put("pwd", code);
        postUser("u/login", listener);
    }


    /**
     * Only the code is sent, to u/wx_login.
     */
    public void loginByWechat(String code, final Callback listener) {
        this.params.put("code", code);
        postUser("u/wx_login", listener);
    }


    public void logout(final Callback listener) {
        postUid("u/logout", listener);
    }


    public void deleteAccount(final Callback listener) {
        postUid("u/del", listener);
    }


    // The reply carries no data; listener gets true from onResponse, or false / the error map.
    private void postUid(String path, final Callback listener) {
        this.resultListener = listener;
        this.path = path;
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(listener);
    }


    /**
     * Unlike getUserInfo, the login calls pass the UserInfo on without saving it.
     */
    private void postUser(String path, final Callback listener) {
        this.resultListener = listener;
        this.path = path;
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                UserInfo info = parseUser(obj);
                // Failure passes Boolean false, so callers must check the type before using the
                // result as a UserInfo.
                listener.onResult(info != null ? info : false);
            }
        });
    }


    // USER json to UserInfo; null when a field is missing.
    private UserInfo parseUser(Object obj) {
        try {
            JSONObject json = (JSONObject) obj;
            UserInfo info = new UserInfo();
            info.setUserId(json.getInt("id"));
            info.setAccount(json.getString("account"));
            info.setCoins(json.getInt("coin"));
            // vip arrives as an int. Only 1 counts as true.
            info.setVip(json.getInt("vip") == 1);
            info.setPriceRatio(json.getString("price_ratio"));
            info.setUnitPrice(json.getString("unit_price"));
            info.setMinCoins(json.getInt("min_coin"));
            // cost is filled from the pic_coin field.
            info.setCost(json.getInt("pic_coin"));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
