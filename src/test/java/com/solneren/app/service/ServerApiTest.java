package com.solneren.app.service;

import com.solneren.app.TestSupport;
import com.solneren.app.bean.AdvanceInfo;
import com.solneren.app.bean.BikeInfo;
import com.solneren.app.bean.ChargeInfo;
import com.solneren.app.bean.DetailsInfo;
import com.solneren.app.bean.OrderInfo;
import com.solneren.app.bean.OrderInfo1;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.bean.ProtocolInfo;
import com.solneren.app.bean.RechargeInfo;
import com.solneren.app.bean.RidingInfo;
import com.solneren.app.bean.SmsInfo;
import com.solneren.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.imageio.ImageIO;

import static com.solneren.app.TestSupport.api;
import static com.solneren.app.TestSupport.login;
import static com.solneren.app.TestSupport.payNotice;
import static com.solneren.app.TestSupport.rider;
import static com.solneren.app.TestSupport.tradeNo;
import static com.solneren.app.TestSupport.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's Retrofit services and beans against the stand-in server, one test per service group,
 * with the refusals the screens branch on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private StubServer server;

    @Before
    public void startServer() {
        server = TestSupport.server();
    }

    @Test
    public void loginBySmsRefusesBadCodes() throws Exception {
        String phone = "13800000001";
        SendSmsApiService sms = api(SendSmsApiService.class);
        assertNotNull(ImageIO.read(sms.getImageCode(phone, "1", "").execute().body().byteStream()));
        SmsInfo bad = sms.getSmsInfo(phone, "0", "x" + server.imageCode()).execute().body();
        assertFalse(bad.success);
        sms.getImageCode(phone, "1", "").execute().body().close();
        assertTrue(sms.getSmsInfo(phone, "0", server.imageCode()).execute().body().success);
        String code = server.lastSmsCode(phone);
        LoginApiService login = api(LoginApiService.class);
        assertFalse(login.getLoginInfo("1", phone, code.equals("000000") ? "111111" : "000000").execute().body().success);
        PersonInfo ok = login.getLoginInfo("1", phone, code).execute().body();
        assertTrue(ok.success);
        assertNotNull(ok.token);
        assertEquals(phone, ok.data.phone);
    }

    @Test
    public void personProfileAuthAndExpiredToken() throws Exception {
        String token = login("13800000002");
        assertTrue(api(UpdateInfoApiService.class).updageInfo(token, "骑手", "").execute().body().success);
        assertFalse(api(AuthApiService.class).getAuthInfo(token, "张三", "110105194912310021").execute().body().success);
        verify(token, "11010519491231002X");
        PersonInfo me = api(QueryPersonApiService.class).getUserInfo(token).execute().body();
        assertEquals("骑手", me.data.nick_name);
        assertEquals(1, me.data.authentication_status);
        assertEquals(0, me.data.deposit_status);
        ChargeInfo charge = api(QueryPersonApiService.class).getChargeInfo(token).execute().body();
        assertEquals(99, charge.data.getCashPledge());
        assertTrue(api(UnLoginApiService.class).getPersonInfo(token).execute().body().success);
        PersonInfo expired = api(QueryPersonApiService.class).getUserInfo(token).execute().body();
        assertFalse(expired.success);
        assertEquals(10, expired.error);
    }

    @Test
    public void nearBikesByDistanceAndFence() throws Exception {
        BikeInfo near = api(NearBikeApiService.class).getNearBike(114.057, 22.543).execute().body();
        assertTrue(near.success);
        assertEquals(9, near.data.size()); // the tenth bike is 3.5 km away
        assertEquals("7550000001", near.data.get(0).bikeNo);
        BikeInfo fence = api(GetFencePointApiService.class).getPoint("440304").execute().body();
        assertTrue(fence.success);
        assertEquals(114.045, fence.data.get(0).longtitude, 1e-9);
        assertFalse(api(GetFencePointApiService.class).getPoint("110100").execute().body().success);
    }

    @Test
    public void rideStartsOnUnlockAndEndsInsideTheFence() throws Exception {
        String token = login("13800000004");
        UploadInfoApiService upload = api(UploadInfoApiService.class);
        RidingInfo notVerified = upload.uploadInfo("7550000002", token, "114.057", "22.543", "1", "1").execute().body();
        assertEquals(5, notVerified.error);
        token = rider("13800000005", "440301199001014566");
        assertEquals(2, upload.uploadInfo("9999999999", token, "114.057", "22.543", "1", "1").execute().body().error);
        RidingInfo started = upload.uploadInfo("7550000003", token, "114.0583", "22.5422", "1", "1").execute().body();
        assertTrue(started.msg, started.success);
        assertTrue(api(IsRidingApiService.class).getRiding(token).execute().body().success);
        server.advanceClock(61 * 60);
        EndRidingApiService end = api(EndRidingApiService.class);
        assertEquals(4, end.getRiding("7550000003", token, "114.10", "22.60", "1", "1").execute().body().error);
        RidingInfo ended = end.getRiding("7550000003", token, "114.058", "22.544", "1", "1").execute().body();
        assertTrue(ended.success);
        assertEquals(3.0, ended.data.money, 0); // 61 minutes: 3 started half hours
        assertEquals(0, ended.data.pay_status); // no balance
        assertEquals(22.544, ended.data.point.end_latitude, 0);
        assertFalse(api(IsRidingApiService.class).getRiding(token).execute().body().success);
        assertEquals("7550000003", api(GetRoutingApiService.class).getRidingInfo(token, started.rid).execute().body().data.lockNo);
    }

    @Test
    public void unlockWithoutDepositIsRefused() throws Exception {
        String token = login("13800000003");
        verify(token, "440301199001011234");
        RidingInfo refused = api(UploadInfoApiService.class).uploadInfo("7550000004", token, "114.057", "22.543", "1", "1").execute().body();
        assertEquals(6, refused.error);
    }

    @Test
    public void recordsArePagedWithAnEmptyPagePastTheEnd() throws Exception {
        String token = rider("13800000006", "440301198512127891");
        api(UploadInfoApiService.class).uploadInfo("7550000005", token, "114.0548", "22.541", "1", "1").execute();
        assertTrue(api(EndRidingApiService.class).getRiding("7550000005", token, "114.055", "22.541", "1", "1").execute().body().success);
        BikeInfo rides = api(RidingRecordApiService.class).getRouteRecord(token, 0).execute().body();
        assertEquals(1, rides.data.size());
        assertEquals("7550000005", rides.data.get(0).lock_no);
        assertTrue(api(RidingRecordApiService.class).getRouteRecord(token, 1).execute().body().data.isEmpty());
        RechargeInfo capital = api(RechargeRecordApiService.class).getRechargecord(token, 0).execute().body();
        assertEquals(2, capital.data.get(0).type); // the deposit
        RechargeInfo awards = api(AwardApiService.class).getRechargecord(token, 0).execute().body();
        assertEquals(1.0, awards.data.get(0).money, 0); // first-ride award
        assertEquals(0, api(ClearAwardApiService.class).getUserInfo(token).execute().body().data.award_money, 0);
    }

    @Test
    public void ordersStayUnpaidUntilThePaymentNotice() throws Exception {
        String token = rider("13800000007", "440301199203033212");
        QueryOrderApiService orders = api(QueryOrderApiService.class);
        OrderInfo topUp = orders.getOrderInfo(token, "车费充值", "车费充值", 50.0, 1, 1).execute().body();
        assertTrue(topUp.success);
        QueryPersonApiService person = api(QueryPersonApiService.class);
        assertEquals(0, person.getUserInfo(token).execute().body().data.money, 0);
        payNotice(tradeNo(topUp.data.sign));
        assertEquals(50, person.getUserInfo(token).execute().body().data.money, 0);
        OrderInfo wx = orders.getOrderInfo(token, "车费充值", "车费充值", 20.0, 2, 5).execute().body();
        payNotice(wx.data.prepayid);
        assertEquals(5, person.getUserInfo(token).execute().body().data.type); // month card
        assertTrue(api(RefundApiService.class).getRefund(token).execute().body().success);
        assertFalse(api(RefundApiService.class).getRefund(token).execute().body().success);
        ProtocolInfo protocol = api(GetProtocolApiService.class).GetProtocol(token).execute().body();
        OrderInfo1 invest = orders.getOrderInfo1(token, 2, 11, "共享投资", "共享投资").execute().body();
        payNotice(tradeNo(invest.data.sign));
        DetailsInfo details = api(QueryDetailsApiService.class).getDetailsInfo(token, 0, 6).execute().body();
        assertEquals(2, details.data.get(0).num);
        assertEquals(String.format("%.2f", 2 * protocol.data.unit), details.data.get(0).amount);
        assertTrue(api(QueryDetailsApiService.class).getDetailsInfo(token, 1, 6).execute().body().data.isEmpty());
    }

    @Test
    public void versionCheckAndAds() throws Exception {
        VersionApiService version = api(VersionApiService.class);
        assertFalse(version.getVersion("1.0", "Android").execute().body().success);
        server.setLatestVersion("1.1", false);
        try {
            PersonInfo newer = version.getVersion("1.0", "Android").execute().body();
            assertTrue(newer.success);
            assertTrue(api(DownLoadApiService.class).downLoadUrl(newer.data.url).execute().body().bytes().length > 0);
        } finally {
            server.setLatestVersion("1.0", false);
        }
        AdvanceInfo ad = api(GetAdApiService.class).getAd(1).execute().body();
        assertTrue(ad.data.slot_data.show_time > 0);
        assertNotNull(ImageIO.read(new java.net.URL(ad.data.ad_data.get(0).file_path)));
    }
}
