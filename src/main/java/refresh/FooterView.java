package refresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * The load-more footer; PtrFrameLayout shows it while a page loads.
 */
public class FooterView extends TextView implements PtrFrameLayout.PtrUIHandler {

    public FooterView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText("加载中...");
    }
}
