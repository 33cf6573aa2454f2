/*
 * Draws one price box per amount in the money list, labelled from the names map, and records which
 * box view is highlighted so the dialog can move the highlight on a tap.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hx.faceai.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * VipPurchaseDialog's price grid, from PayApi.getPayInfo: one item per "money" amount, labelled from
 * "names". Item 1 starts selected; the dialog moves the selection with getSelectedView/setSelectedView.
 */
public class PayItemAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Integer> money = new ArrayList<>();
    private HashMap<String, String> names = new HashMap<>();
    private View selectedView;

    public PayItemAdapter(Context context) {
        this.context = context;
    }

    public void setData(HashMap<String, Object> info) {
        // Both entries are cast unchecked; the map must hold an integer list under money and a
        // string map under names.
        money = (ArrayList<Integer>) info.get("money");
        names = (HashMap<String, String>) info.get("names");
    }

    public View getSelectedView() {
        return selectedView;
    }

    public void setSelectedView(View view) {
        selectedView = view;
    }

    @Override
    public int getCount() {
        return money.size();
    }

    @Override
    public Object getItem(int position) {
        return money.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = View.inflate(context, R.layout.item_pay, null);
        ((TextView) view.findViewById(R.id.item_name)).setText(names.get(money.get(position) + ""));
        ((TextView) view.findViewById(R.id.item_money)).setText("¥" + money.get(position));
        View box = view.findViewById(R.id.buy_box);
        // Position 1 is highlighted whenever it is bound, and binding it again points selectedView
        // back at its box; with fewer than two items nothing is highlighted and selectedView stays
        // null.
        if (position == 1) {
            box.setBackground(context.getResources().getDrawable(R.drawable.buy_item_select_bg));
            selectedView = box;
        } else {
            // Resetting every other position to the plain background clears a highlight left on a
            // recycled view.
            box.setBackground(context.getResources().getDrawable(R.drawable.buy_item_bg));
        }
        return view;
    }
}
