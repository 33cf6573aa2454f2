/*
 * Runs after the server deletes an avatar: removes the entry at the tapped view's list position
 * and redraws the avatar row.
 */
package app.merge.popup;

import android.app.Activity;

import com.hx.faceai.MApplication;

import app.api.Callback;
import app.util.AppUtils;

class HeadDeleteCallback implements Callback {
    final HeadDeleteConfirm confirm;

    HeadDeleteCallback(HeadDeleteConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onResult(Object data) {
        int index = Integer.parseInt(confirm.view.getTag().toString());

        // Position 0 carries the current mark, so its stored id is cleared; the redraw then stores
        // the new first avatar's id, because the stored id is empty.
        if (index == 0) {
            AppUtils.putPref((Activity) PictureMergePopup.context, "head_id", "");
        }

        MApplication.getInstance().items.remove(index);
        PictureMergePopup.refreshHeadList();
    }
}
