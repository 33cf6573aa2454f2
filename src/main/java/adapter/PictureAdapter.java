/*
 * Plugs Picture works into WorkAdapter's grid: bind loads the picture's own URL into the cover
 * view, and delete passes the picture id to UserApi, whose result WorkAdapter turns into a
 * position callback.
 */
package adapter;

import android.content.Context;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.R;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;
import model.Picture;

/**
 * The picture works; deleting removes the picture (UserApi.deletePicture, u/psd).
 */
public class PictureAdapter extends WorkAdapter<Picture> {

    public PictureAdapter(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    void bind(Picture picture, View view) {
        AppUtils.loadVideoThumb(picture.getUrl(), (SimpleDraweeView) view.findViewById(R.id.item_cover));
    }

    @Override
    void delete(Picture picture, Callback listener) {
        new UserApi(context).deletePicture(picture.getId(), listener);
    }
}
