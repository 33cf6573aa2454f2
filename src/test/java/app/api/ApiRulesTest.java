/*
 * Checks how an ApiRequest sorts server replies between its data and result listeners, then runs
 * UserApi, PayApi and RequestDispatcher against the server that ServerTest provides. Two one-slot
 * arrays hold the last value each listener received. A test reads the outcome right after routing
 * a reply, or once waitFor sees a value.
 */
package app.api;

import android.app.Activity;

import com.hx.faceai.ServerTest;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.merge.popup.RequestDispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApiRulesTest extends ServerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Object[] data = new Object[1];
    private final Object[] result = new Object[1];

    private final Callback toData = new Callback() {
        @Override
        public void onResult(Object obj) {
            data[0] = obj;
        }
    };
    private final Callback toResult = new Callback() {
        @Override
        public void onResult(Object obj) {
            result[0] = obj;
        }
    };

    /**
     * Feeds one reply through a fresh request. Both slots are cleared first, so a listener that is
     * not called leaves null and a value left from the previous reply cannot satisfy an assertion.
     */
    private void route(Object reply) {
        ApiRequest request = new ApiRequest(activity);
        request.dataListener = toData;
        request.resultListener = toResult;
        data[0] = result[0] = null;
        request.onResponse(reply);
    }

    @Test
    public void routesRepliesByTheirShape() throws Exception {
        // An rs of 0 is an error: the result listener gets a map of rs, eid and msg, and msg is
        // also shown as a toast.
        route(new JSONObject("{\"rs\":0,\"eid\":\"coin\",\"msg\":\"金币不足\"}"));
        HashMap error = (HashMap) result[0];
        assertEquals(Arrays.asList(0, "coin", "金币不足"), Arrays.asList(error.get("rs"), error.get("eid"), error.get("msg")));
        assertEquals("金币不足", lastToast());
        // With rs 1 and no data the result is true; a bare Boolean reply reaches the result
        // listener as it is.
        route(new JSONObject("{\"rs\":1}"));
        assertEquals(true, result[0]);
        route(false);
        assertEquals(false, result[0]);
        // With rs 1 and a data field, only the data listener is called.
        route(new JSONObject("{\"rs\":1,\"data\":[1]}"));
        assertEquals("[1]", data[0].toString());
        assertEquals(null, result[0]);
    }

    @Test
    public void aQuestionListThatFailsToParseIsAFailure() throws Exception {
        UserApi api = new UserApi(activity);
        // The first result comes from the real request; the hand-fed reply below then overwrites
        // it.
        api.getQuestions(toResult);
        waitFor(() -> result[0] != null);
        api.onResponse(new JSONObject("{\"rs\":1,\"data\":[{\"id\":1}]}")); // fields missing
        assertEquals(false, result[0]);
    }

    @Test
    public void parsesThePriceTable() {
        login(activity, "pay" + System.nanoTime());
        new PayApi(activity).getPayInfo(2, toResult);
        waitFor(() -> result[0] != null);
        HashMap info = (HashMap) result[0];
        ArrayList money = (ArrayList) info.get("money");
        assertEquals(3, money.size());
        // money and days are parallel lists, so the position of 30 in money picks 330 from days;
        // names and buys use the money value as a string.
        int i = money.indexOf(30);
        assertEquals(330, ((ArrayList) info.get("days")).get(i));
        assertEquals("330币", ((HashMap) info.get("names")).get("30"));
        assertEquals(Arrays.asList("30", "330金币"), ((ArrayList) info.get("buys")).get(1));
        assertEquals(Arrays.asList("1", "2", 0, ""), Arrays.asList(info.get("sec_coin"), info.get("pic_coin"), info.get("coin"), info.get("epday")));
    }

    @Test
    public void dispatchesWeChatToTheAppPaymentAndOthersToTheH5Page() {
        login(activity, "dispatch" + System.nanoTime());
        // Here the dispatcher yields a WeChat PayReq from a server request, hence the wait.
        new RequestDispatcher(activity, 2, 2, 30, toResult).execute();
        waitFor(() -> result[0] != null);
        assertEquals("wxstub0000000001", ((PayReq) result[0]).appId);
        result[0] = null;
        new RequestDispatcher(activity, 2, 1, 30, toResult).execute();
        // There is no wait here: the assertion expects the signed H5 address to be delivered by
        // the time execute returns.
        String url = (String) result[0];
        assertTrue(url, url.startsWith(server.base() + "pay/ali_h5?") && url.contains("money=30") && url.contains("sign="));
    }
}
