package com.hx.faceai.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hx.faceai.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Base of every screen: keeps the context and binds the title bar that each layout includes.
 */
public class BaseActivity extends AppCompatActivity {
    public Context context;
    public TextView titleTv;
    public TextView setTv;
    public ImageView setButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    /**
     * back shows the back arrow, title goes in the middle and rightText shows the right text.
     */
    public void initTitleBar(boolean back, String title, boolean rightText) {
        View backView = findViewById(R.id.title_back);
        backView.setVisibility(back ? View.VISIBLE : View.INVISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        titleTv = findViewById(R.id.titleTv);
        titleTv.setText(title);
        setTv = findViewById(R.id.setTv);
        setTv.setVisibility(rightText ? View.VISIBLE : View.GONE);
        setButton = findViewById(R.id.setButton);
        setButton.setVisibility(View.GONE);
    }

    /**
     * As initTitleBar, with the right image button in place of the right text.
     */
    public void initTitleBarWithImageButton(boolean back, String title, boolean button) {
        initTitleBar(back, title, false);
        setButton.setVisibility(button ? View.VISIBLE : View.GONE);
    }

    public void goBack() {
        finish();
    }

    /**
     * Lets the list load its next page when it is scrolled to its end.
     */
    public void setupRefreshLayout(PtrFrameLayout refreshLayout) {
        refreshLayout.setLoadMoreEnable(true);
    }
}
