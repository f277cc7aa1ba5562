/*
 * Drives the main screen's reservation tab and the half-hour chooser through Robolectric against a
 * local server whose shared state the tests read and change. Each test builds its activity from an
 * intent, waits on the main looper until lists fill or toasts appear, then checks both what the
 * screen shows and the bookings, points and history rows the server holds. Time-dependent tests
 * first shift the default zone so local time is 12:xx and reload the seed, then build expected
 * instants with at(), which reads the same default zone as the app. Server state is read and
 * written only inside a block synchronized on the state object.
 */
package com.renvevan.sharedspaceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvevan.sharedspaceapp.activity.ChooseTimeActivity;
import com.renvevan.sharedspaceapp.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import stubserver.State;

/** The reservation tab: its five pages, seats booked for the rest of today, and meeting-room half hours. */
public class ReservationTest extends AppTest {

    /**
     * Captured when the test instance is built, before middayZone() changes the default, so
     * restoreZone() can put it back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by openReservationTab(); pager(), page() and the tab checks all read it, so that method
     * must run first.
     */
    private MainActivity main;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void tabShowsFiveKindsEachLoadingItsListWhenFirstShownAndWhenItsViewIsRebuilt() {
        // Opens the reservation tab, which selects page 0 and starts its room list loading.
        openReservationTab();
        TabLayout tabs = main.findViewById(R.id.reservation_tab);
        String[] titles = {"MeetingRoom", "WorkingSpot", "SportsHalls", "FitnessRoom", "SwimmingPool"};
        int[] icons = {R.drawable.icon_meetroom, R.drawable.icon_workspot, R.drawable.icon_sportshall,
                R.drawable.icon_fitness, R.drawable.icon_swimming};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tab_title)).getText().toString());
            // The icon is checked by the resource it was inflated from, not by pixels.
            assertEquals(icons[i], shadowOf(((ImageView) tab.findViewById(R.id.tab_icon)).getDrawable()).getCreatedFromResId());
        }
        RecyclerView rooms = list(page(0), R.id.meeting_rl);
        waitUntil(() -> itemCount(rooms) == 2);
        // Kept so the identity check further down can show page 0 kept its adapter and did not
        // reload.
        RecyclerView.Adapter<?> loaded = rooms.getAdapter();
        // the next page exists beside the shown one but loads nothing until it is shown
        RecyclerView seats = list(pager().getItem(1), R.id.spot_rl);
        // No adapter yet means the seat page never loaded, although its view already exists.
        assertNull(seats.getAdapter());
        // The rename goes to the server only now, so a list that loaded earlier still shows the
        // old names and one that loads later shows the new ones.
        rename("r1", "r6");
        page(1);
        page(0);
        waitUntil(() -> itemCount(seats) == 2);
        // Row 0 reads "r6 new", so the seat page loaded after the rename, on being shown.
        assertEquals("r6 new", text(seats, 0, R.id.item_spot_name));
        // Row 0 is r1, yet it keeps its old name: page 0 did not fetch again when it was shown
        // again.
        assertEquals("海洋会议室", text(rooms, 0, R.id.item_mr_name));
        assertTrue(loaded == rooms.getAdapter());

        // the pager drops the views of pages two or more away from the shown one and builds them anew
        RecyclerView shown = list(page(4), R.id.spot_rl);
        waitUntil(() -> itemCount(shown) > 0);
        page(0);
        // Page 4 is four away from page 0, so its view was dropped; list() looks up the fresh
        // view, and its list has to load again.
        RecyclerView pool = list(page(4), R.id.spot_rl);
        waitUntil(() -> itemCount(pool) > 0);
        assertEquals("恒温游泳池", text(pool, 0, R.id.item_spot_name));
    }

    @Test
    public void seatPagesBookTheRestOfTodayAndReloadWithOneSeatFewer() {
        // Taken before the activity is built, so any start time the page records falls between
        // this and the moment of the check.
        long start = System.currentTimeMillis();
        openReservationTab();
        String[] names = {"开放工位区", "屋顶运动场", "活力健身房", "恒温游泳池"};
        String[] ids = {"r6", "r4", "r3", "r5"};
        int[] seatCounts = {40, 20, 30, 25};
        int[] pictures = {R.drawable.working_spot, R.drawable.sports_hall, R.drawable.fitness_room, R.drawable.swimming_pool};
        // Pages 1 to 4 map to index n = p - 1 in the name, id, count and picture arrays.
        for (int p = 1; p <= 4; p++) {
            RecyclerView seats = list(page(p), R.id.spot_rl);
            int n = p - 1;
            waitUntil(() -> itemCount(seats) > 0);
            assertEquals(names[n], text(seats, 0, R.id.item_spot_name));
            assertEquals(seatCounts[n] + "个座位", text(seats, 0, R.id.item_spot_seats));
            assertEquals(seatCounts[n] + " Seats Available", text(seats, 0, R.id.item_spot_avaliable));
            ImageView picture = row(seats, 0).findViewById(R.id.item_spot_img);
            assertEquals(pictures[n], shadowOf(picture.getDrawable()).getCreatedFromResId());

            tapChild(seats, 0, R.id.item_spot_btn);
            waitForToast(names[n] + "预约成功");
            // The button sends a booking and the page reloads, so 40 seats becomes 39 on page 1.
            waitUntil(() -> text(seats, 0, R.id.item_spot_avaliable).equals((seatCounts[n] - 1) + " Seats Available"));
            // Bookings are read under the state object's lock, the same lock this test holds
            // wherever it changes them.
            synchronized (server.state()) {
                // The newest booking is the one just made, since each booking is appended at the
                // end of the list.
                State.Booking b = server.state().bookings.get(server.state().bookings.size() - 1);
                assertEquals(ids[n], b.resourceid);
                assertEquals("u1", b.userid);
                // from when the page was built to the end of today
                assertTrue(b.startdatetime >= start && b.startdatetime <= System.currentTimeMillis());
                // 23:59 today plus 59000 ms gives 23:59:59.000 today.
                assertEquals(at(0, 23, 59) + 59000, b.finishdatetime);
            }
            // Only page 1 has the second row with one seat, so this branch runs once.
            if (p == 1) {
                // the quiet area has one seat left: the first booking takes it, the next gets the server's message
                assertEquals("静音工位区", text(seats, 1, R.id.item_spot_name));
                tapChild(seats, 1, R.id.item_spot_btn);
                waitForToast("静音工位区预约成功");
                waitUntil(() -> text(seats, 1, R.id.item_spot_avaliable).equals("0 Seats Available"));
                tapChild(seats, 1, R.id.item_spot_btn);
                waitForToast("已无空余位置");
            }
        }
    }

    @Test
    public void meetingRoomsListNameAndSeatsAndOpenTheTimeChooser() {
        openReservationTab();
        RecyclerView rooms = list(page(0), R.id.meeting_rl);
        waitUntil(() -> itemCount(rooms) == 2);
        assertEquals("海洋会议室", text(rooms, 0, R.id.item_mr_name));
        assertEquals("12个座位", text(rooms, 0, R.id.item_mr_seats));
        assertEquals("椰林会议室", text(rooms, 1, R.id.item_mr_name));
        assertEquals("6个座位", text(rooms, 1, R.id.item_mr_seats));
        tapChild(rooms, 1, R.id.item_mr_btn);
        // The tap has to start ChooseTimeActivity for row 1 with that room's id and price as
        // extras.
        Intent next = waitForStart(main);
        assertEquals(ChooseTimeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("r2", next.getStringExtra("reserveResourceid"));
        // The default of 0 makes a missing extra fail the check rather than pass it.
        assertEquals(10, next.getIntExtra("price", 0));
    }

    @Test
    public void chosenHalfHoursAreBookedAsRunsPaidForAndShownTakenOnReopen() {
        // Must come before signIn() and before the activity, so both the seed and the screen see
        // the 12:xx zone.
        middayZone();
        signIn();
        ChooseTimeActivity screen = chooseTime("r1", 20);
        // The third list holds the evening half hours, starting at 18:00.
        RecyclerView evening = screen.findViewById(R.id.choose_time_rl3);
        // dynamic prices: 20 points per half hour until 18:00, 30 after
        waitUntil(() -> text(evening, 0, R.id.item_meet_btn).equals("18:00~18:30\n30点"));
        // The first list starts at 8:00.
        assertEquals("8:00~8:30\n20点", text(screen.findViewById(R.id.choose_time_rl1), 0, R.id.item_meet_btn));
        tapChild(evening, 0, R.id.item_meet_btn);
        tapChild(evening, 4, R.id.item_meet_btn);
        tapChild(evening, 1, R.id.item_meet_btn);
        // Slots 0, 4 and 1 of the evening list are 18:00, 20:00 and 18:30, at 30 points each: 3 ×
        // 30 = 90.
        assertEquals("扣款金额：90", money(screen));

        click(screen, R.id.choose_time_submit);
        // a second tap before the replies
        View submit = screen.findViewById(R.id.choose_time_submit);
        // The button turns disabled after the first click, so the extra tap below must not book or
        // charge a second time.
        assertFalse(submit.isEnabled());
        tap(submit);
        waitForToast("扣款：90");
        // 18:00 and 18:30 join into one run up to 19:00, and 20:00~20:30 stands alone; the two
        // results come in one toast, in either order.
        assertTrue(shownEither("18:00:00~19:00:00:预约成功\n", "20:00:00~20:30:00:预约成功\n"));
        assertTrue(screen.isFinishing());
        synchronized (server.state()) {
            List<String> mine = server.state().bookings.stream().filter(b -> b.userid.equals("u1"))
                    .map(b -> b.resourceid + " " + b.startdatetime + "-" + b.finishdatetime).sorted().collect(Collectors.toList());
            // Exactly two sorted entries means the second tap added no duplicate booking.
            assertEquals(List.of("r1 " + at(0, 18, 0) + "-" + at(0, 19, 0), "r1 " + at(0, 20, 0) + "-" + at(0, 20, 30)), mine);
            // The balance after the single charge of 90.
            assertEquals(910, server.state().user("u1").points);
            State.HistoryRow paid = server.state().history.get(server.state().history.size() - 1);
            assertEquals("预约会议室扣款", paid.memo);
            assertEquals(-90, paid.point);
        }

        // A fresh screen for the same room loads the bookings just made.
        ChooseTimeActivity again = chooseTime("r1", 20);
        RecyclerView evening2 = again.findViewById(R.id.choose_time_rl3);
        waitUntil(() -> !slot(evening2, 0).isEnabled());
        assertFalse(slot(evening2, 1).isEnabled());
        // Slot 2 (19:00) lies between the two runs and stays free.
        assertTrue(slot(evening2, 2).isEnabled());
        assertFalse(slot(evening2, 4).isEnabled());
        tapChild(evening2, 0, R.id.item_meet_btn);
        // A tap on a disabled slot adds nothing, so the total stays 0.
        assertEquals("总金额：0", money(again));
    }

    @Test
    public void pastSlotsCannotBePickedPickingTwiceDropsASlotAndEachRunReportsItsOwnResultAndOnlyBookedRunsArePaid() {
        middayZone();
        signIn();
        ChooseTimeActivity screen = chooseTime("r2", 10);
        RecyclerView morning = screen.findViewById(R.id.choose_time_rl1);
        RecyclerView afternoon = screen.findViewById(R.id.choose_time_rl2);
        RecyclerView evening = screen.findViewById(R.id.choose_time_rl3);
        // Prices load asynchronously; the evening label changing shows the load is done. r2 costs
        // 15 after 18:00 in the seed.
        waitUntil(() -> text(evening, 0, R.id.item_meet_btn).equals("18:00~18:30\n15点"));
        // local time is 12:xx: every slot up to 12:00~12:30 has begun
        for (int i = 0; i < 8; i++) {
            assertFalse(slot(morning, i).isEnabled());
        }
        // Afternoon index 0 is 12:00~12:30, which has already begun.
        assertFalse(slot(afternoon, 0).isEnabled());
        tapChild(morning, 7, R.id.item_meet_btn);
        assertEquals("总金额：0", money(screen));
        // Afternoon index k starts at 12:00 + k half hours: 6 is 15:00, 8 is 16:00, 10 is 17:00.
        tapChild(afternoon, 6, R.id.item_meet_btn);
        tapChild(afternoon, 8, R.id.item_meet_btn);
        tapChild(afternoon, 10, R.id.item_meet_btn);
        // A second tap on 16:00 drops it, leaving 15:00 and 17:00 at 10 each: 20.
        tapChild(afternoon, 8, R.id.item_meet_btn);
        assertEquals("总金额：20", money(screen));

        // someone else takes 15:00~15:30 before the submit
        synchronized (server.state()) {
            State.Booking b = new State.Booking();
            b.id = "taken";
            b.resourceid = "r2";
            b.userid = "u2";
            b.startdatetime = at(0, 15, 0);
            b.finishdatetime = at(0, 15, 30);
            server.state().bookings.add(b);
            // Points are set to 15 so that only the booked run's 10 can be taken, leaving 5.
            server.state().user("u1").points = 15;
        }
        click(screen, R.id.choose_time_submit);
        waitForToast("扣款：10");
        // 15:00~15:30 clashes with the booking added above and fails; 17:00~17:30 succeeds.
        assertTrue(shownEither("15:00:00~15:30:00:预约失败\n", "17:00:00~17:30:00:预约成功\n"));
        assertTrue(screen.isFinishing());
        synchronized (server.state()) {
            assertEquals(5, server.state().user("u1").points);
            // Only the 17:00 booking belongs to u1, so the failed run was neither booked nor
            // charged.
            assertEquals(1, server.state().bookings.stream().filter(b -> b.userid.equals("u1")).count());
            assertEquals(at(0, 17, 0), server.state().bookings.stream().filter(b -> b.userid.equals("u1")).findFirst().get().startdatetime);
        }
    }

    @Test
    public void anotherDayChosenByRadioButtonOrDateDialogShowsThatDaysSlots() {
        middayZone();
        signIn();
        synchronized (server.state()) {
            // Tomorrow 10:00~11:00 is morning slots 4 and 5; the day after, 9:00~9:30 is morning
            // slot 2.
            book("r1", at(1, 10, 0), at(1, 11, 0));
            book("r1", at(2, 9, 0), at(2, 9, 30));
        }
        ChooseTimeActivity screen = chooseTime("r1", 20);
        RecyclerView morning = screen.findViewById(R.id.choose_time_rl1);
        RecyclerView afternoon = screen.findViewById(R.id.choose_time_rl2);
        waitUntil(() -> !slot(afternoon, 4).isEnabled()); // the seed's 14:00~15:00 today
        tapChild(afternoon, 10, R.id.item_meet_btn);
        assertEquals("总金额：20", money(screen));
        // Before any choice, the three day labels show today, tomorrow and the day after.
        assertEquals(day(0), ((TextView) screen.findViewById(R.id.choose_time_pre)).getText().toString());
        assertEquals(day(1), ((TextView) screen.findViewById(R.id.choose_time_cur)).getText().toString());
        assertEquals(day(2), ((TextView) screen.findViewById(R.id.choose_time_next)).getText().toString());

        // Choosing tomorrow clears today's picks, so the total drops back to 0.
        click(screen, R.id.choose_time_cur);
        assertEquals("总金额：0", money(screen));
        waitUntil(() -> !slot(morning, 4).isEnabled());
        assertFalse(slot(morning, 5).isEnabled());
        assertTrue(slot(morning, 0).isEnabled());
        assertTrue(slot(morning, 2).isEnabled());
        // Today's 14:00 seed booking does not carry over to tomorrow.
        assertTrue(slot(afternoon, 4).isEnabled());

        click(screen, R.id.choose_time_more);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(at(2, 0, 0));
        // Moving the dialog to the day after tomorrow shifts the labels, so pre shows that day and
        // cur the day after it.
        dialog.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen date is handled on the main looper; idling it runs that work before the
        // labels are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day(2), ((TextView) screen.findViewById(R.id.choose_time_pre)).getText().toString());
        assertEquals(day(3), ((TextView) screen.findViewById(R.id.choose_time_cur)).getText().toString());
        waitUntil(() -> !slot(morning, 2).isEnabled());
        assertTrue(slot(morning, 4).isEnabled());
        assertTrue(slot(morning, 0).isEnabled());
        // Morning slot 0 on that day is 8:00~8:30 at 20 points.
        tapChild(morning, 0, R.id.item_meet_btn);
        click(screen, R.id.choose_time_submit);
        waitForToast("扣款：20");
        synchronized (server.state()) {
            State.Booking b = server.state().bookings.get(server.state().bookings.size() - 1);
            assertEquals(at(2, 8, 0), b.startdatetime);
        }
    }

    @Test
    public void weeklyPricesApplyOnTheirOwnWeekday() {
        middayZone();
        signIn();
        synchronized (server.state()) {
            // With r2's seeded prices gone, only the two weekly rows below decide its prices.
            server.state().prices.removeIf(p -> p.resourceid.equals("r2"));
            weeklyPrice("r2", 0, 40);
            weeklyPrice("r2", 1, 50);
        }
        ChooseTimeActivity screen = chooseTime("r2", 10);
        RecyclerView evening = screen.findViewById(R.id.choose_time_rl3);
        // Today's weekday row gives 40; choosing tomorrow switches to its row, which gives 50.
        waitUntil(() -> text(evening, 0, R.id.item_meet_btn).equals("18:00~18:30\n40点"));
        click(screen, R.id.choose_time_cur);
        waitUntil(() -> text(evening, 0, R.id.item_meet_btn).equals("18:00~18:30\n50点"));
    }

    // ------------------------------------------------------------------ helpers

    /** Makes local time 12:xx now (the app and the stub server read the default zone), then reloads the seed. */
    private static void middayZone() {
        // Adding 12 - utcHour hours to UTC yields hour 12; for example, UTC 03:xx gives GMT+09:00.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // %+03d always writes a sign and two digits, such as +09 or -11, and offsets range from
        // -11 to +12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        // The seed is reloaded after the zone change so its times are built in the new zone.
        server.reset();
    }

    /** Local time in ms: the given day after today, hour and minute. */
    private static long at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Adding the days before setting the fields moves the date first; the time is then fixed
        // on that date.
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String day(int days) {
        // The label text is formatted in the default zone, so it matches what the app shows after
        // middayZone().
        return new java.text.SimpleDateFormat("MM-dd").format(at(days, 0, 0));
    }

    private static void book(String resource, long start, long end) {
        State.Booking b = new State.Booking();
        // The id uses the start time so that bookings made in one test never share an id.
        b.id = "t" + start;
        b.resourceid = resource;
        // Booked by another user, so these slots show as taken for u1.
        b.userid = "u2";
        b.startdatetime = start;
        b.finishdatetime = end;
        server.state().bookings.add(b);
    }

    /** A price row of the resource looping weekly on the weekday of the given day after today: the price for every half hour. */
    private static void weeklyPrice(String resource, int days, int price) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at(days, 0, 0));
        State.PriceRow p = new State.PriceRow();
        p.resourceid = resource;
        p.looptype = 2;
        // Calendar months count from 0, so 1 is added.
        p.month = c.get(Calendar.MONTH) + 1;
        p.day = c.get(Calendar.DAY_OF_MONTH);
        // Forty-eight comma-joined copies, one for each half hour of the day.
        p.price = String.join(",", Collections.nCopies(48, String.valueOf(price)));
        server.state().prices.add(p);
    }

    private void rename(String... ids) {
        synchronized (server.state()) {
            for (State.Resource r : server.state().resources) {
                if (List.of(ids).contains(r.id)) {
                    // For example, r6 becomes "r6 new".
                    r.name = r.id + " new";
                }
            }
        }
    }

    private void openReservationTab() {
        // The activity is built from the intent that signIn() returns, and the home tab at index 1
        // is selected.
        main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        ((TabLayout) main.findViewById(R.id.home_tab)).getTabAt(1).select();
        // The tab change is handled on the looper, and pages exist only after it settles.
        settle();
    }

    private FragmentPagerAdapter pager() {
        return (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.reservation_vp)).getAdapter();
    }

    /** Selects the inner tab as the user does and returns its page. */
    private Fragment page(int index) {
        ((TabLayout) main.findViewById(R.id.reservation_tab)).getTabAt(index).select();
        // The selection has to settle before the page is fetched, or its view may not exist yet.
        settle();
        return pager().getItem(index);
    }

    private static ChooseTimeActivity chooseTime(String resource, int price) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseTimeActivity.class)
                .putExtra("reserveResourceid", resource).putExtra("price", price);
        // setup() runs the activity through resume, which starts its loads.
        return Robolectric.buildActivity(ChooseTimeActivity.class, intent).setup().get();
    }

    private static String money(Activity screen) {
        return ((TextView) screen.findViewById(R.id.choose_time_money)).getText().toString();
    }

    /** Whether the two run results were shown in one toast, in either order. */
    private static boolean shownEither(String a, String b) {
        // showedToast matches the whole text, and the run results are joined with no fixed order,
        // so both orders are tried.
        return ShadowToast.showedToast(a + b) || ShadowToast.showedToast(b + a);
    }

    private static RecyclerView list(Fragment page, int id) {
        // The view is looked up on each call, so a page rebuilt by the pager yields its new list.
        return page.getView().findViewById(id);
    }

    /** A finger tap on the view as the screen delivers it: a disabled view takes no click. */
    private static View slot(RecyclerView rv, int position) {
        // The slot's button inside the row at that position; its enabled state shows whether the
        // slot can be picked.
        return row(rv, position).findViewById(R.id.item_meet_btn);
    }
}
