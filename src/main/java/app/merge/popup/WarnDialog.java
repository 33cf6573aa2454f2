/*
 * Confirmation dialog with a title, a message whose links can be tapped, and OK and cancel buttons
 * that report to a DialogListener. The setters only take effect when called before the dialog is
 * first shown, because onCreate reads the fields once when it binds the views. The window is
 * transparent and 80% of the screen wide.
 */
package app.merge.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.hx.faceai.R;

public class WarnDialog extends Dialog {

    private SpannableString message;
    /**
     * Defaults used when setTitleText or setOkText is not called before the dialog is created.
     */
    private String title = "温馨提示";
    private String okText = "确定";
    private DialogListener callback;

    public WarnDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
    }

    private void bindViews() {
        TextView dialogTitle = findViewById(R.id.dialog_title);
        TextView dialogText = findViewById(R.id.dialog_txt);
        TextView cancelTv = findViewById(R.id.dialog_cancel_tv);
        TextView okTv = findViewById(R.id.dialog_ok_tv);

        dialogTitle.setText(title);
        dialogText.setText(message);
        // Needed so ClickableSpans inside the SpannableString message respond to taps.
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
        okTv.setText(okText);

        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither button dismisses the dialog itself; the listener decides, and callback
                // has no default, so setCallback must be called before any tap.
                callback.onConfirm();
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    public void setCallback(DialogListener callback) {
        this.callback = callback;
    }

    public void setMessageText(SpannableString text) {
        this.message = text;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setTitleText(String titleText) {
        this.title = titleText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps never close it, while the back key follows the cancelable flag passed to
        // the constructor.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.warn_dialog);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // For example, a 1080px-wide screen gives a 864px dialog.
        lp.width = (int) (dm.widthPixels * 0.8);
        getWindow().setAttributes(lp);
        bindViews();
    }
}
