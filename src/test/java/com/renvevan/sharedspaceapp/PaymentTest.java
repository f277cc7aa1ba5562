/*
 * Exercises the payment tab's pay-code and scan-and-pay pages, the bill list screens, recharge and
 * the WeChat result activity against the stub server. history() gives the expected rows, the
 * signed-in user's rows in a millisecond window sorted newest first, and addRow inserts rows that
 * a later pull must show; both hold the state's monitor. assertRow checks one list row's label,
 * China-locale time and points. ZXingView's private fields are read and set by reflection to drive
 * the scanner as camera frames would. Several tests first make a pull fail with refusedPull, then
 * require later pulls to page and refresh correctly.
 */
package com.renvevan.sharedspaceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;
import com.renvevan.sharedspaceapp.activity.BillActivity;
import com.renvevan.sharedspaceapp.activity.BillDetailActivity;
import com.renvevan.sharedspaceapp.activity.MainActivity;
import com.renvevan.sharedspaceapp.activity.PayActivity;
import com.renvevan.sharedspaceapp.activity.ScanSuccessActivity;
import com.renvevan.sharedspaceapp.bean.HistoryResponse.DataBean.HistoryBean;
import com.renvevan.sharedspaceapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubserver.State;

/** Payment tab (pay code, scan and pay), bill screens, recharge and the WeChat result screen. */
public class PaymentTest extends AppTest {

    @Test
    public void paymentTabSwapsInnerTabIcons() {
        MainActivity main = openHomeTab(2);
        // The inner tab bar on the payment page, separate from the home tabs.
        TabLayout tabs = main.findViewById(R.id.payment_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals("PayCode|Scan&Pay", title(tabs, 0) + "|" + title(tabs, 1));
        // Tab 0 starts selected with pay128 while tab 1 shows scans128; selecting either tab swaps
        // both icons, as the waits below show.
        assertEquals(R.drawable.pay128, icon(tabs, 0));
        assertEquals(R.drawable.scans128, icon(tabs, 1));
        tabs.getTabAt(1).view.performClick();
        // The icon swap happens after the click is handled, so it is polled.
        waitUntil(() -> icon(tabs, 1) == R.drawable.scan128);
        assertEquals(R.drawable.pays128, icon(tabs, 0));
        tabs.getTabAt(0).view.performClick();
        waitUntil(() -> icon(tabs, 0) == R.drawable.pay128);
        assertEquals(R.drawable.scans128, icon(tabs, 1));
    }

    @Test
    public void payCodeShowsTokenAsQrAndPagesHistory() {
        MainActivity main = openHomeTab(2);
        RecyclerView rv = main.findViewById(R.id.pay_code_rl);
        // 12 items are 2 leading positions plus a first page of 10 history rows; position 0 holds
        // the QR and position 2 the newest row.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 12);
        ImageView qr = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pay1_img);
        waitUntil(() -> qr.getDrawable() instanceof BitmapDrawable);
        // The QR must encode the one pay token the server has issued, no more.
        String token = qrText(qr);
        synchronized (server.state()) {
            assertEquals(server.state().payTokens.keySet(), java.util.Collections.singleton(token));
        }
        List<State.HistoryRow> rows = history(0, Long.MAX_VALUE);
        // A payment row with a memo is labeled "付款-" plus the memo.
        assertRow(rv, 2, rows.get(0), "付款-" + rows.get(0).memo);

        View sr = main.findViewById(R.id.pay_code_sr);
        // A false pull loads the next page: 22 items are 2 leading positions plus 20 rows, so
        // position 21 shows rows.get(19).
        pull(sr, false);
        waitUntil(() -> rv.getAdapter().getItemCount() == 22);
        assertRow(rv, 21, rows.get(19), null);

        // A positive row with an empty memo, stamped now; these tests require such rows to be
        // labeled "转账".
        State.HistoryRow fresh = addRow(50, "", System.currentTimeMillis() / 1000);
        pull(sr, true);
        // 23 = 22 + 1: the refresh inserts the new row at position 2 instead of reloading the
        // list.
        waitUntil(() -> rv.getAdapter().getItemCount() == 23);
        assertRow(rv, 2, fresh, "转账");
    }

    @Test
    public void scanAndPayOpensPaymentAndCharges() {
        // Granting the camera first lets the scanner open without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = openHomeTab(2);
        ((TabLayout) main.findViewById(R.id.payment_tab)).getTabAt(1).view.performClick();
        ZXingView scanner = main.findViewById(R.id.scan_zxing_view);
        // cameraOpen and spotting are private ZXingView fields; both true means the preview runs
        // and frames are being decoded.
        waitUntil(() -> field(scanner, "cameraOpen").equals(true) && field(scanner, "spotting").equals(true));

        ((QRCodeView.Delegate) field(scanner, "delegate")).onScanQRCodeSuccess("shop-42");
        Intent next = waitForStart(main);
        assertEquals(ScanSuccessActivity.class.getName(), next.getComponent().getClassName());
        ScanSuccessActivity pay = Robolectric.buildActivity(ScanSuccessActivity.class, next).setup().get();
        // typeKeys is used for the note so the character counter updates: "coffee" is 6 of 30,
        // hence "6/30".
        type(pay, R.id.scan_success_point, "5");
        typeKeys(pay.findViewById(R.id.scan_success_msg), "coffee");
        assertEquals("6/30", ((TextView) pay.findViewById(R.id.scan_success_count)).getText().toString());
        click(pay, R.id.scan_success_create);
        waitForToast("扣点5");
        assertTrue(pay.isFinishing());
        State.HistoryRow row = history(0, Long.MAX_VALUE).get(0);
        synchronized (server.state()) {
            // Balance 1000 less 5 gives 995; the new row holds -5, the note and the scanned code
            // as target.
            assertEquals("995 -5 coffee shop-42", server.state().user("u1").points + " " + row.point + " " + row.memo + " " + row.targetName);
        }
    }

    @Test
    public void scanAsksForCameraPermissionThenStarts() {
        MainActivity main = openHomeTab(2);
        ((TabLayout) main.findViewById(R.id.payment_tab)).getTabAt(1).view.performClick();
        ZXingView scanner = main.findViewById(R.id.scan_zxing_view);
        // Without the permission the scan page must request CAMERA and keep the camera closed
        // until the result comes.
        waitUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(false, field(scanner, "cameraOpen"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand with the request code the activity used.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> field(scanner, "cameraOpen").equals(true));
    }

    @Test
    public void scanPaymentValidatesNoteAndBalance() {
        signIn();
        ScanSuccessActivity pay = Robolectric.buildActivity(ScanSuccessActivity.class).setup().get();
        EditText note = pay.findViewById(R.id.scan_success_msg);
        // 36 characters are typed but only the first 30 are kept, so the counter reads "30/30".
        typeKeys(note, "abcdefghijklmnopqrstuvwxyz0123456789");
        assertEquals("abcdefghijklmnopqrstuvwxyz0123", note.getText().toString());
        assertEquals("30/30", ((TextView) pay.findViewById(R.id.scan_success_count)).getText().toString());

        // With no points entered the tap stops at the missing-input toast.
        click(pay, R.id.scan_success_create);
        waitForToast("请输入信息");
        // 1001 exceeds the balance of 1000, so the insufficient-balance toast names the current
        // balance.
        type(pay, R.id.scan_success_point, "1001");
        click(pay, R.id.scan_success_create);
        waitForToast("余额不足，当前余额 1000");
        // 99999999999 is beyond int range; it must get the invalid-amount toast rather than the
        // balance one.
        type(pay, R.id.scan_success_point, "99999999999");
        click(pay, R.id.scan_success_create);
        waitForToast("请输入正确的点数");
        assertFalse(pay.isFinishing());
        // None of the refused taps charged anything: the balance stays 1000.
        synchronized (server.state()) {
            assertEquals(1000, server.state().user("u1").points);
        }
    }

    @Test
    public void aCodeHeldBeforeTheCameraOpensOnePaymentPageAndScanningResumesOnReturn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, signIn()).setup();
        MainActivity main = home.get();
        selectHomeTab(main, 2);
        ((TabLayout) main.findViewById(R.id.payment_tab)).getTabAt(1).view.performClick();
        ZXingView scanner = main.findViewById(R.id.scan_zxing_view);
        waitUntil(() -> field(scanner, "spotting").equals(true));
        // the camera holds the code in every frame; the scanner reads a frame only while spotting
        for (int frame = 0; frame < 3 && field(scanner, "spotting").equals(true); frame++) {
            read(scanner, "shop-42");
        }
        assertEquals(ScanSuccessActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        // Exactly one payment page was started for the repeated frames.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Leaving and returning to the activity must turn spotting back on.
        home.pause().stop().restart().resume();
        assertEquals(true, field(scanner, "spotting"));
    }

    @Test
    public void payCodePullsFinishWhenRefusedAndLaterPullsKeepEveryPageAndNewRow() {
        MainActivity main = openHomeTab(2);
        RecyclerView rv = main.findViewById(R.id.pay_code_rl);
        View sr = main.findViewById(R.id.pay_code_sr);
        waitUntil(() -> itemCount(rv) == 12);
        // Refused load-more and refresh pulls must leave the 12 items unchanged.
        refusedPull(sr, false);
        refusedPull(sr, true);
        List<State.HistoryRow> rows = history(0, Long.MAX_VALUE);
        pull(sr, false);
        waitUntil(() -> itemCount(rv) == 22);
        // Load-more still brings page 2 after the failures: position 12 minus 2 leading positions
        // shows rows.get(10).
        assertRow(rv, 12, rows.get(10), null);

        long now = System.currentTimeMillis() / 1000;
        // Two rows one second apart; 24 = 22 + 2 puts latest at position 2 and earlier at 3.
        State.HistoryRow earlier = addRow(6, "", now - 1);
        State.HistoryRow latest = addRow(8, "", now);
        pull(sr, true);
        waitUntil(() -> itemCount(rv) == 24);
        assertRow(rv, 2, latest, "转账");
        assertRow(rv, 3, earlier, "转账");
    }

    @Test
    public void payCodePullAfterTheCodeWasRefusedFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        // The first pay-code load is refused inside refused(), so the page never got its code.
        refused(() -> selectHomeTab(main, 2));
        View sr = main.findViewById(R.id.pay_code_sr);
        pull(sr, true);
        // The refresh must end, reading the private refreshing field, even though no code was
        // loaded.
        waitUntil(() -> field(sr, "refreshing").equals(false));
    }

    @Test
    public void billDetailListsAllThisMonthAndChosenMonth() {
        // A row stamped now with memo "今天" must appear first once the screen opens.
        State.HistoryRow fresh = addRow(-7, "今天", System.currentTimeMillis() / 1000);
        MainActivity main = openHomeTab(4);
        main.findViewById(R.id.personal_r3).performClick();
        BillDetailActivity bill = Robolectric.buildActivity(BillDetailActivity.class, waitForStart(main)).setup().get();
        RecyclerView rv = bill.findViewById(R.id.bill_detail_rl);
        // This list has no leading positions: position 0 is the newest row and a page is 10 rows.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        List<State.HistoryRow> all = history(0, Long.MAX_VALUE);
        assertRow(rv, 0, fresh, "付款-今天");
        pull(bill.findViewById(R.id.bill_detail_sr), false);
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        assertRow(rv, 19, all.get(19), null);

        Spinner choose = bill.findViewById(R.id.bill_detail_choose);
        // From local midnight on the month's first day up to now, in milliseconds.
        List<State.HistoryRow> thisMonth = history(ms(LocalDate.now().withDayOfMonth(1)), System.currentTimeMillis());
        RecyclerView.Adapter<?> paged = rv.getAdapter();
        // Robolectric's setSelection(int) calls the listener at once besides the real layout's notice, so each pick
        // would send its request twice and a late twin reply could pass for the next step's; (int, false) notifies once.
        choose.setSelection(1, false);
        // Each filter change installs a new adapter, so a changed adapter identity marks the
        // reply.
        waitUntil(() -> rv.getAdapter() != paged);
        assertEquals(thisMonth.size(), rv.getAdapter().getItemCount());
        assertRow(rv, 0, fresh, null);

        State.HistoryRow oldest = all.get(all.size() - 1);
        // The first day of the oldest row's month in the local zone.
        LocalDate month = Instant.ofEpochSecond(oldest.tradeDateTime).atZone(ZoneId.systemDefault()).toLocalDate().withDayOfMonth(1);
        // The end is the next month's start minus 1000 ms, the month's last whole second, since
        // rows are compared as seconds times 1000.
        List<State.HistoryRow> chosen = history(ms(month), ms(month.plusMonths(1)) - 1000);
        RecyclerView.Adapter<?> current = rv.getAdapter();
        choose.setSelection(2, false);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, hence getMonthValue() - 1, on day 1.
        dialog.getDatePicker().updateDate(month.getYear(), month.getMonthValue() - 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The third spinner item becomes year, dash and month without padding, so month 3 gives
        // "-3" after the year.
        assertEquals(month.getYear() + "-" + month.getMonthValue(), choose.getItemAtPosition(2));
        waitUntil(() -> rv.getAdapter() != current);
        assertEquals(chosen.size(), rv.getAdapter().getItemCount());
        // The oldest row is last in its month's list.
        assertRow(rv, chosen.size() - 1, oldest, null);

        // back to all: page 1 again, though page 2 was loaded before
        RecyclerView.Adapter<?> monthly = rv.getAdapter();
        choose.setSelection(0, false);
        waitUntil(() -> rv.getAdapter() != monthly);
        // Returning to all shows one page of 10 again.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertRow(rv, 0, fresh, null);

        click(bill, R.id.bill_detail_pay);
        // The pay button opens the recharge screen.
        assertEquals(PayActivity.class.getName(), waitForStart(bill).getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void billDetailAllPagesToTheEndAndRefreshAddsOnlyNewRows() {
        signIn();
        BillDetailActivity bill = Robolectric.buildActivity(BillDetailActivity.class).setup().get();
        RecyclerView rv = bill.findViewById(R.id.bill_detail_rl);
        View sr = bill.findViewById(R.id.bill_detail_sr);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        // refused pulls change nothing and leave the next ones working, from the same page on
        refusedPull(sr, true);
        refusedPull(sr, false);
        // 20 then 25: the third page holds the last 5 rows; n is effectively final per iteration,
        // so the lambda may capture it.
        for (int n : new int[]{20, 25}) {
            pull(sr, false);
            waitUntil(() -> rv.getAdapter().getItemCount() == n);
        }
        List<HistoryBean> shown = ((BaseQuickAdapter<HistoryBean, ?>) rv.getAdapter()).getData();
        // All loaded rows match the server's newest-first list, with no duplicates or gaps.
        assertEquals(history(0, Long.MAX_VALUE).stream().map(h -> h.tradeDateTime).collect(Collectors.toList()),
                shown.stream().map(HistoryBean::getTradeDateTime).collect(Collectors.toList()));
        // Refresh walks back from the deepest loaded page (3): page 2 holds nothing newer, then page 1 both new rows.
        State.HistoryRow fresh = addRow(-3, "", System.currentTimeMillis() / 1000 - 1);
        State.HistoryRow fresher = addRow(-2, "", System.currentTimeMillis() / 1000);
        pull(sr, true);
        waitUntil(() -> field(sr, "refreshing").equals(false));
        assertEquals(25, rv.getAdapter().getItemCount());
        pull(sr, true);
        // 27 = 25 + 2, both new rows on top with the payment label.
        waitUntil(() -> rv.getAdapter().getItemCount() == 27);
        assertRow(rv, 0, fresher, "付款");
        assertRow(rv, 1, fresh, "付款");
    }

    @Test
    public void billDetailOfNoBillsIsEmptyAndAfterARefusedOpenAPullLoadsPageOne() {
        signIn();
        List<State.HistoryRow> mine = history(0, Long.MAX_VALUE);
        synchronized (server.state()) {
            // Removing the user's rows makes the screen's first load come back empty.
            server.state().history.removeAll(mine);
        }
        BillDetailActivity none = Robolectric.buildActivity(BillDetailActivity.class).setup().get();
        RecyclerView empty = none.findViewById(R.id.bill_detail_rl);
        RecyclerView.Adapter<?> before = empty.getAdapter();
        // The adapter is replaced once the empty reply arrives, and then holds 0 items.
        waitUntil(() -> empty.getAdapter() != before);
        assertEquals(0, itemCount(empty));

        synchronized (server.state()) {
            server.state().history.addAll(mine);
        }
        // The rows are restored, then the screen opens with its first request refused; a refresh
        // must load page 1.
        BillDetailActivity bill = setUpRefused(BillDetailActivity.class, null);
        RecyclerView rv = bill.findViewById(R.id.bill_detail_rl);
        pull(bill.findViewById(R.id.bill_detail_sr), true);
        waitUntil(() -> itemCount(rv) == 10);
        assertRow(rv, 0, mine.get(0), null);
    }

    @Test
    public void billActivityListsLastTwoDaysRefreshesAndLoadsOlder() {
        signIn();
        long now = System.currentTimeMillis();
        BillActivity bill = Robolectric.buildActivity(BillActivity.class).setup().get();
        RecyclerView rv = bill.findViewById(R.id.bill_rl);
        // 172800000 ms is 48 hours; the window ends a second after now.
        List<State.HistoryRow> twoDays = history(now - 172800000L, now + 1000);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == twoDays.size());
        // On this screen the label shows the row's target name.
        assertRow(rv, 0, twoDays.get(0), twoDays.get(0).targetName);

        View sr = bill.findViewById(R.id.bill_sr);
        refusedPull(sr, true);
        // each refresh brings what came since the one before
        State.HistoryRow fresh = addRow(-4, "", (System.currentTimeMillis() + 999) / 1000);
        idleFor(1000);
        pull(sr, true);
        waitUntil(() -> rv.getAdapter().getItemCount() == twoDays.size() + 1);
        // A row with an empty target name is shown with this fixed label.
        assertRow(rv, 0, fresh, "示例商户(EXAMPLESHOP)");
        State.HistoryRow fresher = addRow(-5, "", (System.currentTimeMillis() + 999) / 1000);
        idleFor(1000);
        pull(sr, true);
        waitUntil(() -> rv.getAdapter().getItemCount() == twoDays.size() + 2);
        assertRow(rv, 0, fresher, null);

        // The 48 hours before the first window; load-more must append exactly these after the
        // refreshed rows.
        List<State.HistoryRow> older = history(now - 2 * 172800000L, now - 172800000L);
        refusedPull(sr, false);
        pull(sr, false);
        waitUntil(() -> rv.getAdapter().getItemCount() == twoDays.size() + 2 + older.size());
        assertRow(rv, twoDays.size() + 2, older.get(0), null);
    }

    @Test
    public void billActivityLoadsByAPullAfterARefusedOpen() {
        signIn();
        BillActivity bill = setUpRefused(BillActivity.class, null);
        RecyclerView rv = bill.findViewById(R.id.bill_rl);
        pull(bill.findViewById(R.id.bill_sr), true);
        List<State.HistoryRow> all = history(0, System.currentTimeMillis());
        // The refresh loads every row up to now.
        waitUntil(() -> itemCount(rv) == all.size());
        assertRow(rv, 0, all.get(0), null);
    }

    @Test
    public void rechargeWithAlipayGetsOrderAndMapsSdkResult() {
        signIn();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        // Typing 12 must create an order of amount 1200.
        type(pay, R.id.pay_edt, "12");
        // Clearing the log leaves only lines written by this tap for the check below.
        ShadowLog.clear();
        // The served Alipay SDK answers at once without network only while the clock is fresh (< 3 s).
        assertTrue(SystemClock.elapsedRealtime() < 3000);
        click(pay, R.id.pay_next);
        waitForToast("支付失败");
        synchronized (server.state()) {
            State.Order order = server.state().orders.values().iterator().next();
            // One order was made, its number ends with "shareAli", and it is not paid.
            assertTrue(order.orderNo.endsWith("shareAli") && order.amount == 1200 && !order.paid);
        }
        // resultStatus 5000 is the SDK's immediate answer; a payment that went out would end in 4000.
        assertTrue(ShadowLog.getLogsForTag("SharedSpace").stream().anyMatch(l -> l.msg.startsWith("5000-----")));
    }

    @Test
    public void rechargeValidatesAmountAndWay() {
        signIn();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        click(pay, R.id.pay_next);
        waitForToast("请输入金额");
        type(pay, R.id.pay_edt, "0");
        click(pay, R.id.pay_next);
        waitForToast("请输入正确的金额");
        type(pay, R.id.pay_edt, "5");
        RecyclerView rv = pay.findViewById(R.id.pay_way_rl);
        // Tapping the first way's chooser unchecks it, leaving no way selected.
        tapChild(rv, 0, R.id.item_pay_choose);
        waitUntil(() -> drawableResourceId(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_pay_choose)) == R.drawable.recharge_uncheck);
        click(pay, R.id.pay_next);
        waitForToast("请选择支付方式");
        synchronized (server.state()) {
            // None of the refused taps created an order.
            assertTrue(server.state().orders.isEmpty());
        }
    }

    @Test
    public void wechatResultShowsMessageAndChecksOrder() {
        // The result screen checks the order keyed by this static time; markPaid uses the same
        // value as a string.
        PayActivity.orderTime = System.currentTimeMillis();
        Robolectric.buildActivity(WXPayEntryActivity.class, wechatResult(0)).setup();
        // Code 0 first shows the success toast, then the order check finds it unpaid; showedToast
        // looks at earlier toasts too.
        waitForToast("充值失败");
        assertTrue(ShadowToast.showedToast("支付成功"));
        server.markPaid(String.valueOf(PayActivity.orderTime));
        // Once the order is paid the screen finishes and reports the recharge as arriving later.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, wechatResult(0)).setup().get().isFinishing());
        waitForToast("充值成功，稍后到账");
        // Codes -1 and -2 map to the error and the user-cancel toasts.
        Robolectric.buildActivity(WXPayEntryActivity.class, wechatResult(-1)).setup();
        assertEquals("支付错误", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(WXPayEntryActivity.class, wechatResult(-2)).setup();
        assertEquals("用户取消操作", ShadowToast.getTextOfLatestToast());
    }

    private static MainActivity openHomeTab(int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        selectHomeTab(main, index);
        return main;
    }

    /** The intent the WeChat app sends back after a payment, written by the SDK's own channel and PayResp. */
    private static Intent wechatResult(int errCode) {
        // The response is written into extras by the SDK's own toBundle, so the activity parses it
        // as it would a real reply.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://pay";
        args.bundle = extras;
        args.launchMode = 0;
        // send() starts the target activity in this app; Robolectric records it, and the next line
        // returns that recorded intent.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A new point transaction of the signed-in user at the given time (s). */
    private static State.HistoryRow addRow(int point, String memo, long seconds) {
        // Rows belong to user u1 with an empty target name and type POINT_TRANSACTION; time is in
        // seconds.
        State.HistoryRow h = new State.HistoryRow();
        h.userid = "u1";
        h.point = point;
        h.memo = memo;
        h.targetName = "";
        h.type = "POINT_TRANSACTION";
        h.tradeDateTime = seconds;
        synchronized (server.state()) {
            server.state().history.add(h);
        }
        return h;
    }

    /** The user's rows with start <= time (ms) <= end, newest first, as the server keeps them. */
    private static List<State.HistoryRow> history(long start, long end) {
        synchronized (server.state()) {
            // Seconds times 1000 are compared with inclusive millisecond bounds; start 0 with
            // Long.MAX_VALUE takes every row of u1.
            return server.state().history.stream().filter(h -> h.userid.equals("u1"))
                    .filter(h -> h.tradeDateTime * 1000 >= start && h.tradeDateTime * 1000 <= end)
                    .sorted(Comparator.comparingLong((State.HistoryRow h) -> h.tradeDateTime).reversed())
                    .collect(Collectors.toList());
        }
    }

    private static long ms(LocalDate day) {
        // Local midnight of the day as epoch milliseconds.
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The row at position shows the label (when given), the time and the points of the history row. */
    private static void assertRow(RecyclerView rv, int position, State.HistoryRow row, String label) {
        View item = row(rv, position);
        if (label != null) {
            assertEquals(label, text(item, R.id.item_pay_shop));
        }
        // Seconds become milliseconds and are formatted in the China locale, as the list shows
        // them.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(row.tradeDateTime * 1000)),
                text(item, R.id.item_pay_time));
        // Points are shown as a plain signed number, so -5 reads "-5".
        assertEquals(String.valueOf(row.point), text(item, R.id.item_pay_money));
    }

    private static String title(TabLayout tabs, int i) {
        return text(tabs.getTabAt(i).getCustomView(), R.id.tab_title);
    }

    private static int icon(TabLayout tabs, int i) {
        return drawableResourceId(tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_icon));
    }

    /** The scanner reads the code in a frame: as the library does, it stops spotting, then hands the code to its delegate. */
    private static void read(ZXingView scanner, String code) {
        try {
            // The field is looked up on ZXingView itself, where it is declared; getDeclaredField
            // does not search superclasses.
            Field spotting = ZXingView.class.getDeclaredField("spotting");
            spotting.setAccessible(true);
            spotting.set(scanner, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ((QRCodeView.Delegate) field(scanner, "delegate")).onScanQRCodeSuccess(code);
    }

    /**
     * Uses the runtime class's own declared fields only, so a field declared in a superclass is
     * not found.
     */
    private static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, failing the test without a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
