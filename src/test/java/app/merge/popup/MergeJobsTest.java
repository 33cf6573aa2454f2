/*
 * Drives ShowVideoActivity's two merge popups and UserCenterActivity's purchase dialog against the
 * server, using the PopupTest helpers to open, upload heads, pay and read the latest dialog. Each
 * test taps through the screens and then checks what the server recorded: heads, orders, coins,
 * and the prefs written after a merge. Coins are changed on the server with markPaid before the
 * saved user is refreshed. This lets the client's coin gate and the server's charge be made to
 * disagree.
 */
package app.merge.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.*;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.R;
import com.hx.faceai.activitys.*;
import com.hx.faceai.base.WebActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import adapters.PayItemAdapter;
import app.api.*;
import app.util.AppUtils;
import model.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Heads and merges from ShowVideoActivity's 制作 and 截图 buttons, the purchase from UserCenterActivity. */
public class MergeJobsTest extends PopupTest {

    /** Heads in both popups: the row from the server, + uploads, a tap selects, a long press deletes. */
    @Test
    public void heads() throws Exception {
        open();
        // A registered frame at 0 lets the picture popup open on the second pass.
        frame(0);
        List<Integer> kept = new ArrayList<>();
        for (int button : new int[]{R.id.asv_play_tv, R.id.asv_pic_tv}) {
            show(button);
            // Both popups serve the same user, so the second pass starts with the heads the first
            // pass left.
            assertEquals(kept.size(), row().getChildCount());
            upload();
            upload();
            int n = row().getChildCount(), id = head(n - 1).getId();
            // Each upload comes first in the row, so the last head is the earliest upload; tapping
            // it moves it to the front.
            tap(head(n - 1));
            assertEquals(id, head(0).getId());
            // A selected head's cell has a second child, the mark; the other cells hold only the
            // image.
            assertEquals(2, ((ViewGroup) row().getChildAt(0)).getChildCount()); // the mark
            assertEquals(1, ((ViewGroup) row().getChildAt(1)).getChildCount());
            // A long press asks for confirmation, and ok deletes the head on the server and from
            // the row.
            head(0).performLongClick();
            tap(d(R.id.dialog_ok_tv));
            waitFor(() -> row().getChildCount() == n - 1);
            kept.clear();
            // The server's list is checked: the deleted id is gone, and the count feeds the next
            // pass's row check.
            for (Object h : (List<?>) call(c -> new UserApi(a).getAvatars(c))) kept.add(((Avatar) h).getId());
            assertFalse(kept.contains(id));
            assertEquals(n - 1, kept.size());
            tap(p(R.id.pop_close));
        }
    }

    /** Video merge: no coins -> purchase, paid -> photo prompt, 金币不足, a refused merge, then one polled to 100%. */
    @Test
    public void videoMerge() throws Exception {
        open();
        show(R.id.asv_play_tv);
        tap(p(R.id.asv_start_tv));
        // With no balance yet, starting opens the purchase grid, whose three items load from the
        // server.
        waitFor(() -> ((GridView) d(R.id.buy_gridview)).getCount() == 3);
        tap(d(R.id.buy_alipay));
        server.markPaid(uid, 5, false);
        tap(d(R.id.dialog_ok_tv)); // 已支付 refreshes the user
        waitFor(() -> AppUtils.hasUserBalance(a));
        tap(p(R.id.asv_start_tv));
        // A balance alone is not enough: with no head, the popup first asks for an upload.
        assertTrue(msg().startsWith("请先上传"));
        upload();
        int headId = head(0).getId();
        tap(p(R.id.asv_start_tv));
        // 5 coins are short of the price of 10 named later; ok on this dialog leads to the
        // purchase grid.
        assertEquals("金币不足，无法制作，请充值", msg());
        tap(d(R.id.dialog_ok_tv));
        assertNotNull(d(R.id.buy_gridview));
        pay(5);
        // Spending on the server alone leaves the client's gate open, so the refusal comes back
        // from the server as a toast.
        call(c -> new VideoApi(a).mergeVideo(1, headId, c)); // spent elsewhere: the saved user still has 10
        tap(p(R.id.asv_start_tv));
        tap(d(R.id.dialog_ok_tv));
        waitFor(() -> "金币不足".equals(lastToast()));
        pay(10);
        tap(p(R.id.asv_start_tv));
        assertEquals("制作需要花费：10金币,是否制作？", msg());
        tap(d(R.id.dialog_ok_tv));
        TextView percent = (TextView) p(R.id.asv_merge_txt);
        waitFor(() -> percent.getText().toString().equals("100%"));
        assertEquals("您的作品已完成！", lastToast());
        tap(p(R.id.asv_merge_ok));
        Intent merging = shadowOf(a).getNextStartedActivity();
        assertEquals(MergingActivity.class.getName(), merging.getComponent().getClassName());
        assertEquals(a.video.getVideoPath(), ((MergeTaskInfo) merging.getSerializableExtra("video")).getPath());
        assertEquals(a.video.getTitle(), ((MergeTaskInfo) merging.getSerializableExtra("video")).getName());
        // Coins go 5 + 5 paid, 10 spent by the API merge, 10 paid, 10 spent by the popup merge,
        // leaving 0; the second order carries the chosen head.
        assertEquals(headId, server.orders(uid).get(1).get("avt_id"));
        assertEquals(0, server.coins(uid));
        assertEquals("2", AppUtils.getPrefString(a, "daka"));
    }

    /** Picture merge: the frame at the position saved and shown, 金币不足 below the minimum, then the merge. */
    @Test
    public void pictureMerge() throws Exception {
        open();
        // The saved position and the frame registered below are set together, so the popup finds a
        // frame to save.
        ReflectionHelpers.setField(a, "currentPosition", 1500);
        frame(1500000);
        File blocked = new File(Environment.getExternalStorageDirectory(), "bitmap");
        assertTrue(blocked.createNewFile()); // a file where the folder goes: the frame can't be written
        tap(a.findViewById(R.id.asv_pic_tv));
        assertEquals("请退出当前页面后重试", lastToast());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        blocked.delete();
        show(R.id.asv_pic_tv);
        File frame = new File(Environment.getExternalStorageDirectory(), "bitmap/11500.jpg");
        String jpeg = new String(Files.readAllBytes(frame.toPath()), ISO_8859_1);
        // The saved frame starts with the JPEG start-of-image marker.
        assertTrue(jpeg.startsWith("\u00ff\u00d8"));
        assertNotNull(((SimpleDraweeView) p(R.id.pic_imv)).getController());
        upload();
        pay(3);
        tap(p(R.id.asv_start_tv));
        // Three coins are refused, even though the prompt below names a price of 2.
        assertEquals("金币不足，无法制作，请充值", msg());
        tap(d(R.id.dialog_ok_tv));
        assertNotNull(d(R.id.buy_gridview));
        pay(2);
        tap(p(R.id.asv_start_tv));
        // With 5 coins the price of 2 is offered, and after the merge 5 - 2 leaves the 3 checked
        // below.
        assertEquals("制作需要花费：2个金币,是否制作？", msg());
        tap(d(R.id.dialog_ok_tv));
        waitFor(() -> msg().startsWith("制作已完成"));
        tap(d(R.id.dialog_ok_tv));
        Intent pics = shadowOf(a).getNextStartedActivity();
        assertEquals(OutPicsActivity.class.getName(), pics.getComponent().getClassName());
        URL url = new URL(pics.getStringExtra("url"));
        // The result page's address serves exactly the bytes of the saved frame.
        assertEquals(jpeg, new Scanner(url.openStream(), "ISO-8859-1").useDelimiter("\\A").next());
        assertEquals(3, server.coins(uid));
        tap(p(R.id.pop_close));
        // Closing the popup deletes the saved frame.
        assertFalse(frame.exists());
        assertEquals("2", AppUtils.getPrefString(a, "pic"));
    }

    /** Purchase from UserCenterActivity: prices, selection, Alipay page, WeChat PayReq, 已支付 unpaid then paid. */
    @Test
    public void purchase() throws Exception {
        uid = login(Robolectric.buildActivity(Activity.class).get(), "t5buy" + System.nanoTime()).getUserId();
        Object[] sent = new Object[1];
        // A dynamic proxy for IWXAPI replaces the dialog's static WeChat API; it records the first
        // argument of each call and answers false.
        ReflectionHelpers.setStaticField(VipPurchaseDialog.class, "wxApi", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IWXAPI.class}, (o, m, args) -> {
                    sent[0] = args[0]; // sendReq: the host answers false, no WeChat app here
                    return false;
                }));
        UserCenterActivity u = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        TextView coins = u.findViewById(R.id.uc_coins);
        tap(u.findViewById(R.id.uc_vip));
        GridView grid = (GridView) d(R.id.buy_gridview);
        waitFor(() -> grid.getCount() == 3);
        String tip = ((TextView) d(R.id.buy_tip_tv)).getText().toString();
        // The tip shows the per-second and per-picture coin rates from the price table.
        assertTrue(tip.contains("1秒1个金币") && tip.contains("每张2个金币"));
        PayItemAdapter items = (PayItemAdapter) grid.getAdapter();
        // Item 1 is selected when the grid opens, and clicking item 0 moves the selection box.
        assertSame(grid.getChildAt(1).findViewById(R.id.buy_box), items.getSelectedView());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertSame(grid.getChildAt(0).findViewById(R.id.buy_box), items.getSelectedView());
        tap(d(R.id.buy_alipay));
        Intent web = shadowOf(u).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        Uri page = Uri.parse(web.getStringExtra("url"));
        assertEquals(server.base() + "pay/ali_h5", page.toString().replaceAll("\\?.*", ""));
        // The first item's amount, 6, goes into the page address.
        assertEquals("6", page.getQueryParameter("money"));
        // Clearing the label lets the next check see whether 已支付 refreshed it.
        coins.setText("");
        tap(d(R.id.dialog_ok_tv)); // 已支付, unpaid
        // While unpaid, the server does not report success and the label stays empty.
        assertNotEquals(true, call(c -> new PayApi(u).getPayResult(c)));
        assertEquals("", coins.getText().toString());
        tap(u.findViewById(R.id.uc_vip));
        waitFor(() -> grid.getCount() == 3);
        tap(d(R.id.buy_wx_pay));
        waitFor(() -> sent[0] != null);
        PayReq req = (PayReq) sent[0];
        assertEquals("wxstub0000000001", req.appId);
        // The prepay id ends with a suffix that carries the user id.
        assertTrue(req.prepayId.endsWith("u" + uid + "m30t2"));
        assertEquals("是否已经完成支付？", msg());
        server.markPaid(uid, 330, false);
        tap(d(R.id.dialog_ok_tv));
        // Once paid, 已支付 refreshes the user and the label shows 330.
        waitFor(() -> coins.getText().toString().equals("金币：330"));
    }
}
