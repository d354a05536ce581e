/*
 * Calls the app's service wrappers directly against the stub server held by the test base, then
 * checks both the parsed reply and what the server recorded. Each call either blocks on the first
 * item of its observable or runs synchronously through execute, so every assertion runs after the
 * reply has arrived. Several tests change the server's user objects before a call, and that is how
 * they steer the server into a branch such as a missing card number or a low balance.
 */
package cn.privitra.batterylease.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.privitra.batterylease.AppTestBase;
import cn.privitra.batterylease.bean.ClientCrash;
import cn.privitra.batterylease.bean.Result;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.Test;

import stubserver.LeaseServer;

public class ServiceCallsTest extends AppTestBase {

    /**
     * Bytes sent as the uploaded file body. The upload tests compare the stored bytes against this
     * same array, so the content only has to survive the round trip unchanged.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, 13};

    private static RequestBody body(String type, byte[] bytes) {
        return RequestBody.create(MediaType.parse(type), bytes);
    }

    /**
     * Wraps one form-data part under the given part name with a fixed file name. The server checks
     * the part name, so a test reaches the refusal path by passing a different name.
     */
    private static List<MultipartBody.Part> file(String name) {
        return Collections.singletonList(MultipartBody.Part.createFormData(name, "id.png", body("image/png", PNG)));
    }

    @Test
    public void crashAddStoresTheRecordAndRefusesNonJson() {
        Result<ClientCrash> r = CrashService.add(body("application/json", "{\"content\":\"NPE\"}".getBytes())).toBlocking().first();
        assertEquals("NPE", server.crashes.get(0).content);
        // The returned record must carry the id the server assigned to the stored crash, which
        // proves the client parsed the id out of the reply.
        assertEquals(server.crashes.get(0).id, r.data.getId());
        assertEquals("日志内容格式错误", CrashService.add(body("application/json", "oops".getBytes())).toBlocking().first().msg);
    }

    @Test
    public void sitesNeedATokenAndFilterByName() throws Exception {
        assertEquals(3, SiteService.sites("t0k").execute().body().data.size());
        // An empty token gets the error message instead of data.
        assertEquals("请先登录", SiteService.sites("").execute().body().msg);
        assertEquals(3, SiteService.sites().toBlocking().first().data.size());
        // Two site names contain the filter text, so count is 2 and the second item is the one
        // checked by name.
        assertEquals("武林广场站", SiteService.sites1("广场").execute().body().data.get(1).getName());
        assertEquals(2, SiteService.sites1("广场").execute().body().count);
    }

    @Test
    public void deviceInfoNamesItsSiteAndRefusesAnUnknownCode() {
        assertEquals("武林广场站", DeviceService.minfo("DC1005").toBlocking().first().data.getSiteName());
        assertEquals("设备不存在", DeviceService.minfo("XX9").toBlocking().first().msg);
    }

    @Test
    public void mortgageSetsTheDepositAndUploadStoresTheFile() {
        LeaseServer.User u = user(1);
        // Without a card number the deposit leaves status at 2. Once cardno is set, the same call
        // gives 3 and the user holds the 299.
        assertEquals(2, UserService.mortgage(u.id, 299).toBlocking().first().data.getStatus());
        u.cardno = "330100199001011234";
        assertEquals(3, UserService.mortgage(u.id, 299).toBlocking().first().data.getStatus());
        assertEquals(299, u.deposit, 0);
        // A zero amount is refused with a message.
        assertEquals("押金金额错误", UserService.mortgage(u.id, 0).toBlocking().first().msg);
        int id = UserService.uploadFileWithPartMap(Collections.emptyMap(), file("files")).toBlocking().first().data;
        assertArrayEquals(PNG, server.files.get(id));
    }

    @Test
    public void uploadToAGivenUrlStoresTheBytes() throws Exception {
        Map<String, RequestBody> map = Collections.singletonMap("user", body("text/plain", "1".getBytes()));
        // Unlike UserService, this call takes its path as an argument. The raw body string is
        // compared, so the whole JSON envelope is checked.
        String answer = FileUploadService.uploadFileWithPartMap("file/upload", map, file("file").get(0)).toBlocking().first().string();
        assertEquals("{\"code\":200,\"msg\":\"成功\",\"data\":1}", answer);
        // The first stored file gets id 1, which matches the data field in the answer above.
        assertArrayEquals(PNG, server.files.get(1));
        // This uses the same map but names the part "x" instead of "file", so the server finds no
        // file to store.
        answer = FileUploadService.uploadFileWithPartMap("file/upload", map, file("x").get(0)).toBlocking().first().string();
        assertTrue(answer.contains("请选择要上传的文件"));
    }

    @Test
    public void yuePayTakesTheRentAndLateFeeFromTheBalance() {
        LeaseServer.User u = user(3);
        // The rent for DC1001 is 2.0, and with the 5.0 fee the total is 7. A balance of 6 is
        // refused and left untouched. With 10 the payment leaves 3 and clears the surcharge.
        u.balance = 6;
        u.surcharge = 5.0;
        String sn = OrderService.createOrder("" + u.id, "DC1001").toBlocking().first().data.getSn();
        assertEquals("余额不足", OrderService.yuePay(sn).toBlocking().first().msg);
        assertEquals(6, u.balance, 0);
        u.balance = 10;
        assertEquals(2, (int) OrderService.yuePay(sn).toBlocking().first().data.getStatus());
        assertEquals(3, u.balance, 0);
        assertNull(u.surcharge);
    }
}
