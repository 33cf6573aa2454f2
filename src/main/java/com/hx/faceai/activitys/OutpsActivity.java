/*
 * Lists the user's finished works in one grid, with a video tab (tag 0, orders) and a picture tab
 * (tag 1), paged through pull-to-refresh and load-more. The tab listener, the refresh handler and
 * loadData's callbacks share page, currentTab, editing and the two lists. A refresh or tab switch
 * clears the lists and restarts at page 1, and load-more advances page. Each reply is appended,
 * pushed into the matching adapter, and that adapter is then set on the grid. The title-bar text
 * toggles delete mode on the current tab's adapter, whose callback reports removed positions back
 * here. Tapping a finished item opens MergingActivity for a video or OutPicsActivity for a
 * picture.
 */
package com.hx.faceai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hx.faceai.R;
import com.hx.faceai.base.BaseActivity;

import adapter.PictureAdapter;
import adapter.VideoAdapter;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;

import model.MergeTaskInfo;
import model.Order;
import model.Picture;
import refresh.FooterView;
import refresh.RefreshHandler;
import header.HeaderView;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;

/**
 * 我的作品页面
 */
public class OutpsActivity extends BaseActivity {

    private GridView gridView;
    private TextView videoTab;
    private TextView pictureTab;
    private TextView emptyView;
    /**
     * Indexed by tab tag: element 0 is the video tab and element 1 the picture tab, matching the
     * order onCreate adds them in. The tab listener relies on this order to recolour the tabs.
     */
    private ArrayList<TextView> tabViews = new ArrayList<>();

    private VideoAdapter videoAdapter;
    private PictureAdapter pictureAdapter;
    private FooterView footerView;
    private PtrFrameLayout ptrFrame;

    /**
     * One-based number of the page last requested for the current tab. loadData sends it, and its
     * callbacks step it back when a reply brings nothing.
     */
    private int page = 1;

    private ArrayList<Order> videoList = new ArrayList<>();
    private ArrayList<Picture> pictureList = new ArrayList<>();

    /**
     * Shared by both tabs, and reset to false on every tab switch, so a newly selected tab never
     * opens in delete mode.
     */
    private boolean editing = false;
    private int currentTab = 0;
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set as an Integer in onCreate, and toString plus parseInt turns it back
            // into 0 or 1. Tapping the tab that is already selected does nothing.
            int index = Integer.parseInt(v.getTag().toString());
            if (currentTab == index) return;
            page = 1;
            // Both lists are cleared, not only the new tab's, so switching back to a tab always
            // reloads it from page 1.
            videoList.clear();
            pictureList.clear();
            editing = false;
            videoAdapter.setEditMode(false);
            pictureAdapter.setEditMode(false);
            setTv.setText("删除");

            tabViews.get(index).setTextColor(getResources().getColor(R.color.red));
            // With two tabs the other index is simply the opposite one: 1 gives 0 and 0 gives 1.
            int otherIndex = index == 1 ? 0 : 1;
            tabViews.get(otherIndex).setTextColor(getResources().getColor(R.color.dark));

            loadData(index);
            // currentTab changes only after the request is sent, but loadData takes the index as a
            // parameter, so the request still targets the new tab.
            currentTab = index;
        }
    };

    /**
     * Requests the current page for the given tab and appends the reply to that tab's list. A
     * Boolean result, like an empty list, steps page back by one, so the next load-more asks for
     * the same page again. For example, load-more moves page from 2 to 3, the server returns an
     * empty list, page returns to 2, and the next pull requests page 3 again.
     */
    private void loadData(int index) {
        UserApi api = new UserApi(context);

        if (index == 0) {
            api.getOrders(1, page, new Callback() {
                @Override
                public void onResult(Object results) {
                    if (results instanceof Boolean) {
                        updateEmptyView();
                        // During a refresh page is 1, so a failed reply leaves it at 0 and the
                        // next load-more asks for page 1 again.
                        page--;
                    } else {
                        ArrayList<Order> arrayList = (ArrayList<Order>) results;
                        if (arrayList.size() == 0) {
                            updateEmptyView();
                            page--;
                            return;
                        }
                        for (int i = 0; i < arrayList.size(); i++)
                            videoList.add(arrayList.get(i));
                        // Setting the adapter here is what moves the grid from one tab's adapter
                        // to the other after a tab switch. Until the reply arrives, the grid keeps
                        // the previous adapter.
                        gridView.setAdapter(videoAdapter);
                        videoAdapter.setData(videoList);
                        videoAdapter.notifyDataSetChanged();
                        // updateEmptyView also ends the refresh or load-more animation, which is
                        // why every branch of this callback calls it.
                        updateEmptyView();
                    }
                }
            });
        } else {
            api.getPictures(page, new Callback() {
                @Override
                public void onResult(Object results) {
                    if (results instanceof Boolean) {
                        updateEmptyView();
                        page--;
                    } else {
                        ArrayList<Picture> arrayList = (ArrayList<Picture>) results;
                        if (arrayList.size() == 0) {
                            updateEmptyView();
                            page--;
                            return;
                        }
                        for (int i = 0; i < arrayList.size(); i++)
                            pictureList.add(arrayList.get(i));
                        gridView.setAdapter(pictureAdapter);
                        pictureAdapter.setData(pictureList);
                        pictureAdapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outps);
        initTitleBar(true, "我的作品", true);
        setTv.setText("删除");
        setTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == 0) {
                    if (!editing) {
                        editing = true;
                        setTv.setText("取消");
                        videoAdapter.setEditMode(true);
                    } else {
                        editing = false;
                        setTv.setText("删除");
                        videoAdapter.setEditMode(false);
                    }
                    videoAdapter.notifyDataSetChanged();
                } else {
                    if (!editing) {
                        editing = true;
                        setTv.setText("取消");
                        pictureAdapter.setEditMode(true);
                    } else {
                        editing = false;
                        setTv.setText("删除");
                        pictureAdapter.setEditMode(false);
                    }
                    pictureAdapter.notifyDataSetChanged();
                }
            }
        });

        gridView = findViewById(R.id.outs_gridview);

        videoTab = findViewById(R.id.outs_video_tv);
        videoTab.setTag(0);
        videoTab.setOnClickListener(tabClickListener);
        tabViews.add(videoTab);
        videoTab.setTextColor(getResources().getColor(R.color.red));

        pictureTab = findViewById(R.id.outs_pic_tv);
        pictureTab.setTag(1);
        pictureTab.setOnClickListener(tabClickListener);
        tabViews.add(pictureTab);

        // The empty view is a plain TextView laid over the content with addContentView, 200 dp
        // tall and 50 dp below the top. It starts transparent, and updateEmptyView shows or hides
        // it only by changing its text colour.
        emptyView = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dp2px(context, 200));
        emptyView.setLayoutParams(params);
        emptyView.setText("暂无作品");
        emptyView.setGravity(Gravity.CENTER);
        params.setMargins(0, AppUtils.dp2px(context, 50), 0, 0);
        emptyView.setTextColor(getResources().getColor(R.color.transparent));
        addContentView(emptyView, params);
        gridView.setEmptyView(emptyView);

        // The adapter passes back the position of an item it removed. That position is treated as
        // an index into videoList, so the list and the adapter keep the same items.
        videoAdapter = new VideoAdapter(context,new Callback() {
            @Override
            public void onResult(Object results) {
                int pos = (int) results;
                videoList.remove(pos);
                videoAdapter.setData(videoList);
                videoAdapter.notifyDataSetChanged();
            }
        });

        pictureAdapter=new PictureAdapter(context,new Callback() {
            @Override
            public void onResult(Object results) {
                int pos = (int) results;
                pictureList.remove(pos);
                pictureAdapter.setData(pictureList);
                pictureAdapter.notifyDataSetChanged();
            }
        });

        gridView.setAdapter(videoAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                if (currentTab == 0) {
                    // Only items with status 2 can be opened, and anything else gets the "still
                    // processing" toast. This check comes before the edit-mode check, so in delete
                    // mode an unfinished item still shows the toast.
                    if (videoList.get(position).getStatus() != 2) {
                        AppUtils.showToast(context, "作品正在处理，暂时无法查看!");
                        return;
                    }
                    if (videoAdapter.isEditMode()) return;
                    // The video is handed over as a serialized MergeTaskInfo under the "video"
                    // key. It is built from the order's template title and cover plus the order's
                    // own url and id.
                    intent = new Intent(context, MergingActivity.class);
                    Bundle bundle = new Bundle();
                    MergeTaskInfo mergeTaskInfo = new MergeTaskInfo();
                    Order item = videoList.get(position);
                    mergeTaskInfo.setTitle(item.getTemplate().getTitle());
                    mergeTaskInfo.setUrl(item.getUrl());
                    mergeTaskInfo.setCover(item.getTemplate().getCover());
                    mergeTaskInfo.setId(item.getId());
                    bundle.putSerializable("video", mergeTaskInfo);
                    intent.putExtras(bundle);
                } else {
                    if (pictureList.get(position).getStatus() != 2) {
                        AppUtils.showToast(context, "作品正在处理，暂时无法查看!");
                        return;
                    }
                    if (pictureAdapter.isEditMode()) return;
                    intent = new Intent(context, OutPicsActivity.class);
                    // OutPicsActivity reads this "url" extra and puts ApiRequest.BASE in front
                    // when it does not begin with "http".
                    intent.putExtra("url", pictureList.get(position).getUrl());
                }
                context.startActivity(intent);
            }
        });

        ptrFrame = findViewById(R.id.ptrFrameLayout);
        setupRefreshLayout(ptrFrame);

        final HeaderView header = new HeaderView(context);
        header.initWithStringArray(R.array.storehouse);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);

        footerView = new FooterView(context);
        footerView.setPadding(0, 0, 0, 0);
        ptrFrame.setFooterView(footerView);
        ptrFrame.addPtrUIHandler(footerView);
        // Both handlers wait 1000 ms on the frame before loading. Load-more moves to the next
        // page, while refresh clears both lists and starts over at page 1.
        ptrFrame.setPtrHandler(new RefreshHandler() {
            @Override
            public void onLoadMore(final PtrFrameLayout frame) {
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page++;
                        loadData(currentTab);
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoList.clear();
                        pictureList.clear();
                        page = 1;
                        loadData(currentTab);
                    }
                }, 1000);
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting defers autoRefresh until after onResume returns. autoRefresh triggers
        // onRefreshBegin, so every return to this screen drops the loaded pages and reloads the
        // current tab from page 1.
        ptrFrame.post(new Runnable() {
            @Override
            public void run() {
                ptrFrame.autoRefresh();
            }
        });
    }

    /**
     * Called at the end of every load reply. It closes the refresh header or the load-more footer,
     * with a zero close duration for the footer, and redraws both adapters. It then colours the
     * "暂无作品" text dark when videoList is empty and transparent otherwise, judging by videoList
     * alone.
     */
    private void updateEmptyView() {
        ptrFrame.refreshComplete();
        ptrFrame.setDurationToCloseFooter(0);
        // A cleared list that got nothing back must not leave its old items in the grid.
        videoAdapter.notifyDataSetChanged();
        pictureAdapter.notifyDataSetChanged();
        if (videoList.size() == 0)
            emptyView.setTextColor(getResources().getColor(R.color.dark));
        else
            emptyView.setTextColor(getResources().getColor(R.color.transparent));
    }
}
