/*
 * Handles the answer from the delete-confirmation dialog. On true, it asks UserApi to delete the
 * avatar whose id is the long-pressed view's id, and DeleteHeadCallback runs afterwards.
 */
package app.merge.popup;

import android.view.View;

import app.api.Callback;
import app.api.UserApi;

class  DeleteConfirmListener implements Callback {
    /**
     * The pressed avatar view, kept so DeleteHeadCallback can read its tag index.
     */
    final View view;
    DeleteConfirmListener(HeadLongClickListener headLongClickListener, View v) {
        this.view = v;
    }

    @Override
    public void onResponse(Object obj) {
        boolean confirmed = (boolean)obj;
        if(confirmed) {
            UserApi api = new UserApi(MergePopup.context);
            api.deleteAvatar(view.getId(), new DeleteHeadCallback(this));
        }
    }
}
