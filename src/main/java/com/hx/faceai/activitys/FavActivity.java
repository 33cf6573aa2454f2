/*
 * Favorites grid with pull-to-refresh and load-more paging. A refresh clears favorites and loads
 * page 1, while load more bumps page and appends the next page. loadPage undoes the bump when a
 * page brings nothing back. Tapping a cell opens ShowVideoActivity with request code 1, and a
 * result with like=false starts a fresh refresh. emptyText stays in the layout and is shown or
 * hidden only by its text color.
 */
package com.hx.faceai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;

import com.hx.faceai.R;
import com.hx.faceai.base.BaseActivity;

import adapters.FavoriteAdapter;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;

import model.Favorite;

import refresh.FooterView;
import refresh.RefreshHandler;

import header.HeaderView;

public class FavActivity extends BaseActivity {
    private GridView gridView;
    private FavoriteAdapter adapter;
    private PtrFrameLayout refreshLayout;
    private FooterView footerView;

    /**
     * Last page requested; loadPage rolls it back when that page is empty or fails.
     */
    private int page = 1;

    private TextView emptyText;
    /**
     * Rows gathered across pages; passed to the adapter's setData after each change.
     */
    private ArrayList<Favorite> favorites = new ArrayList<>();

    private int selectedPosition;

    /**
     * The first getFavorites argument is always 1, and page picks the page. A Boolean response or
     * an empty list decrements page, so the next load more asks for the same page again. Example:
     * with page 2 loaded, load more sets 3, the reply is empty, and page returns to 2. After a
     * refresh that gets nothing, page falls to 0, and the next load more asks for page 1.
     */
    private void loadPage(){
        new UserApi(context).getFavorites(1, page, new Callback() {
            @Override
            public void onResponse(Object data) {
                Log.i("--fav--", data.toString());
                if(data instanceof Boolean){
                    updateEmptyState();
                    page--;
                    return;
                }

                ArrayList<Favorite> favorites_ = (ArrayList<Favorite>)data;
                if(favorites_.size() == 0){
                    updateEmptyState();
                    page--;
                    return;
                }

                // Appends rather than replaces, so earlier pages stay in the grid.
                for(int i=0; i<favorites_.size(); i++){
                    favorites.add(favorites_.get(i));
                }

                adapter.setData(favorites);
                adapter.notifyDataSetChanged();

                updateEmptyState();
            }
        });
    }

    /**
     * Ends the header or footer animation for both filled and empty replies; the empty text turns
     * dark only when favorites is empty and is transparent otherwise.
     */
    private void updateEmptyState(){
        refreshLayout.refreshComplete();
        refreshLayout.setDurationToCloseFooter(0);
        // A refresh that got nothing back must not leave the cleared favorites in the grid.
        adapter.notifyDataSetChanged();

        emptyText.setTextColor(favorites.size() == 0 ? getResources().getColor(R.color.dark) : getResources().getColor(R.color.transparent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one the item click uses.
        if(requestCode != 1)return;
        // A missing "like" extra defaults to true and changes nothing; only an explicit false
        // posts autoRefresh() on the refresh layout.
        if(!data.getBooleanExtra("like", true)){
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh();
                }
            });
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);
        initTitleBar(true, "我的收藏", false);

        gridView = findViewById(R.id.fav_gridview);

        // Built in code and added with addContentView, 200dp tall and 50dp from the top; params is
        // the same object, so setMargins still applies after setLayoutParams.
        emptyText = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dp2px(context, 200));
        emptyText.setLayoutParams(params);
        emptyText.setText("暂无作品");
        emptyText.setGravity(Gravity.CENTER);
        params.setMargins(0, AppUtils.dp2px(context, 50), 0, 0);
        emptyText.setTextColor(getResources().getColor(R.color.transparent));
        addContentView(emptyText, params);
        gridView.setEmptyView(emptyText);

        // The adapter reports a position as an Integer; that favorite is removed and the grid
        // redrawn, with no reload made here.
        adapter = new FavoriteAdapter(context, new Callback() {
            @Override
            public void onResponse(Object data) {
                int index = (Integer)data;
                favorites.remove(index);
                adapter.setData(favorites);
                adapter.notifyDataSetChanged();
            }
        });

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(context, ShowVideoActivity.class);
                Bundle bundle = new Bundle();
                // Position i indexes favorites, which backs the adapter, and the chosen Favorite's
                // video goes under the "video" key.
                selectedPosition = i;
                bundle.putSerializable("video", favorites.get(i).getVideo());
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        });

        refreshLayout = findViewById(R.id.ptrFrameLayout);

        setupRefreshLayout(refreshLayout);
        HeaderView header = new HeaderView(context);
        header.initWithStringArray(R.array.storehouse);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);

        footerView = new FooterView(context);
        footerView.setPadding(0, 0, 0, 0);
        refreshLayout.setFooterView(footerView);
        refreshLayout.addPtrUIHandler(footerView);

        refreshLayout.setPtrHandler(new RefreshHandler() {
            @Override
            public void onLoadMore(final PtrFrameLayout frame) {
                // Both handlers wait 1000 ms before loading; load more increments page first, so
                // loadPage fetches the next one.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page++;
                        loadPage();
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and resetting to page 1 must happen before loadPage, which
                        // appends into favorites; the grid empties with the list.
                        favorites.clear();
                        adapter.notifyDataSetChanged();
                        page = 1;
                        loadPage();
                    }
                }, 1000);
            }
        });

        // Only when the grid has no children yet; posted so autoRefresh() runs after this onCreate pass.
        if(gridView.getChildCount() == 0){
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh();
                }
            });
        }
    }
}
