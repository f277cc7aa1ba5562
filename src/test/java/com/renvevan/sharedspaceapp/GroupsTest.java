/*
 * Exercises the community's Groups page, the add-group screen, a group's message board and the
 * report screen under Robolectric against the stub server. Most tests reach the page through
 * openGroups, which builds MainActivity from a sign-in intent and finds the GroupsFragment by type
 * rather than a fixed tab index. Server data is added by addGroup and addMessage while holding the
 * lock on server.state(), and read back under the same lock. Cases where the first load is refused
 * go through refused and setUpRefused, then check that later pulls and sends still work.
 */
package com.renvevan.sharedspaceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.renvevan.sharedspaceapp.activity.AddGroupActivity;
import com.renvevan.sharedspaceapp.activity.MainActivity;
import com.renvevan.sharedspaceapp.activity.MessageBoardActivity;
import com.renvevan.sharedspaceapp.activity.ReportActivity;
import com.renvevan.sharedspaceapp.activity.SearchActivity;
import com.renvevan.sharedspaceapp.fragment.community.GroupsFragment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubserver.State;

/** The community's groups: list, search, creating one, its chat board and the report screen. */
public class GroupsTest extends AppTest {

    @Test
    public void groupsPageListsPagesSearchesAndReloads() {
        View page = openGroups().getView();
        RecyclerView rv = page.findViewById(R.id.group_rl);
        // The first page holds the ten newest groups.
        waitUntil(() -> itemCount(rv) == 10);
        assertEquals("海南新天地业主群", text(rv, 0, R.id.item_group_name));
        // Group 0 has a logo fetched from the server; group 1 has none and shows the bundled
        // mines128.
        waitForFetchedImage(row(rv, 0).findViewById(R.id.item_group_avatar));
        assertEquals("创业交流群", text(rv, 1, R.id.item_group_name));
        assertEquals(R.drawable.mines128, shadowOf(((ImageView) row(rv, 1).findViewById(R.id.item_group_avatar)).getDrawable()).getCreatedFromResId());
        assertEquals("跑步群", text(rv, 9, R.id.item_group_name));
        // pull-up at the end: the two older groups follow
        pull(page.findViewById(R.id.group_sr), false);
        // 10 + 2 older groups = 12, the older two in order after the first ten.
        waitUntil(() -> itemCount(rv) == 12);
        assertEquals("二手市场", text(rv, 10, R.id.item_group_name));
        assertEquals("技术沙龙", text(rv, 11, R.id.item_group_name));
        // pull-down at the top: a group made since comes first
        addGroup("新来的群", "u2");
        pull(page.findViewById(R.id.group_sr), true);
        // The pull down adds only the new group: 12 + 1 = 13, with it at the top.
        waitUntil(() -> itemCount(rv) == 13);
        assertEquals("新来的群", text(rv, 0, R.id.item_group_name));
        // search: the SearchView replaces the entries, a keyword lists only its matches
        page.findViewById(R.id.group_search).performClick();
        SearchView search = page.findViewById(R.id.group_search_view);
        // While searching the SearchView is shown and the group_al bar is hidden.
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.group_al).getVisibility());
        // Submitting the keyword hides the SearchView; eight group names contain it.
        search.setQuery("群", true);
        waitUntil(() -> search.getVisibility() == View.GONE);
        waitUntil(() -> itemCount(rv) == 8);
        // a pull-up below the matches brings no groups of other names
        pull(page.findViewById(R.id.group_sr), false);
        // Gives the pull time to be answered; the count must stay 8.
        idleFor(500);
        assertEquals(8, itemCount(rv));
        for (int i = 0; i < 8; i++) {
            assertTrue(text(rv, i, R.id.item_group_name).contains("群"));
        }
        // The bar hidden during search is back once the search ran.
        assertEquals(View.VISIBLE, page.findViewById(R.id.group_al).getVisibility());
        // a keyword without match lists nothing
        page.findViewById(R.id.group_search).performClick();
        search.setQuery("没有这样的名字", true);
        // A keyword with no match leaves an empty list.
        waitUntil(() -> itemCount(rv) == 0);
        // the list entry reloads the newest ten of all
        page.findViewById(R.id.group_list).performClick();
        // The list entry leaves search: ten rows, newest first.
        waitUntil(() -> itemCount(rv) == 10 && "新来的群".equals(text(rv, 0, R.id.item_group_name)));
    }

    @Test
    public void groupsPageLoadsByPullsAfterRefusedRequests() {
        Intent main = signIn();
        // A one-element holder, since the lambda cannot assign a local.
        GroupsFragment[] groups = new GroupsFragment[1];
        // The page's first load happens while requests are refused.
        refused(() -> groups[0] = openGroups(main));
        View refresh = groups[0].getView().findViewById(R.id.group_sr);
        RecyclerView rv = groups[0].getView().findViewById(R.id.group_rl);
        // after a refused first load and a refused pull-down, a pull-down loads the newest ten
        refusedPull(refresh, true);
        pull(refresh, true);
        waitUntil(() -> itemCount(rv) == 10);
        assertEquals("海南新天地业主群", text(rv, 0, R.id.item_group_name));
        // after a refused pull-up, a pull-up loads the two older ones
        refusedPull(refresh, false);
        pull(refresh, false);
        waitUntil(() -> itemCount(rv) == 12);
        assertEquals("技术沙龙", text(rv, 11, R.id.item_group_name));
    }

    @Test
    public void createGroupWithLogo() throws Exception {
        GroupsFragment groups = openGroups();
        RecyclerView rv = groups.getView().findViewById(R.id.group_rl);
        waitUntil(() -> itemCount(rv) == 10);
        groups.getView().findViewById(R.id.group_add).performClick();
        // The add button starts AddGroupActivity; the test builds it from that intent.
        Intent next = waitForStart(groups.getActivity());
        assertEquals(AddGroupActivity.class.getName(), next.getComponent().getClassName());
        AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class, next).setup().get();

        File logo = pngFile();
        // Picking uploads the logo at once, before the group is created.
        pickImage(add, logo);
        waitForToast("群组头像上传成功");
        waitForFetchedImage(add.findViewById(R.id.add_group_avatar));
        // Spaces around the name are trimmed before it is sent.
        type(add, R.id.add_group_name, "  羽毛球新群 ");
        // Typed key by key so the counter updates: seven characters give "7/50".
        typeKeys(add.findViewById(R.id.add_group_msg), "每周六下午打球");
        assertEquals("7/50", ((TextView) add.findViewById(R.id.add_group_count)).getText().toString());
        click(add, R.id.add_group_create);
        waitForToast("群组创建成功");
        assertTrue(add.isFinishing());
        synchronized (server.state()) {
            State.Group g = server.state().groups.get(server.state().groups.size() - 1);
            assertEquals("羽毛球新群", g.groupname);
            assertEquals("c1", g.communityid);
            assertEquals("u1", g.creator);
            // The group's logo id names a stored file whose bytes equal the PNG picked.
            assertTrue(Arrays.equals(Files.readAllBytes(logo.toPath()), server.state().files.get(g.grouplogo).bytes));
        }
        // Reloading the list shows the new group first.
        groups.getView().findViewById(R.id.group_list).performClick();
        waitUntil(() -> "羽毛球新群".equals(text(rv, 0, R.id.item_group_name)));
    }

    @Test
    public void createGroupChecksItsInput() throws Exception {
        // AddGroupActivity is built without an intent here, so the community id must already be
        // kept by the main screen.
        signInToCommunity();
        AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        int groups = server.state().groups.size();
        // the description stops at 50 characters
        EditText msg = add.findViewById(R.id.add_group_msg);
        // 52 characters typed, only 50 kept, and the counter shows the cap.
        typeKeys(msg, String.join("", Collections.nCopies(52, "字")));
        assertEquals(50, msg.length());
        assertEquals("50/50", ((TextView) add.findViewById(R.id.add_group_count)).getText().toString());
        // no name: nothing is sent
        type(add, R.id.add_group_name, "   ");
        click(add, R.id.add_group_create);
        waitForToast("请完善信息");
        // an empty picked file is not uploaded
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.png");
        // An empty file is refused with a toast instead of uploaded.
        Files.write(empty.toPath(), new byte[0]);
        pickImage(add, empty);
        waitForToast("图片文件错误");
        // a name alone makes a group without logo
        type(add, R.id.add_group_name, "无头像群");
        click(add, R.id.add_group_create);
        waitForToast("群组创建成功");
        synchronized (server.state()) {
            assertEquals(groups + 1, server.state().groups.size());
            // The group made without a logo has an empty logo id, and the file count stays at 5,
            // so nothing was uploaded.
            assertEquals("", server.state().groups.get(groups).grouplogo);
            assertEquals(5, server.state().files.size());
        }
    }

    @Test
    public void groupChatPagesAndSends() {
        GroupsFragment groups = openGroups();
        RecyclerView list = groups.getView().findViewById(R.id.group_rl);
        waitUntil(() -> itemCount(list) == 10);
        // The row's join button opens the board with the group's id and logo id in the intent.
        tapChild(list, 0, R.id.item_group_join);
        Intent open = waitForStart(groups.getActivity());
        MessageBoardActivity board = Robolectric.buildActivity(MessageBoardActivity.class, open).setup().get();
        assertEquals("海南新天地业主群", ((TextView) board.findViewById(R.id.message_title)).getText().toString());
        assertEquals("g1", open.getStringExtra("groupId"));
        assertEquals("f1", open.getStringExtra("grouplogo"));
        waitForFetchedImage(board.findViewById(R.id.message_icon));
        RecyclerView rv = board.findViewById(R.id.message_rl);
        // The first load shows the ten newest messages.
        waitUntil(() -> itemCount(rv) == 10);
        // newest ten, oldest first; the user's own (test = u1) on the right, others' on the left
        assertEquals("第16条消息（test）", text(rv, 0, R.id.message_my));
        assertEquals("第17条消息（alice）", text(rv, 1, R.id.message_other));
        assertEquals("第25条消息（test）", text(rv, 9, R.id.message_my));
        // pull-down, after a refused one: older ones above
        refusedPull(board.findViewById(R.id.message_sr), true);
        pull(board.findViewById(R.id.message_sr), true);
        // Each pull down adds up to ten older: 10 → 20, then the last five: 25, with the first
        // message on top.
        waitUntil(() -> itemCount(rv) == 20);
        assertEquals("第6条消息（alice）", text(rv, 0, R.id.message_other));
        pull(board.findViewById(R.id.message_sr), true);
        waitUntil(() -> itemCount(rv) == 25);
        assertEquals("第1条消息（test）", text(rv, 0, R.id.message_my));
        // blank text is not sent
        type(board, R.id.message_edit, "   ");
        click(board, R.id.message_add);
        // send, while someone else's message came in since the load: shown as the user's own at the end
        addMessage("g1", "u2", "插话", System.currentTimeMillis() - 1000);
        type(board, R.id.message_edit, " 大家好 ");
        click(board, R.id.message_add);
        // At least 26: the send adds the user's message and an automatic load-more may already
        // have brought the other user's too.
        waitUntil(() -> itemCount(rv) >= 26);
        assertEquals("大家好", text(rv, itemCount(rv) - 1, R.id.message_my));
        // The edit box is cleared after the send.
        assertEquals("", ((TextView) board.findViewById(R.id.message_edit)).getText().toString());
        // scrolling to the sent one may have started an automatic load-more: let its reply land first
        waitUntil(() -> !loadingMore(board.findViewById(R.id.message_sr)));
        // after a refused pull-up, a pull-up brings all that came after the last loaded one, in order, nothing twice
        addMessage("g1", "u2", "欢迎", System.currentTimeMillis() + 1);
        refusedPull(board.findViewById(R.id.message_sr), false);
        pull(board.findViewById(R.id.message_sr), false);
        // 25 loaded + the other user's + the user's own + the newest = 28, in creation order, none
        // doubled.
        waitUntil(() -> itemCount(rv) == 28);
        assertEquals("插话", text(rv, 25, R.id.message_other));
        assertEquals("大家好", text(rv, 26, R.id.message_my));
        assertEquals("欢迎", text(rv, 27, R.id.message_other));
        synchronized (server.state()) {
            // The server holds exactly 28 messages in g1, so the blank text was never stored.
            assertEquals(28, server.state().messages.stream().filter(m -> m.groupid.equals("g1")).count());
        }
        // opened again the board ends with them
        MessageBoardActivity again = Robolectric.buildActivity(MessageBoardActivity.class, open).setup().get();
        RecyclerView rv2 = again.findViewById(R.id.message_rl);
        // A fresh board shows the newest ten, so the last two are the sent message and the newest
        // one.
        waitUntil(() -> itemCount(rv2) == 10);
        assertEquals("大家好", text(rv2, 8, R.id.message_my));
        assertEquals("欢迎", text(rv2, 9, R.id.message_other));
    }

    @Test
    public void groupChatLoadsAndSendsAfterItsFirstLoadWasRefused() {
        signIn();
        // The board's first load fails while requests are refused.
        MessageBoardActivity board = openBoardRefused("g1");
        RecyclerView rv = board.findViewById(R.id.message_rl);
        refusedPull(board.findViewById(R.id.message_sr), true);
        pull(board.findViewById(R.id.message_sr), true);
        waitUntil(() -> itemCount(rv) == 10);
        // After the refused pull, a pull down loads the newest ten, message 25 last.
        assertEquals("第25条消息（test）", text(rv, 9, R.id.message_my));
        addMessage("g1", "u2", "新消息", System.currentTimeMillis() + 1);
        // A pull up brings only what came after the last loaded message: 10 + 1 = 11.
        pull(board.findViewById(R.id.message_sr), false);
        waitUntil(() -> itemCount(rv) == 11);
        assertEquals("新消息", text(rv, 10, R.id.message_other));
        // A second board whose first load was refused still sends, and the sent message becomes
        // its only row.
        MessageBoardActivity empty = openBoardRefused("g3");
        type(empty, R.id.message_edit, "你好");
        click(empty, R.id.message_add);
        RecyclerView rv2 = empty.findViewById(R.id.message_rl);
        waitUntil(() -> itemCount(rv2) == 1);
        assertEquals("你好", text(rv2, 0, R.id.message_my));
    }

    @Test
    public void reportPicksOneReason() {
        signIn();
        // The board is opened by intent with the three extras it reads.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MessageBoardActivity.class)
                .putExtra("groupName", "创业交流群").putExtra("grouplogo", "").putExtra("groupId", "g2");
        MessageBoardActivity board = Robolectric.buildActivity(MessageBoardActivity.class, open).setup().get();
        click(board, R.id.message_report);
        Intent next = waitForStart(board);
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, next).setup().get();
        RecyclerView rv = report.findViewById(R.id.report_rv);
        // Four report reasons.
        assertEquals(4, itemCount(rv));
        assertEquals("发布色情/违法信息", text(rv, 0, R.id.item_txt));
        assertEquals("存在其他违规行为", text(rv, 3, R.id.item_txt));
        // Submitting with no reason shows a toast and keeps the screen open.
        click(report, R.id.report_submit);
        assertEquals("请选择举报理由", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());
        // Selection is single: picking row 2 clears row 1, and tapping a selected row clears it.
        row(rv, 1).performClick();
        assertEquals("0100", selected(rv));
        row(rv, 2).performClick();
        assertEquals("0010", selected(rv));
        row(rv, 2).performClick();
        assertEquals("0000", selected(rv));
        // With everything cleared submit is refused again.
        click(report, R.id.report_submit);
        assertEquals("请选择举报理由", ShadowToast.getTextOfLatestToast());
        row(rv, 3).performClick();
        // With one reason picked submit shows a confirmation toast and closes the screen.
        click(report, R.id.report_submit);
        assertEquals("已反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());

        // Built without an intent; the back button alone closes it.
        ReportActivity other = Robolectric.buildActivity(ReportActivity.class).setup().get();
        click(other, R.id.report_back);
        assertTrue(other.isFinishing());
    }

    @Test
    public void searchActivityCancelCloses() {
        // The search box is shown on open, and cancel closes the screen.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertTrue(search.findViewById(R.id.search_edit).isShown());
        click(search, R.id.search_cancel);
        assertTrue(search.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in and opens the main screen, which keeps the community's id. */
    private static void signInToCommunity() {
        Robolectric.buildActivity(MainActivity.class, signIn()).setup();
    }

    /** Signs in, opens the main screen's community tab and selects its Groups page. */
    private static GroupsFragment openGroups() {
        // Uses a fresh sign-in intent; the overload takes one so a refused open can reuse it.
        return openGroups(signIn());
    }

    /** Opens the main screen the sign-in gave, its community tab, and selects its Groups page. */
    private static GroupsFragment openGroups(Intent signedIn) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
        ViewPager pager = main.findViewById(R.id.community_vp);
        waitUntil(() -> pager.getAdapter() != null);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        // Finds the Groups page by type and selects its tab, so the tab's index may change without
        // breaking this.
        for (int i = 0; i < pages.getCount(); i++) {
            if (pages.getItem(i) instanceof GroupsFragment) {
                ((TabLayout) main.findViewById(R.id.community_tab)).getTabAt(i).select();
                GroupsFragment page = (GroupsFragment) pages.getItem(i);
                waitUntil(() -> page.getView() != null);
                return page;
            }
        }
        // Reached only when no page of the adapter is a GroupsFragment.
        throw new AssertionError("the community tab has no Groups page");
    }

    /** Waits until the view shows a picture fetched from the server, not a bundled drawable. */
    private static void waitForFetchedImage(ImageView view) {
        waitUntil(() -> {
            // Each check first runs 50 ms of main-looper work so pending image callbacks can set
            // the drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // -1 means the drawable was not created from a resource, so it came from a fetched
            // image.
            return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
        });
    }

    /** Whether the refresh layout (the SmartRefreshLayout stand-in) has a load-more running, which ignores pulls. */
    private static boolean loadingMore(View refreshLayout) {
        try {
            // Reads SmartRefreshLayout's private loading field by reflection; a missing field
            // fails the test as an AssertionError.
            Field loading = SmartRefreshLayout.class.getDeclaredField("loading");
            loading.setAccessible(true);
            return loading.getBoolean(refreshLayout);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void addGroup(String name, String creator) {
        synchronized (server.state()) {
            State.Group g = new State.Group();
            // The id comes from the name's hash, so two groups of the same name get the same id.
            g.id = "gt" + name.hashCode();
            g.communityid = "c1";
            g.groupname = name;
            g.grouplogo = "";
            g.creator = creator;
            // Created now, so it is newer than every seeded group and a pull down brings it first.
            g.createtime = System.currentTimeMillis();
            server.state().groups.add(g);
        }
    }

    /** Opens the group's chat board while the backend refuses the session, so its first load fails. */
    private static MessageBoardActivity openBoardRefused(String groupId) {
        // The group id also serves as the board's title.
        return setUpRefused(MessageBoardActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessageBoardActivity.class)
                .putExtra("groupName", groupId).putExtra("grouplogo", "").putExtra("groupId", groupId));
    }

    private static void addMessage(String group, String creator, String text, long createtime) {
        synchronized (server.state()) {
            State.Msg m = new State.Msg();
            // The id comes from the text's hash, so equal texts give equal ids.
            m.id = "at" + text.hashCode();
            m.groupid = group;
            m.creator = creator;
            m.message = text;
            m.createtime = createtime;
            server.state().messages.add(m);
        }
    }

    /** A real PNG picture in the app's cache directory. */
    private static File pngFile() throws Exception {
        // A 16 × 16 red PNG written to a fixed name, replacing any earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the logo and answers the picker the way PictureSelector does, with the given file. */
    private static void pickImage(AddGroupActivity add, File file) {
        click(add, R.id.add_group_avatar);
        // Answers the picker the avatar tap started with the file as a PNG.
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, picked(file, "image/png"));
    }

    /** Which report reasons are shown selected, as 0/1 per row. */
    private static String selected(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < itemCount(rv); i++) {
            // A row counts as selected when its background colour equals darker_gray; the
            // background must be a ColorDrawable for the cast.
            int color = ((ColorDrawable) row(rv, i).getBackground()).getColor();
            s.append(color == rv.getContext().getColor(android.R.color.darker_gray) ? '1' : '0');
        }
        return s.toString();
    }
}
