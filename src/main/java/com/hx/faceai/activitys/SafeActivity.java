/*
 * Shows the security-center settings list and carries out its actions: clearing the cache,
 * deleting the account and logging out. loadSettingItems fills four rows in a fixed order, and the
 * item-click handler acts on positions 0, 1 and 3, so reordering the rows changes which action a
 * tap triggers. Each action first asks for confirmation in a two-button dialog. Account deletion
 * and logout both end in returnToMain, which drops the stored login data and reopens MainActivity.
 */
package com.hx.faceai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hx.faceai.MApplication;
import com.hx.faceai.R;
import com.hx.faceai.base.BaseActivity;

import adapter.SettingAdapter;

import java.util.ArrayList;

import model.SettingItem;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;
import app.util.CacheUtils;

public class SafeActivity extends BaseActivity {

    private SettingAdapter adapter;
    private ArrayList<SettingItem> items = new ArrayList<>();

    private void loadSettingItems() {
        // If reading the cache size throws, the row shows "暂无" instead.
        String size = "暂无";
        try {
            size = CacheUtils.getTotalCacheSize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        items.add(new SettingItem("清除缓存", size));
        items.add(new SettingItem("注销账户", "请慎重操作"));
        items.add(new SettingItem("当前版本", "v1.1.0"));
        // Rows are appended to items, so the list holds four rows only because this runs once,
        // from onCreate. Position 2, the version row, has no click action.
        items.add(new SettingItem("退出", "重新登录"));

        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    private void logout() {
        try {
            UserApi api = new UserApi(context);
            api.logout(new Callback() {
                @Override
                public void onResult(Object results) {
                    // returnToMain runs on any result from the server, not only on a successful
                    // logout.
                    returnToMain();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void returnToMain() {
        try {
            // The screen finishes first, and then the stored session is cleared. uid and head are
            // blanked, null is saved under the "user" key, and the application's items are cleared
            // before MainActivity is started.
            finish();
            AppUtils.putPref(SafeActivity.this, "uid", "");
            AppUtils.putPref(SafeActivity.this, "head", "");
            AppUtils.saveObject(SafeActivity.this, null, "user");
            MApplication.getInstance().clearItems();
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe);
        initTitleBar(true, "安全中心", false);

        ListView listView = findViewById(R.id.safe_listview);
        adapter = new SettingAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                if (position == 0) {

                    AppUtils.showTwoButtonDialog(context, "温馨提示", "确定要清除当前缓存吗？", "确定", new Callback() {
                        @Override
                        public void onResult(Object results) {
                            // Only a Boolean true from the dialog clears the cache; any other
                            // result leaves it alone. Afterwards the row text is set to "暂无"
                            // without measuring the size again.
                            if (results instanceof Boolean && (boolean)results) {
                                CacheUtils.clearCache(context);
                                items.get(position).setValue("暂无");
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else if (position == 1) {
                    AppUtils.showTwoButtonDialog(context, "警告！", "如果注销账户：\n您将无法再使用该账号登录\n您所有制作的视频都无法访问\n如果已购买会员，将无法恢复权益\n账号保留7天，确定要删除吗？", "确定注销", new Callback() {
                        @Override
                        public void onResult(Object results) {
                            if(results instanceof Boolean && (boolean)results){
                                UserApi api = new UserApi(context);
                                api.deleteAccount(new Callback() {
                                    @Override
                                    public void onResult(Object results) {
                                        // As with logout, the user is sent back to MainActivity
                                        // whatever deleteAccount reports.
                                        returnToMain();
                                    }
                                });
                            }
                        }
                    });
                } else if (position == 3) {
                    AppUtils.showTwoButtonDialog(context, "温馨提示", "确定要退出吗？", "退出", new Callback() {
                        @Override
                        public void onResult(Object results) {
                            if(results instanceof Boolean && (boolean)results)
                                logout();
                        }
                    });
                }
            }
        });

        loadSettingItems();
    }
}
