package app.merge.popup;

import android.app.Activity;
import android.net.Uri;

import com.hx.faceai.MApplication;
import com.hx.faceai.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import app.api.ApiRequest;
import app.api.PayApi;
import app.api.UserApi;
import app.util.AppUtils;
import model.Avatar;
import model.UserInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the heads, merges and purchase: head limit, coin price, the "daka"/"pic" prefs, the H5 pay address. */
public class MergeRulesTest extends PopupTest {

    /** n cached heads, so the popups show them without asking the server. */
    void heads(int n) {
        ArrayList<Avatar> items = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            Avatar h = new Avatar();
            h.setId(i);
            h.setAvatar("http://127.0.0.1/h.png");
            items.add(h);
        }
        MApplication.getInstance().setItems(items);
        MApplication.getInstance().setContext(a);
        ReflectionHelpers.setStaticField(MergePopup.class, "loaded", true);
        ReflectionHelpers.setStaticField(PictureMergePopup.class, "headsLoaded", true);
    }

    /** The price is the video's coins times the user's ratio rounded half up (3 x 1.5 = 5); a balance equal to it is enough. */
    @Test
    public void videoPrice() {
        open();
        heads(1);
        a.video.setCoin(3);
        pay(5);
        UserInfo user = (UserInfo) AppUtils.getPrefObject(a, "user");
        user.setPriceRatio("1.5");
        AppUtils.saveObject(a, user, "user");
        show(R.id.asv_play_tv);
        tap(p(R.id.asv_start_tv));
        assertEquals("制作需要花费：5金币,是否制作？", msg());
    }

    /** At 8 heads pickImage refuses and opens no picker. */
    @Test
    public void headLimit() {
        open();
        heads(8);
        a.pickImage(0);
        assertEquals("头像已满8张，请先清理", lastToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** "daka" (video) and "pic" (picture) read as 1 pass the balance gate only, so no coins still stops at 金币不足; 2 does not. */
    @Test
    public void prefExemptions() {
        open();
        heads(1);
        frame(0);
        String[] prefs = {"daka", "pic"};
        int[] buttons = {R.id.asv_play_tv, R.id.asv_pic_tv};
        for (int i = 0; i < 2; i++) {
            show(buttons[i]);
            AppUtils.putPref(a, prefs[i], 1);
            tap(p(R.id.asv_start_tv));
            assertEquals("金币不足，无法制作，请充值", msg());
            AppUtils.putPref(a, prefs[i], 2);
            tap(p(R.id.asv_start_tv));
            assertNotNull(d(R.id.buy_gridview));
        }
    }

    /** A head list that failed to come is asked for again at the next show, in both popups. */
    @Test
    public void failedHeadListIsFetchedAgain() throws Exception {
        open();
        frame(0);
        File f = File.createTempFile("head", ".png");
        call(c -> new UserApi(a).uploadAvatar(f.getPath(), c));
        for (int button : new int[]{R.id.asv_play_tv, R.id.asv_pic_tv}) {
            ApiRequest.BASE = "http://127.0.0.1:1/"; // nothing listening
            show(button);
            assertEquals("无法获取数据", lastToast());
            tap(p(R.id.pop_close));
            ApiRequest.BASE = server.base();
            show(button);
            assertEquals(1, row().getChildCount());
            tap(p(R.id.pop_close));
        }
    }

    /** Pay type 1 opens the signed pay/ali_h5 address, any other pay/wx_h5. */
    @Test
    public void payPageAddress() throws Exception {
        Activity x = Robolectric.buildActivity(Activity.class).get();
        uid = login(x, "t5h5" + System.nanoTime()).getUserId();
        for (int type : new int[]{1, 2}) {
            String path = type == 1 ? "pay/ali_h5" : "pay/wx_h5", url = (String) call(c -> new PayApi(x).pay(30, 2, type, c));
            Uri u = Uri.parse(url);
            assertTrue(url.startsWith(server.base() + path + "?"));
            assertEquals(AppUtils.md5(path + "money=30&type=2&uid=" + uid + u.getQueryParameter("ts")), u.getQueryParameter("sign"));
        }
    }
}
