/*
 * Drives the signed-in main screen's community pager under Robolectric against the stub server,
 * checking what each tab shows, how its lists page by pull, and how flags, comments, publishing
 * and collections reach the server and the screen. Each test begins with openTab, which builds
 * MainActivity from the sign-in intent and stores it in main; select, pageAt, openPublish, send
 * and write all read that field, so openTab must run first. Server state is read through onServer
 * and changed through addTrend, both holding the lock on server.state(), so a read or a change
 * here never interleaves with another block that takes that lock.
 */
package com.renvevan.sharedspaceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.luck.picture.lib.config.PictureConfig;
import com.renvevan.sharedspaceapp.activity.CollectListActivity;
import com.renvevan.sharedspaceapp.activity.CollectsActivity;
import com.renvevan.sharedspaceapp.activity.ImagePreviewActivity;
import com.renvevan.sharedspaceapp.activity.MainActivity;
import com.renvevan.sharedspaceapp.activity.PublishActivity;
import com.renvevan.sharedspaceapp.fragment.community.GroupsFragment;
import com.renvevan.sharedspaceapp.utils.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stubserver.State;

/**
 * The community tab (its pager, My QR, the Trends, Activities and Business lists), publishing and collections against
 * the stub backend, with the rules the lists rest on (paging by cursor, flag toggles).
 */
public class CommunityTest extends AppTest {

    /**
     * Set by openTab and null before it; every helper that finds views or starts screens through
     * the main screen dereferences it.
     */
    private MainActivity main;

    @Test
    public void communityTabShowsTheCommunityItsFiveTabsAndAQrCodeOfTheToken() {
        // Index 0 is the My QR page, so its view is kept for the QR check below.
        View qrPage = openTab(0);
        // The yellow bar carries the signed-in community's name.
        assertEquals("海南新天地", ((TextView) main.findViewById(R.id.yellow_bar_txt)).getText().toString());
        TabLayout tabs = main.findViewById(R.id.community_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // The five titles in pager order; the list and Groups checks below rely on this order
        // (Trends 1, Activities 2, Business 3, Groups 4).
        assertEquals(Arrays.asList("My QR", "Trends", "Activities", "Business", "Groups"), titles);
        ImageView qr = qrPage.findViewById(R.id.qr_img);
        // The QR bitmap appears after the page is shown, so the decode below waits until the
        // drawable is a BitmapDrawable.
        waitUntil(() -> qr.getDrawable() instanceof BitmapDrawable);
        // The encoded text must equal the access token the sign-in stored in shared preferences.
        assertEquals(SpUtils.getString(main, "access_token", ""), qrText(qr));
        // Entry i belongs to tab i + 1; each list must reach exactly ten rows, the size of a first
        // page.
        int[] lists = {R.id.trends_rl, R.id.activities_rl, R.id.business_rl};
        for (int i = 0; i < lists.length; i++) {
            list(select(i + 1), lists[i], 10);
        }
        // Groups is reached by index as well as checked by type, so a reordered pager fails here.
        View groups = select(4);
        assertTrue(pageAt(4) instanceof GroupsFragment);
        assertTrue(groups.findViewById(R.id.group_rl).isShown());
        // the pager keeps one page either side: the pages it tore down load again when shown
        ImageView qrAgain = select(0).findViewById(R.id.qr_img);
        waitUntil(() -> qrAgain.getDrawable() instanceof BitmapDrawable);
        for (int i = 0; i < lists.length; i++) {
            list(select(i + 1), lists[i], 10);
        }
        // Groups also shows its first ten again after its view came back.
        list(select(4), R.id.group_rl, 10);
    }

    @Test
    public void listsLoadByPullAfterAFailedFirstLoadAndPullAgainAfterAFailedPull() {
        openTab(0);
        // Each pair is the list id and its refresh layout id, in tab order.
        int[][] ids = {{R.id.trends_rl, R.id.trends_sr}, {R.id.activities_rl, R.id.activities_sr}, {R.id.business_rl, R.id.business_sr}};
        for (int i = 0; i < ids.length; i++) {
            int tab = i + 1;
            boolean down = i > 0; // Trends pulls up first, the others down
            // The first load of each page happens while requests are refused, so the list starts
            // empty.
            refused(() -> select(tab));
            RecyclerView rv = pageAt(tab).getView().findViewById(ids[i][0]);
            View refresh = pageAt(tab).getView().findViewById(ids[i][1]);
            // Both directions are pulled while refused; afterwards a plain pull in the page's
            // first direction must still load the first ten.
            refusedPull(refresh, true);
            refusedPull(refresh, false);
            pull(refresh, down);
            waitUntil(() -> itemCount(rv) == 10);
            if (!down) {
                // Trends' second pull is down, which only brings posts newer than the top one, so
                // a post dated a second ahead is added: 10 + 1 = 11 rows; the other pages pull up
                // for two older posts: 10 + 2 = 12.
                addTrend("new", System.currentTimeMillis() + 1000);
            }
            pull(refresh, !down);
            waitUntil(() -> itemCount(rv) == (down ? 12 : 11));
        }
    }

    @Test
    public void trendsShowPostsAndPullDownLoadsNewerAndPullUpOlderByCursor() {
        View page = openTab(1);
        // The first page is the ten newest posts; row 0 is post n25.
        RecyclerView rv = list(page, R.id.trends_rl, 10);
        View first = row(rv, 0);
        assertEquals("test", text(first, R.id.item_trend_name));
        long updated = onServer(s -> s.newsItem("n25").lastupdatetime);
        // Trends shows the full date and time of the post's last update, not of its creation.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(updated)), text(first, R.id.item_trend_date));
        assertEquals("【动态分享第1条内容】", text(first, R.id.item_trend_title));
        // Post n25 carries three thumbnails.
        assertEquals(3, images(first, R.id.item_trend_icons).size());
        // Row 0 starts unliked (like64); row 1 starts collected (keeps64), which the toggle test
        // depends on.
        assertEquals(R.drawable.like64, icon(first, R.id.item_trend_like));
        assertEquals(R.drawable.keeps64, icon(row(rv, 1), R.id.item_trend_collect));

        View refresh = page.findViewById(R.id.trends_sr);
        // A pull up fetches older posts after the last row: the two remaining ones take the list
        // from 10 to 12, the twelfth post last.
        pull(refresh, false);
        waitUntil(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals("【动态分享第12条内容】", text(row(rv, 11), R.id.item_trend_title));

        // Each added trend is dated k seconds after now, so it is newer than everything shown and
        // a pull down must put it on top.
        long now = System.currentTimeMillis();
        for (int k = 1; k <= 2; k++) {
            addTrend("new" + k, now + k * 1000);
            pull(refresh, true);
            // Copied into a local so the lambda can capture it: 13 rows after the first pull down,
            // 14 after the second.
            int size = 12 + k;
            waitUntil(() -> rv.getAdapter().getItemCount() == size);
            assertEquals("【new" + k + "】", text(row(rv, 0), R.id.item_trend_title));
        }
        // Each pull down brought only the one new post, so new2, new1 and then the former first
        // row follow in that order with nothing repeated.
        assertEquals("【new1】", text(row(rv, 1), R.id.item_trend_title));
        assertEquals("【动态分享第1条内容】", text(row(rv, 2), R.id.item_trend_title));
    }

    @Test
    public void trendsLikeAndCollectToggleOnTheServerAndTheIcon() {
        RecyclerView rv = list(openTab(1), R.id.trends_rl, 10);
        // First pass turns like and collect on, second turns them off; each tap must change both
        // the icon and the server's set for u1.
        for (boolean on : new boolean[] {true, false}) {
            flip(rv, 0, R.id.item_trend_like, on ? R.drawable.likes64 : R.drawable.like64);
            assertEquals(on, onServer(s -> s.newsItem("n25").likes.contains("u1")));
            flip(rv, 0, R.id.item_trend_collect, on ? R.drawable.keeps64 : R.drawable.keep64);
            assertEquals(on, onServer(s -> s.newsItem("n25").collects.containsKey("u1")));
        }
        // a post collected before starts as collected: the first tap uncollects it
        flip(rv, 1, R.id.item_trend_collect, R.drawable.keep64);
        // After that tap the server no longer has u1 among n26's collectors.
        assertFalse(onServer(s -> s.newsItem("n26").collects.containsKey("u1")));
    }

    @Test
    public void trendsCommentReplyToOthersAndDeleteOwnComment() {
        View page = openTab(1);
        RecyclerView rv = list(page, R.id.trends_rl, 10);
        // The comment button opens the page's comment bar; send then checks its hint is the plain
        // comment one.
        tapChild(rv, 0, R.id.item_trend_comment);
        send(page, "评论", "写得好");
        // A top-level comment is shown as "name: text" under its post.
        waitUntil(() -> comments(rv, 0).contains("test: 写得好"));
        // A comment on the post itself is stored with an empty replytarget.
        assertTrue(onServer(s -> s.comments.stream().anyMatch(c -> c.targetid.equals("n25") && c.creator.equals("u1")
                && c.content.equals("写得好") && c.replytarget.isEmpty())));

        // Row 1 comes with two comments; tapping the other user's comment turns the bar into a
        // reply to that user, shown as "me 回复 them: text".
        waitUntil(() -> comments(rv, 1).size() == 2);
        comment(rv, 1, "alice: 很棒的动态分享！").performClick();
        send(page, "回复alice:", "谢谢");
        waitUntil(() -> comments(rv, 1).contains("test 回复 alice: 谢谢"));
        // The reply is stored against post n26 with the other user's id u2 as replytarget.
        assertTrue(onServer(s -> s.comments.stream().anyMatch(c -> c.targetid.equals("n26") && c.replytarget.equals("u2")
                && c.content.equals("谢谢"))));

        waitUntil(() -> comments(rv, 2).size() == 2);
        // Tapping the user's own reply opens the delete popup instead of the reply bar.
        comment(rv, 2, "test 回复 alice: 谢谢支持").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.popup_tv_delete).performClick();
        // After the delete only the other user's comment remains, the popup is dismissed and
        // comment m17 is gone from the server.
        waitUntil(() -> comments(rv, 2).equals(Arrays.asList("alice: 很棒的动态分享！")));
        assertFalse(popup.isShowing());
        assertFalse(onServer(s -> s.comments.stream().anyMatch(c -> c.id.equals("m17"))));
    }

    @Test
    public void commentsStillTakeTapsAfterADeleteOrAReplyAndAFirstCommentShows() {
        openTab(0);
        // Per tab: list, comment button, comment edit, submit button, and the id of the comment
        // list inside a row.
        int[][] ids = {
                {R.id.trends_rl, R.id.item_trend_comment, R.id.trend_edit_comment, R.id.trend_submit_comment, R.id.trend_comment_rl},
                {R.id.activities_rl, R.id.item_act_comment, R.id.act_edit_comment, R.id.act_submit_comment, R.id.item_act_commentrl},
                {R.id.business_rl, R.id.item_bus_comment, R.id.business_edit, R.id.business_add, R.id.item_bus_commentrl}};
        for (int i = 0; i < ids.length; i++) {
            int[] id = ids[i];
            View page = select(i + 1);
            RecyclerView rv = list(page, id[0], 10);
            // row 2 holds alice's comment and the user's reply to it; row 3 has no comments
            waitUntil(() -> inner(rv, 2, id[4]).getChildCount() == 2);
            // Row 2's second line is the user's own reply, so the tap opens the delete popup.
            inner(rv, 2, id[4]).getChildAt(1).performClick();
            latestPopup().getContentView().findViewById(R.id.popup_tv_delete).performClick();
            waitUntil(() -> inner(rv, 2, id[4]).getChildCount() == 1);
            // The remaining line is the other user's, so tapping it must still open the reply bar
            // after the delete rebuilt the row.
            inner(rv, 2, id[4]).getChildAt(0).performClick();
            write(page, id[2], id[3], "好的");
            waitUntil(() -> inner(rv, 2, id[4]).getChildCount() == 2);
            // The just-sent reply is the user's own again and must open the popup; cancelling
            // leaves it in place.
            inner(rv, 2, id[4]).getChildAt(1).performClick();
            assertTrue(latestPopup().isShowing());
            latestPopup().getContentView().findViewById(R.id.popup_tv_cancel).performClick();
            // Row 3 had no comments, so a first one must appear as the only line.
            tapChild(rv, 3, id[1]);
            write(page, id[2], id[3], "沙发");
            waitUntil(() -> inner(rv, 3, id[4]).getChildCount() == 1);
        }
    }

    @Test
    public void publishingAPickedImageOrVideoAgainAfterAFailedPublishPostsItOnce() throws Exception {
        openTab(0);
        for (String mime : new String[] {"image/png", "video/mp4"}) {
            PublishActivity publish = openPublishWith(mime);
            type(publish, R.id.publish_title, "再发一次");
            // Counts taken before submitting, to tell the upload's arrival and the final post
            // apart.
            int files = onServer(s -> s.files.size());
            int posts = onServer(s -> s.news.size());
            click(publish, R.id.publish_submit);
            // the upload lands; the publish that follows its reply is refused
            for (int t = 0; onServer(s -> s.files.size()) == files; t++) {
                assertTrue(t < 500);
                Thread.sleep(20);
            }
            refused(() -> { });
            // The file ids present after the refused attempt, so the retry's file can be told
            // apart from them.
            Set<String> uploaded = onServer(s -> new HashSet<>(s.files.keySet()));
            tap(publish.findViewById(R.id.publish_submit));
            waitForToast("动态发布成功");
            State.News post = onServer(s -> s.news.get(s.news.size() - 1));
            assertEquals(posts + 1, (int) onServer(s -> s.news.size()));
            // A video post lists its file under videoIDs, an image post under imgIDs.
            List<String> ids = mime.startsWith("video") ? post.videoIDs : post.imgIDs;
            assertEquals(1, ids.size());
            // The post holds exactly one file and it is not one uploaded before the retry: the
            // retry uploaded again and the post names only that upload.
            assertFalse(uploaded.contains(ids.get(0)));
        }
    }

    @Test
    public void aDoubleTapOnSubmitUploadsAndPublishesOnce() throws Exception {
        openTab(0);
        int posts = onServer(s -> s.news.size());
        int files = onServer(s -> s.files.size());
        PublishActivity text = openPublish();
        type(text, R.id.publish_title, "只发一次");
        // Two taps on submit before any reply arrives.
        tap(text.findViewById(R.id.publish_submit));
        tap(text.findViewById(R.id.publish_submit));
        waitForToast("动态发布成功");
        PublishActivity publish = openPublishWith("image/png");
        type(publish, R.id.publish_title, "带图只发一次");
        // Clears the first toast so the wait below needs a fresh one from the image publish.
        ShadowToast.reset();
        tap(publish.findViewById(R.id.publish_submit));
        tap(publish.findViewById(R.id.publish_submit));
        waitForToast("动态发布成功");
        // Gives a second request, if one was sent, time to reach the server before counting.
        idleFor(300);
        // Two taps each round still give one post per round (2 posts) and one uploaded file for
        // the image round only.
        assertEquals(posts + 2, (int) onServer(s -> s.news.size()));
        assertEquals(files + 1, (int) onServer(s -> s.files.size()));
    }

    @Test
    public void tappingAPostsImageOpensThePreviewAtThatImageWithItsDots() {
        RecyclerView rv = list(openTab(1), R.id.trends_rl, 10);
        // Taps the second thumbnail, index 1, of post n25.
        tapChild(rv, images(row(rv, 0), R.id.item_trend_icons).get(1));
        Intent intent = waitForStart(main);
        // Every entry of imageList is a file fetch URL on the stub server; index 1 names file f2.
        assertEquals(server.url() + "soapi/oss/get?fileid=f2&style=", intent.getStringArrayListExtra("imageList").get(1));
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        // The preview opens at the tapped image, index 1.
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.imageBrowseViewPager)).getCurrentItem());
        LinearLayout dots = preview.findViewById(R.id.main_linear);
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 3; i++) {
            // One dot per image, and only the current one, index 1, is enabled.
            assertEquals(i == 1, dots.getChildAt(i).isEnabled());
        }
    }

    @Test
    public void activitiesJoinAndLeaveSwitchTheButtonAndCountAndAnImageTapOpensThePreview() {
        RecyclerView rv = list(openTab(2), R.id.activities_rl, 10);
        // First tap joins (button "已加入", count 1), second leaves (button "Join", count 0).
        String[][] states = {{"已加入", "1人加入活动"}, {"Join", "0人加入活动"}};
        for (String[] want : states) {
            tapChild(rv, 0, R.id.item_btn_join);
            waitUntil(() -> want[0].equals(text(row(rv, 0), R.id.item_btn_join)));
            assertEquals(want[1], text(row(rv, 0), R.id.act_join_count));
            // The server's joins for n1 hold u1 exactly when the button shows joined.
            assertEquals(want[0].equals("已加入"), onServer(s -> s.newsItem("n1").joins.contains("u1")));
        }
        // The third image, index 2, must become the preview's start position.
        tapChild(rv, images(row(rv, 0), R.id.item_act_icons).get(2));
        Intent intent = waitForStart(main);
        assertEquals(ImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("start_item_image_position", -1));
    }

    @Test
    public void businessContactAndUndoSwitchTheButtonAndTheServer() {
        RecyclerView rv = list(openTab(3), R.id.business_rl, 10);
        // First tap marks n13 contacted by u1 on the server, second undoes it; the button text
        // follows each time.
        for (String want : new String[] {"已联系", "Contact"}) {
            tapChild(rv, 0, R.id.item_bus_contact);
            waitUntil(() -> want.equals(text(row(rv, 0), R.id.item_bus_contact)));
            assertEquals(want.equals("已联系"), onServer(s -> s.newsItem("n13").contacts.contains("u1")));
        }
    }

    @Test
    public void publishingTextOnlyPutsThePostInTrendsAndEmptyTextIsRefused() {
        openTab(0);
        PublishActivity publish = openPublish();
        // Submitting with no text is refused locally with a toast.
        click(publish, R.id.publish_submit);
        waitForToast("请输入文字内容");
        // 36 is the seeded post count, so the refusal sent nothing.
        assertEquals(36, (int) onServer(s -> s.news.size()));
        type(publish, R.id.publish_title, "大家好");
        click(publish, R.id.publish_submit);
        waitForToast("动态发布成功");
        assertTrue(publish.isFinishing());
        // A text-only post is stored as type 3 by u1 in c1, its content prefixed "content:" and
        // with no images.
        assertTrue(onServer(s -> s.news.stream().anyMatch(n -> n.type == 3 && n.creator.equals("u1") && n.communityid.equals("c1")
                && n.content.equals("content:大家好") && n.imgIDs.isEmpty())));
        // Trends still shows ten rows, the new post first, its title wrapped in 【】 and its image
        // grid hidden.
        View row = row(list(select(1), R.id.trends_rl, 10), 0);
        assertEquals("【content:大家好】", text(row, R.id.item_trend_title));
        assertEquals(View.GONE, row.findViewById(R.id.item_trend_icons).getVisibility());
    }

    @Test
    public void publishingWithAPickedImageUploadsItAndThePostShowsIt() throws Exception {
        openTab(0);
        PublishActivity publish = openPublish();
        File png = new File(publish.getCacheDir(), "picked.png");
        // A real 40 × 30 PNG, so the uploaded bytes can be compared with the file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        RecyclerView grid = publish.findViewById(R.id.publish_video_rl);
        // Lets the grid lay out, since findViewHolderForAdapterPosition has no holder before
        // layout.
        settle();
        // the picker takes no tap within 800 ms (of the real clock) of the last one
        Thread.sleep(800);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(publish).getNextStartedActivityForResult();
        // The first cell starts the picker with PictureConfig.CHOOSE_REQUEST.
        assertEquals(PictureConfig.CHOOSE_REQUEST, picker.requestCode);
        shadowOf(publish).receiveResult(picker.intent, Activity.RESULT_OK, picked(png, "image/png"));
        // After the picked file is returned the grid holds two cells.
        assertEquals(2, grid.getAdapter().getItemCount());
        type(publish, R.id.publish_title, "看图");
        click(publish, R.id.publish_submit);
        waitForToast("动态发布成功");
        // The newest post's first image id names the file the upload stored.
        String fileId = onServer(s -> s.news.get(s.news.size() - 1).imgIDs.get(0));
        // The stored bytes are exactly the PNG written above.
        assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), onServer(s -> s.files.get(fileId).bytes)));
        View row = row(list(select(1), R.id.trends_rl, 10), 0);
        assertEquals("【content:看图】", text(row, R.id.item_trend_title));
        List<ImageView> shown = images(row, R.id.item_trend_icons);
        assertEquals(1, shown.size());
        // The single thumbnail gets a drawable once the fetched image arrives.
        waitUntil(() -> shown.get(0).getDrawable() != null);
    }

    @Test
    public void collectionsListEachKindOfCollectedPostAndTheArrowOpensThePost() {
        signIn();
        CollectListActivity collects = Robolectric.buildActivity(CollectListActivity.class).setup().get();
        RecyclerView rv = collects.findViewById(R.id.bill_detail_rl);
        int[] tabs = {R.id.bill_detail_t, R.id.bill_detail_a, R.id.bill_detail_b};
        String[] titles = {"title:动态分享 2", "title:社区活动 2", "title:商务合作 2"};
        // Tabs t, a and b each list the one collected post of that kind, title prefixed "title:".
        for (int i = 0; i < 3; i++) {
            click(collects, tabs[i]);
            String title = titles[i];
            // The adapter is null until the first reply, hence the null check before counting.
            waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1
                    && text(row(rv, 0), R.id.item_col_title).equals(title));
        }
        // Still on the business tab, so the arrow opens post n14.
        tapChild(rv, 0, R.id.item_col_arrow);
        Intent intent = waitForStart(collects);
        CollectsActivity post = Robolectric.buildActivity(CollectsActivity.class, intent).setup().get();
        long updated = onServer(s -> s.newsItem("n14").lastupdatetime);
        View screen = post.getWindow().getDecorView();
        assertEquals("alice", text(screen, R.id.cols_name));
        // This screen shows the date only, unlike Trends' date and time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(updated)), text(screen, R.id.cols_date));
        assertEquals("title:商务合作 2", text(screen, R.id.cols_title));
        assertEquals("content:商务合作第2条内容", text(screen, R.id.cols_content));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in, opens the main screen and selects the community page's tab at index; returns that page's view. */
    private View openTab(int index) {
        // Must run before any other helper here, since they read main.
        main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        // The pager's adapter is attached after the main screen is built, so select would fail
        // before this.
        waitUntil(() -> ((ViewPager) main.findViewById(R.id.community_vp)).getAdapter() != null);
        return select(index);
    }

    /** Opens the publish screen by intent (nothing in the app starts it). */
    private PublishActivity openPublish() {
        // The main screen serves as the intent's context, so openTab must have run.
        return Robolectric.buildActivity(PublishActivity.class, new Intent(main, PublishActivity.class)).setup().get();
    }

    /** Opens the publish screen and picks a 3-byte file of the mime type through its first grid cell. */
    private PublishActivity openPublishWith(String mime) throws Exception {
        // the picker takes no tap within 800 ms (of the real clock) of the last one
        Thread.sleep(800);
        // The sleep comes before building the screen so the first-cell tap below is not swallowed.
        PublishActivity publish = openPublish();
        File file = new File(publish.getCacheDir(), "picked");
        // A three-byte file is enough since only the mime type decides image or video here.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        settle();
        ((RecyclerView) publish.findViewById(R.id.publish_video_rl)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Answers the picker's pending start with the file, as a picker result.
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(file, mime));
        return publish;
    }

    /**
     * Selects the tab and waits for the page's view, which exists only while the pager keeps that
     * page.
     */
    private View select(int index) {
        ((TabLayout) main.findViewById(R.id.community_tab)).getTabAt(index).select();
        waitUntil(() -> pageAt(index).getView() != null);
        return pageAt(index).getView();
    }

    private Fragment pageAt(int index) {
        // Relies on getItem handing back the fragment the pager shows, since callers read its
        // view.
        return ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.community_vp)).getAdapter()).getItem(index);
    }

    /**
     * Waits for exactly size rows, so a list that loads more than expected never matches.
     */
    private static RecyclerView list(View page, int id, int size) {
        RecyclerView rv = page.findViewById(id);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == size);
        return rv;
    }

    private static int icon(View row, int id) {
        // The id of the resource the row's icon drawable was created from.
        return drawableResourceId(row.findViewById(id));
    }

    /** Taps the icon id in row i and waits until it shows want. */
    private static void flip(RecyclerView rv, int i, int id, int want) {
        // Tapping alone is not enough: the icon changes only after the server's reply, so this
        // waits for want.
        tapChild(rv, i, id);
        waitUntil(() -> icon(row(rv, i), id) == want);
    }

    /** The thumbnails a row's MultiImageView shows. */
    private static List<ImageView> images(View row, int id) {
        List<ImageView> out = new ArrayList<>();
        ViewGroup grid = row.findViewById(id);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup line = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < line.getChildCount(); c++) {
                if (line.getChildAt(c) instanceof ImageView) {
                    out.add((ImageView) line.getChildAt(c));
                }
            }
        }
        return out;
    }

    /** The comment lines under post i of the Trends list. */
    private static List<String> comments(RecyclerView rv, int i) {
        // Reads only the attached children of the inner list, each a TextView.
        List<String> out = new ArrayList<>();
        RecyclerView inner = row(rv, i).findViewById(R.id.trend_comment_rl);
        for (int k = 0; k < inner.getChildCount(); k++) {
            out.add(((TextView) inner.getChildAt(k)).getText().toString());
        }
        return out;
    }

    private static View comment(RecyclerView rv, int i, String line) {
        // The line must be shown in that row; the returned view is the one whose text matches it.
        return ((RecyclerView) row(rv, i).findViewById(R.id.trend_comment_rl)).getChildAt(comments(rv, i).indexOf(line));
    }

    /** Types into the open comment bar of the Trends page (once its keyboard is up) and sends. */
    private void send(View page, String hint, String text) {
        // Checks the bar is open with the expected hint, waits for the soft keyboard, then
        // submits; the bar must close afterwards.
        EditText edit = page.findViewById(R.id.trend_edit_comment);
        assertTrue(edit.isShown());
        assertEquals(hint, edit.getHint().toString());
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        waitUntil(() -> shadowOf(imm).isSoftInputVisible());
        edit.setText(text);
        page.findViewById(R.id.trend_submit_comment).performClick();
        assertFalse(edit.isShown());
    }

    /** The comment lines' views under the post in row i, in the list view id of that row. */
    private static ViewGroup inner(RecyclerView rv, int i, int id) {
        // Reads the row's inner comment list by its per-tab id.
        return row(rv, i).findViewById(id);
    }

    private static PopupWindow latestPopup() {
        // The newest popup shown in the application, as Robolectric tracks it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types into the open comment bar with the edit id (once its keyboard is up) and taps the submit id. */
    private void write(View page, int edit, int submit, String text) {
        // Like send but for any tab's ids, without the hint check and without asserting the bar
        // closes.
        assertTrue(page.findViewById(edit).isShown());
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        waitUntil(() -> shadowOf(imm).isSoftInputVisible());
        ((EditText) page.findViewById(edit)).setText(text);
        page.findViewById(submit).performClick();
    }

    private static <T> T onServer(Function<State, T> read) {
        // Holds the lock on the shared state for the whole read, so the value read is consistent
        // with other locked blocks.
        synchronized (server.state()) {
            return read.apply(server.state());
        }
    }

    /** A newer trend someone else posts meanwhile. */
    private static void addTrend(String text, long time) {
        // id, title and content all equal text; type 3 and c1 match a trends post of this
        // community, and u2 makes it someone else's.
        synchronized (server.state()) {
            State.News n = new State.News();
            n.id = n.title = n.content = text;
            n.type = 3;
            n.communityid = "c1";
            n.creator = "u2";
            // Creation and update time are both set, so both the ordering and the shown date use
            // time.
            n.createtime = n.lastupdatetime = time;
            server.state().news.add(n);
        }
    }
}
