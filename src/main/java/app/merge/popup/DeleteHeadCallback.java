/*
 * After the server delete responds, removes the pressed avatar from the shared list by the view's
 * tag index and rebuilds MergePopup's head strip.
 */
package app.merge.popup;

import android.app.Activity;

import com.hx.faceai.MApplication;

import app.api.Callback;
import app.util.AppUtils;

/**
 * 删除头像回调
 */
class DeleteHeadCallback implements Callback {
    final DeleteConfirmListener confirmListener;

    DeleteHeadCallback(DeleteConfirmListener deleteConfirmListener) {
        this.confirmListener = deleteConfirmListener;
    }


    @Override
    public void onResponse(Object obj) {
        int currentIndex = Integer.parseInt(confirmListener.view.getTag().toString());
        // Index 0 is the avatar marked as current, so its stored head_id is cleared.
        // buildHeadViews then stores the id of whichever avatar comes first.
        if(currentIndex == 0){
            AppUtils.putPref((Activity) MergePopup.context, "head_id", "");
        }
        MApplication.getInstance().items.remove(currentIndex);
        MergePopup.buildHeadViews();
    }
}
