package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hx.faceai.R;

import java.util.ArrayList;

import app.api.Callback;

/**
 * OutpsActivity's grid of works. In edit mode each item shows 删除, which deletes the work on the
 * server, then hands the Integer position to the callback.
 */
public abstract class WorkAdapter<T> extends BaseAdapter {
    Context context;
    private Callback callback;
    private ArrayList<T> data = new ArrayList<>();
    private boolean editMode;

    WorkAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Shows the work's cover (and title) in its item view. */
    abstract void bind(T work, View view);

    /** Deletes the work on the server; listener gets true once it is gone. */
    abstract void delete(T work, Callback listener);

    public void setData(ArrayList<T> data) {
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
        final T work = data.get(position);
        bind(work, view);
        TextView deleteView = view.findViewById(R.id.item_del);
        deleteView.setText("删除");
        deleteView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(work, new Callback() {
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
