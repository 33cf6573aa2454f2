package app.merge.popup;

import android.view.View;

import app.util.AppUtils;

/**
 * A long press asks for confirmation before deleting. Returning true consumes the event so no
 * click follows.
 * Serves MergePopup, or PictureMergePopup when forPictures is set.
 */
class HeadLongClickListener implements View.OnLongClickListener {
    private final boolean forPictures;

    HeadLongClickListener(boolean forPictures) {
        this.forPictures = forPictures;
    }

    @Override
    public boolean onLongClick(View v) {
        if (forPictures) {
            AppUtils.showTwoButtonDialog(PictureMergePopup.context, "温馨提示", "删除头像后，无法找回！", "确定删除", new HeadDeleteConfirm(this, v));
        } else {
            AppUtils.showTwoButtonDialog(MergePopup.context,"温馨提示", "删除头像后，无法找回！", "确定删除", new DeleteConfirmListener(this, v));
        }
        return true;
    }

}
