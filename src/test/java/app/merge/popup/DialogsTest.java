/*
 * Exercises the AppUtils toast, message dialogs and loading popup, and the WarnDialog, under
 * Robolectric, reading the latest dialog through ShadowDialog. Every callback appends what it gets
 * to one list. One string comparison at the end then checks both the values and their order.
 */
package app.merge.popup;

import android.app.*;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

import app.api.Callback;
import app.util.AppUtils;

import static com.hx.faceai.R.id.*;
import static com.hx.faceai.ServerTest.lastToast;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    List<Object> got = new ArrayList<>();
    Callback cb = new Callback() {
        public void onResult(Object o) {
            got.add(o);
        }
    };

    /**
     * Concatenates the texts of the given views in order, so one assertion covers all of a
     * dialog's labels.
     */
    static String texts(Dialog d, int... ids) {
        String s = "";
        for (int id : ids) s += ((TextView) d.findViewById(id)).getText();
        return s;
    }

    /**
     * Clicks a view in the most recent dialog and reports whether that dialog is still showing, so
     * a test can assert that a button dismissed it.
     */
    static boolean tap(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        return d.isShowing();
    }

    @Test
    public void toastAlsoFromABackgroundThread() throws Exception {
        AppUtils.showToast(act, "登录成功");
        assertEquals("登录成功", lastToast());
        Thread t = new Thread(() -> AppUtils.showToast(act, "后台"));
        t.start();
        // Polls for up to about 5 s, because the thread runs on its own schedule.
        for (int i = 0; i < 500 && !"后台".equals(lastToast()); i++) Thread.sleep(10);
        assertEquals("后台", lastToast());
        t.join(200);
        assertTrue(t.isAlive()); // in Looper.loop() while the toast lasts
        // Advancing the main looper by 3.5 s lets the toast's time run out; the thread's loop then
        // ends and join succeeds.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void messageDialogsShowTextsAndCallBack() {
        AppUtils.showConfirmDialog(act, "标题", "内容", cb);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("标题内容", texts(d, dialog_title, dialog_txt));
        assertEquals(View.GONE, d.findViewById(dialog_prompt_footer).getVisibility());
        assertFalse(tap(dialog_alert_ok_tv));
        // Empty texts and a null callback: ok must still dismiss the dialog, and nothing is added
        // to got, which ends with three values.
        AppUtils.showConfirmDialog(act, "", "", null);
        assertFalse(tap(dialog_alert_ok_tv));

        AppUtils.showTwoButtonDialog(act, "充值", "金币不足", "去充值", cb);
        d = ShadowDialog.getLatestDialog();
        assertEquals("充值金币不足去充值取消", texts(d, dialog_title, dialog_txt, dialog_ok_tv, dialog_cancel_tv));
        assertEquals(View.GONE, d.findViewById(dialog_alert_footer).getVisibility());
        assertFalse(tap(dialog_ok_tv));
        AppUtils.showTwoButtonDialog(act, "", "", "", cb);
        assertFalse(tap(dialog_cancel_tv));
        // The confirm ok and the two-button ok each report true; the cancel button reports false.
        assertEquals("[true, true, false]", got.toString());
    }

    @Test
    public void warnDialogKeepsLinksAndHandsTapsOn() {
        WarnDialog w = new WarnDialog(act, false);
        SpannableString s = new SpannableString("请阅读协议");
        s.setSpan(new ClickableSpan() {
            public void onClick(View v) {
                got.add("link");
            }
        }, 3, 5, 0);
        w.setTitleText("提示");
        w.setMessageText(s);
        w.setOkText("同意");
        w.setCallback(new DialogListener() {
            public void onConfirm() {
                got.add("ok");
            }

            public void onCancel() {
                got.add("cancel");
            }
        });
        w.show();
        w.onBackPressed(); // not cancelable
        assertTrue(w.isShowing());
        assertEquals("提示请阅读协议同意取消", texts(w, dialog_title, dialog_txt, dialog_ok_tv, dialog_cancel_tv));
        TextView t = w.findViewById(dialog_txt);
        // Runs pending main-thread work so the TextView has a layout before positions are measured
        // in it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // x is the position of character 4, which lies inside the span on characters 3 to 5, and y
        // is one pixel into the first line, so the touch lands on the link.
        float x = t.getTotalPaddingLeft() + t.getLayout().getPrimaryHorizontal(4), y = t.getTotalPaddingTop() + 1;
        for (int a = 0; a < 2; a++) t.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0)); // down, up on the link
        // Both taps go to this dialog, reaching onConfirm and then onCancel after the link.
        tap(dialog_ok_tv);
        tap(dialog_cancel_tv);
        assertEquals("[link, ok, cancel]", got.toString());
    }

    @Test
    public void loadingCoversTheWindowUntilDismissed() {
        AppUtils.showLoading(act, "合成中");
        PopupWindow p = ReflectionHelpers.getStaticField(AppUtils.class, "loadingPopup");
        assertTrue(p.isShowing());
        // -1 is MATCH_PARENT, and a bitwise and of two ints is -1 only when both are -1, so this
        // checks width and height together.
        assertEquals(-1, p.getWidth() & p.getHeight());
        assertEquals("合成中", ((TextView) p.getContentView().findViewById(loading_txt_tv)).getText());
        AppUtils.dismissLoading(act);
        assertFalse(p.isShowing());
        // After dismissal the activity window's alpha is back at 1.
        assertEquals(1f, act.getWindow().getAttributes().alpha, 0);
    }
}
