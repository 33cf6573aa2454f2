/*
 * Shows the signed-in user's account and coin balance and routes taps on the screen's five rows.
 * onCreate binds the two text views, attaches one shared listener to every row and then calls
 * loadUser. loadUser fetches the user through UserApi and fills both texts in its callback. A tap
 * on the VIP row opens the purchase dialog, and a tap on any other row starts an activity chosen
 * by the view id. onPaymentResult runs loadUser again after a paid order so the balance and VIP
 * mark are redrawn.
 */
package com.hx.faceai.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hx.faceai.R;
import com.hx.faceai.base.BaseActivity;

import app.api.Callback;
import app.api.UserApi;
import app.merge.popup.VipPurchaseDialog;
import model.UserInfo;

/**
 * The logged-in user's account and coins, with the rows that open works, favorites, feedback,
 * settings and the VIP purchase dialog.
 */
public class UserCenterActivity extends BaseActivity {
    private TextView accountText;
    private TextView coinsText;

    /**
     * One listener serves all rows and tells them apart only by the clicked view's id.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.uc_vip) {
                // Returning here keeps the VIP row from also starting an activity below.
                VipPurchaseDialog.showPurchaseDialog(context);
                return;
            }
            // This default is the target for the uc_safe row and for any id not matched by the
            // branches that follow.
            Class<?> target = SafeActivity.class;
            if (v.getId() == R.id.uc_works) target = OutpsActivity.class;
            else if (v.getId() == R.id.uc_fav) target = FavActivity.class;
            else if (v.getId() == R.id.uc_feedback) target = ConcatActivity.class;
            startActivity(new Intent(context, target));
        }
    };

    private void loadUser() {
        new UserApi(context).getUserInfo(new Callback() {
            @Override
            public void onResult(Object obj) {
                // Any result that is not a UserInfo leaves both texts as they were.
                if (obj instanceof UserInfo) {
                    UserInfo user = (UserInfo) obj;
                    // A VIP account named "name" shows as "name (VIP)", and a non-VIP account
                    // shows the bare name.
                    accountText.setText(user.getAccount() + (user.isVip() ? " (VIP)" : ""));
                    coinsText.setText("金币：" + user.getCoins());
                }
            }
        });
    }

    /**
     * Called by the purchase dialog once the server reports the payment; a paid order reloads the
     * user's coins and VIP state.
     */
    public void onPaymentResult(boolean paid) {
        if (paid) {
            loadUser();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        initTitleBar(true, "个人中心", false);
        // Both views are bound before loadUser runs, because its callback writes into them.
        accountText = findViewById(R.id.uc_account);
        coinsText = findViewById(R.id.uc_coins);
        int[] rows = {R.id.uc_works, R.id.uc_fav, R.id.uc_feedback, R.id.uc_safe, R.id.uc_vip};
        for (int row : rows) {
            findViewById(row).setOnClickListener(rowClickListener);
        }
        loadUser();
    }
}
