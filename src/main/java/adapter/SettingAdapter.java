/*
 * Backs a list of SettingItem rows, binding each item's name and value into an item_setting view
 * that is reused when the list passes one back; positions double as item ids.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hx.faceai.R;

import java.util.ArrayList;

import model.SettingItem;

/**
 * SafeActivity's rows: a name and its value.
 */
public class SettingAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SettingItem> data = new ArrayList<>();

    public SettingAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself and does not notify, so the caller must call
     * notifyDataSetChanged for the rows to change.
     */
    public void setData(ArrayList<SettingItem> data) {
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
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates only when no recycled view is given; both text fields are set on every bind, so
        // a reused view never shows stale text.
        if (view == null) view = View.inflate(context, R.layout.item_setting, null);
        ((TextView) view.findViewById(R.id.item_name)).setText(data.get(position).getName());
        ((TextView) view.findViewById(R.id.item_value)).setText(data.get(position).getValue());
        return view;
    }
}
