/*
 * Feedback screen that lists earlier questions from UserApi.getQuestions in a QuestionAdapter and
 * sends new text through UserApi.submitQuestion. A successful submit clears the input and reloads
 * the list, so the new entry shows.
 */
package com.hx.faceai.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;

import com.hx.faceai.R;
import com.hx.faceai.base.BaseActivity;

import adapters.QuestionAdapter;

import java.util.ArrayList;

public class ConcatActivity extends BaseActivity {
    private ListView listView;
    private EditText contentEdit;
    private QuestionAdapter adapter;
    private View emptyView;

    /**
     * Replaces the adapter's data with the response list. A response that is not an ArrayList
     * throws ClassCastException, which is caught, so the list keeps its old rows.
     */
    private void loadFeedbackList(){
        new UserApi(context).getQuestions(new Callback() {
            @Override
            public void onResponse(Object data) {
                try{
                    ArrayList questions = (ArrayList)data;
                    adapter.setData(questions);
                    adapter.notifyDataSetChanged();

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concat);
        initTitleBar(true, "问题反馈", false);


        contentEdit = findViewById(R.id.cc_et);

        listView = findViewById(R.id.cc_listview);
        adapter = new QuestionAdapter(context);
        listView.setAdapter(adapter);

        // setEmptyView only switches visibility, so the empty view is first inserted into the
        // list's parent at child index 2; the parent must already hold at least two children.
        emptyView = View.inflate(context, R.layout.empty, null);
        ((ViewGroup)listView.getParent()).addView(emptyView, 2);
        listView.setEmptyView(emptyView);

        findViewById(R.id.cc_sbt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = contentEdit.getText().toString();
                // length() counts UTF-16 chars: 9 characters are rejected with a toast, and 10 go
                // through.
                if(content.length() < 10){
                    AppUtils.showToast(context, "描述内容不够详细");
                    return;
                }

                new UserApi(context).submitQuestion(content, new Callback() {
                    @Override
                    public void onResponse(Object data) {
                        // Only a Boolean true counts as success; false and any non-Boolean
                        // response both show the failure toast.
                        if(data instanceof Boolean){
                            if((Boolean)data == true){
                                AppUtils.showToast(context, "问题反馈成功!");
                                contentEdit.setText("");

                                loadFeedbackList();
                            }
                            else AppUtils.showToast(context, "反馈失败，请重试!");
                            return;
                        }
                        AppUtils.showToast(context, "反馈失败，请重试!");
                    }
                });
            }
        });

        loadFeedbackList();
    }
}
