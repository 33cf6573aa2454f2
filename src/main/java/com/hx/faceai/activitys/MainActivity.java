/*
 * Home screen that builds one tab and one pager page per video category. onCreate wires the pager
 * to the tab layout and the title bar button. loadCategories then fetches the categories, and
 * populateTabs fills both the tabs and the pager. The screen also hands its context to
 * MApplication before loadData, which needs it.
 */
package com.hx.faceai.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.api.Callback;
import app.api.VideoApi;
import app.merge.popup.LoginDialog;
import app.util.AppUtils;

import com.hx.faceai.MApplication;
import com.hx.faceai.R;
import com.hx.faceai.base.TabLayoutCustom;
import com.hx.faceai.base.BaseActivity;

import adapters.TabPagerAdapter;

import java.util.ArrayList;

import model.Category;

import page.TabInfo;

public class MainActivity extends BaseActivity {
    private TabLayoutCustom tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private Activity activity;

    /**
     * For each category it inflates a custom tab view, records the category id in a TabInfo and
     * adds the tab. The TabInfo list and the categories, in the same order, then go to the pager
     * adapter. A null list does nothing; an empty one adds no tabs but still calls setTabs and
     * refresh.
     */
    private void populateTabs(ArrayList<Category> categories){
        if(categories == null)return;
        ArrayList<TabInfo> tabs = new ArrayList<>();
        for(int i=0; i<categories.size(); i++){
            View view = View.inflate(this, R.layout.tab_item, null);
            TabLayout.Tab tab = tabLayout.newTab();
            TabInfo tabInfo = new TabInfo();
            tabInfo.categoryId = categories.get(i).getId();
            tabs.add(tabInfo);

            TextView text = view.findViewById(R.id.tab_text);
            View line = view.findViewById(R.id.tab_line);
            line.setBackground(getResources().getDrawable(R.drawable.tab_item_line_circle));
            text.setTextColor(getResources().getColor(R.color.dark));

            text.setText(categories.get(i).getName());
            // Only the first tab gets select() and a visible underline; the others keep the layout
            // default.
            if(i == 0){
                tab.select();
                line.setVisibility(View.VISIBLE);
            }

            tab.setCustomView(view);
            tabLayout.addTab(tab);
        }

        pagerAdapter.setTabs(tabs, categories);
        pagerAdapter.refresh();
    }

    private void loadCategories(){
        new VideoApi(this).listCategories(new Callback() {
            @Override
            public void onResponse(Object data) {
                ArrayList<Category> categories;
                // Any Boolean response, true or false, is replaced by one fallback category with
                // id -1, so one tab is still shown.
                if(data instanceof Boolean){
                    categories = new ArrayList<>();
                    Category category = new Category();
                    category.setName("热门");
                    category.setId(-1);
                    categories.add(category);
                }
                else categories = (ArrayList<Category>)data;
                populateTabs(categories);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;

        tabLayout = findViewById(R.id.tabs);

        viewPager = findViewById(R.id.view_pager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        initTitleBarWithImageButton(false, getString(R.string.app_name), true);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppUtils.isLoggedIn(activity)){
                    Intent intent = new Intent(context, UserCenterActivity.class);
                    startActivity(intent);
                }
                else{
                    LoginDialog.show(context);
                }
            }
        });

        loadCategories();

        // setContext must come before loadData, which builds its UserApi from the stored context;
        // MApplication.onCreate has already set the instance.
        MApplication.getInstance().setContext(context);
        MApplication.getInstance().loadData();
    }
}
