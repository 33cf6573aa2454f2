/*
 * Acts on the answer to an avatar-delete prompt: only a true answer sends the view's id to
 * deleteAvatar, and HeadDeleteCallback handles the server's result.
 */
package app.merge.popup;

import android.view.View;

import app.api.Callback;
import app.api.UserApi;

class HeadDeleteConfirm implements Callback {
    final View view;

    HeadDeleteConfirm(HeadLongClickListener headLongClickListener, View view) {
        this.view = view;
    }

    @Override
    public void onResult(Object data) {
        boolean result = (Boolean) data;
        if (result) {
            new UserApi(PictureMergePopup.context).deleteAvatar(view.getId(), new HeadDeleteCallback(this));
        }
    }
}
