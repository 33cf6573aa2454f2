package header;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * The pull header; PtrFrameLayout shows it while refreshing.
 */
public class HeaderView extends TextView implements PtrFrameLayout.PtrUIHandler {

    public HeaderView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /** Shows the strings of the array resource run together (R.array.storehouse: "FACE"). */
    public void initWithStringArray(int arrayId) {
        setText(TextUtils.join("", getResources().getStringArray(arrayId)));
    }
}
