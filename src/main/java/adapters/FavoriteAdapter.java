/*
 * Backs a grid of Favorite entries, each drawn from the Video it wraps into an item_video view.
 * Its remove label is always shown, and a successful server delete reports the item's position to
 * the callback; removing the item from the data and refreshing the grid are left to whoever
 * receives it.
 */
package adapters;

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
import model.Favorite;
import model.Video;

/**
 * FavActivity's grid: cover and title of each favorite video. Its remove action un-favorites the
 * video on the server, then hands the Integer position to the callback.
 */
public class FavoriteAdapter extends BaseAdapter {
    private Context context;
    private Callback callback;
    private ArrayList<Favorite> data = new ArrayList<>();

    public FavoriteAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Keeps the caller's list and does not notify.
     */
    public void setData(ArrayList<Favorite> data) {
        this.data = data;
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
        final Video video = data.get(position).getVideo();
        AppUtils.loadVideoThumb(video.getCoverUrl(), (SimpleDraweeView) view.findViewById(R.id.item_cover));
        ((TextView) view.findViewById(R.id.item_title)).setText(video.getTitle());
        TextView remove = view.findViewById(R.id.item_del);
        remove.setText("取消收藏");
        // Always visible here, unlike WorkAdapter, where the same view follows edit mode.
        remove.setVisibility(View.VISIBLE);
        // The listener is replaced on each bind, so a recycled view deletes the video it now
        // shows.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 is the video favorite, as FavActivity lists them.
                new UserApi(context).deleteFavorite(video.getId(), 1, new Callback() {
                    @Override
                    public void onResult(Object results) {
                        // Only a true Boolean reaches the callback; position is the one captured
                        // at bind time, which no longer matches if the list changes before the
                        // reply arrives.
                        if (results instanceof Boolean && (boolean) results) callback.onResult(position);
                    }
                });
            }
        });
        return view;
    }
}
