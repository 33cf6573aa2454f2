package app.merge.popup;

import android.view.View;

import app.util.AppUtils;

class HeadLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the click handler does not also select this
        // head.
        AppUtils.showTwoButtonDialog(MergePopup2.context, "温馨提示", "删除头像后，无法找回！", "确定删除", new HeadDeleteConfirm(this, v));
        return true;
    }
}
