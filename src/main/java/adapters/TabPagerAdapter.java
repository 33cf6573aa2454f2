/*
 * Feeds a ViewPager one VideoListFragment per tab, passing the tab's category id as a fragment
 * argument, and takes page titles from a parallel category list. The nested fragment builds a
 * two-column grid, fetches the first page of videos for its category and opens a video screen on a
 * tap. setTabs replaces both lists, and refresh makes the pager read them again.
 */
package adapters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.R;
import com.hx.faceai.activitys.ShowVideoActivity;

import java.util.ArrayList;

import app.api.Callback;
import app.api.VideoApi;
import app.util.AppUtils;
import model.Category;
import model.Video;
import page.TabInfo;

/**
 * MainActivity's pager: one page per category, titled with the category's name (TabLayout rebuilds
 * its tabs from these titles on refresh).
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * tabs and categories are parallel: page i takes its id from tabs and its title from
     * categories, and getCount uses tabs, so categories must be at least as long.
     */
    private ArrayList<TabInfo> tabs = new ArrayList<>();
    private ArrayList<Category> categories = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Stores the lists without notifying; call refresh afterwards.
     */
    public void setTabs(ArrayList<TabInfo> tabs, ArrayList<Category> categories) {
        this.tabs = tabs;
        this.categories = categories;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment exists yet for the position, so after
     * refresh an existing page keeps the category it was created with.
     */
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The id travels in the arguments Bundle, which the fragment manager restores when it
        // recreates the fragment.
        args.putInt("categoryId", tabs.get(position).categoryId);
        Fragment fragment = new VideoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getName();
    }

    /**
     * A grid of the first page of one category's videos (argument "categoryId"); a tap opens
     * ShowVideoActivity with the Video under "video".
     */
    public static class VideoListFragment extends Fragment {
        /**
         * Replaced wholesale when the fetch returns; the adapter reads this field on every call,
         * so it sees the new list.
         */
        private ArrayList<Video> videos = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A new grid and a new fetch happen every time the view is created.
            GridView grid = new GridView(getActivity());
            grid.setNumColumns(2);
            final BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return videos.size();
                }

                @Override
                public Object getItem(int position) {
                    return videos.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    if (view == null) view = View.inflate(getActivity(), R.layout.item_video, null);
                    AppUtils.loadVideoThumb(videos.get(position).getCoverUrl(), (SimpleDraweeView) view.findViewById(R.id.item_cover));
                    ((TextView) view.findViewById(R.id.item_title)).setText(videos.get(position).getTitle());
                    return view;
                }
            };
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), ShowVideoActivity.class);
                    intent.putExtra("video", videos.get(position));
                    startActivity(intent);
                }
            });
            // Page 1 only; the callback gets either a video list or Boolean false.
            new VideoApi(getActivity()).listVideos(getArguments().getInt("categoryId"), 1, new Callback() {
                @Override
                public void onResult(Object results) {
                    // false (a failed request) leaves the grid empty.
                    if (results instanceof Boolean) return;
                    videos = (ArrayList<Video>) results;
                    adapter.notifyDataSetChanged();
                }
            });
            return grid;
        }
    }
}
