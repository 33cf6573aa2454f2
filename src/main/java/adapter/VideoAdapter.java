/*
 * Plugs Order works into WorkAdapter's grid: each order is drawn through its template, and delete
 * sends the order id to UserApi so WorkAdapter can report the position on success.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.R;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;
import model.Order;

/**
 * The video works (orders): template cover and title; deleting removes the order (u/osd).
 */
public class VideoAdapter extends WorkAdapter<Order> {

    public VideoAdapter(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    void bind(Order order, View view) {
        // Cover and title both come from the order's template, which must be non-null.
        AppUtils.loadVideoThumb(order.getTemplate().getCoverUrl(), (SimpleDraweeView) view.findViewById(R.id.item_cover));
        ((TextView) view.findViewById(R.id.item_title)).setText(order.getTemplate().getTitle());
    }

    @Override
    void delete(Order order, Callback listener) {
        new UserApi(context).deleteOrder(order.getId(), listener);
    }
}
