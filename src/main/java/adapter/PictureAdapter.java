package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.R;

import java.util.ArrayList;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;
import model.Picture;

/**
 * OutpsActivity's picture works. In edit mode each item shows 删除, which deletes the picture on the
 * server (UserApi.deleteHistory, u/psd), then hands the Integer position to the callback.
 */
public class PictureAdapter extends BaseAdapter {
    private Context context;
    private Callback callback;
    private ArrayList<Picture> data = new ArrayList<>();
    private boolean editMode;

    public PictureAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setData(ArrayList<Picture> data) {
        this.data = data;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) view = View.inflate(context, R.layout.item_video, null);
        final Picture picture = data.get(position);
        AppUtils.loadVideoThumb(picture.getUrl(), (SimpleDraweeView) view.findViewById(R.id.item_cover));
        TextView delete = (TextView) view.findViewById(R.id.item_del);
        delete.setText("删除");
        delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserApi(context).deleteHistory(picture.getId(), new Callback() {
                    @Override
                    public void onResult(Object results) {
                        if (results instanceof Boolean && (boolean) results) callback.onResult(position);
                    }
                });
            }
        });
        return view;
    }
}
