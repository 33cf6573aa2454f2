/*
 * Backs a list of Question entries, binding each one's text, answer and formatted creation time
 * into an item_question view.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hx.faceai.R;

import java.util.ArrayList;

import app.util.AppUtils;
import model.Question;

/**
 * ConcatActivity's list: each question with its answer and date.
 */
public class QuestionAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Question> data = new ArrayList<>();

    public QuestionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list without notifying.
     */
    public void setData(ArrayList<Question> data) {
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
        // Inflates only when no view is recycled; all three fields are rewritten on each bind.
        if (view == null) view = View.inflate(context, R.layout.item_question, null);
        Question question = data.get(position);
        ((TextView) view.findViewById(R.id.item_txt)).setText(question.getTxt());
        ((TextView) view.findViewById(R.id.item_answer)).setText(question.getAnswer());
        ((TextView) view.findViewById(R.id.item_date)).setText(AppUtils.formatTimestamp(question.getCtime() + ""));
        return view;
    }
}
