/*
 * Shows a confirmation dialog with a title, a message and either one OK button or an OK/Cancel
 * pair. The setters only change fields, and onCreate reads those fields through setupViews. They
 * therefore only show up if called before the dialog is first created. Clicks on either OK button
 * go to the listener's onConfirm, and Cancel goes to onCancel.
 */
package app.merge.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hx.faceai.R;

public class MessageDialog extends Dialog {
    /**
     * The constructor always overwrites this, so the true here never takes effect.
     */
    private boolean singleButton = true;
    private DialogListener listener;
    /**
     * Default texts used when setTitle or setOkText is not called; cancelText has no setter.
     */
    private String title = "温馨提示";
    private String message;
    private String okText = "确定";
    private String cancelText = "取消";

    public MessageDialog(Context context, boolean singleButton) {
        super(context);

        this.singleButton = singleButton;
    }

    private void setupViews() {

        RelativeLayout alertFooter = findViewById(R.id.dialog_alert_footer);
        RelativeLayout promptFooter = findViewById(R.id.dialog_prompt_footer);

        TextView titleTv = findViewById(R.id.dialog_title);
        TextView txt = findViewById(R.id.dialog_txt);
        TextView cancelTv = findViewById(R.id.dialog_cancel_tv);
        TextView okAlertTv = findViewById(R.id.dialog_alert_ok_tv);
        TextView okTv = findViewById(R.id.dialog_ok_tv);

        // Both footers are in the layout, and this flag decides which one is visible.
        // Single-button mode shows the alert footer with its own OK view. Otherwise the prompt
        // footer is shown with OK and Cancel.
        if (singleButton) {
            promptFooter.setVisibility(View.GONE);
            alertFooter.setVisibility(View.VISIBLE);
            okAlertTv.setText(okText);
        } else {
            promptFooter.setVisibility(View.VISIBLE);
            alertFooter.setVisibility(View.GONE);
            cancelTv.setText(cancelText);
        }

        titleTv.setText(title);
        txt.setText(message);
        // okTv gets the text in both modes, even when its footer is hidden.
        okTv.setText(okText);

        // Both OK views call onConfirm, so the listener has to be set before the user can click.
        okAlertTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm();
            }
        });
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });

    }


    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a transparent window background, only the background drawn by the inflated layout
        // is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside does not dismiss the dialog, so the buttons have to close it.
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dialog);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        WindowManager.LayoutParams dlp = getWindow().getAttributes();
        // The window is 80% of the screen width; on a 1080 px wide screen that is (int) 864.0 =
        // 864 px.
        dlp.width = (int) (dm.widthPixels * 0.8);
        getWindow().setAttributes(dlp);

        // This runs after setContentView because the findViewById calls need the inflated layout.
        setupViews();

    }
}
