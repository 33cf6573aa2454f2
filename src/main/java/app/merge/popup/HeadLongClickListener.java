package app.merge.popup;

import android.view.View;

import util.AppUtils;

/**
 * A long press asks for confirmation before deleting. Returning true consumes the event so no
 * click follows.
 */
class HeadLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        AppUtils.showTwoButtonDialog(MergePopup.context,"温馨提示", "删除头像后，无法找回！", "确定删除", new DeleteConfirmListener(this, v));
        return true;
    }

}
