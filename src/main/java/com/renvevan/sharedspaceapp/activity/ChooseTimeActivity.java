/*
 * Lets a user pick half-hour slots between 8:00 and 23:00 on one of several days for one
 * reservable resource, greys out past and already-booked slots, shows a price on each slot, books
 * the picks and posts the charge. onCreate runs initVar, initView (which builds the three slot
 * grids through initList), initData (which loads existing bookings) and getPriceData (whose reply
 * feeds initPricesData and then updatePrice). Slot tags 1 to 30 run across the three rows, and
 * slot n starts at todayEight plus (n-1) times 30 minutes; that one rule links button state,
 * prices, selection and submission. Selected tags collect in tags and their prices in money;
 * onClick groups the tags into runs of consecutive slots and sends one reservation per run. Each
 * reply posts to handler, which waits for the last reply, shows a summary and then posts the
 * charge.
 */
package com.renvevan.sharedspaceapp.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.LoginResponse;
import com.renvevan.sharedspaceapp.bean.NewTrendRequest;
import com.renvevan.sharedspaceapp.bean.NewTrendResponse;
import com.renvevan.sharedspaceapp.bean.PriceRequest;
import com.renvevan.sharedspaceapp.bean.PriceResponse;
import com.renvevan.sharedspaceapp.bean.ReStateRequest;
import com.renvevan.sharedspaceapp.bean.ReStateResponse;
import com.renvevan.sharedspaceapp.bean.RoomTimeBean;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoLayoutActivity;
import com.zhy.autolayout.utils.AutoUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 预约选择时间页面：按所选日期展示 8:00~23:00（30 分钟一格）的时间段，
 * 页面分为上(8:00~12:00)、中(12:00~18:00)、下(18:00~23:00)三排，按钮上标注价格。
 * 用户可多选时段提交预约，连续时段合并为一次预约，全部返回后按预约成功的时段扣款。
 */
public class ChooseTimeActivity extends AutoLayoutActivity implements View.OnClickListener {

    /**
     * Taken from the shared RetrofitClient and used for every request here: prices, existing
     * bookings, reservations and the final charge.
     */
    private ApiManager apiManager;

    /**
     * Read from SpUtils with an empty-string default and passed as the first argument of every
     * ApiManager call.
     */
    private String access_token;

    /**
     * ids 令牌
     */
    private String ids_tokn;

    /**
     * Running total of the prices of the selected slots. Slot clicks add or remove a price,
     * initList resets it to 0, and runs that fail to book have their slot prices taken off. The
     * handler posts whatever remains as the charge.
     */
    private int money = 0;

    /*预约的开始时间*/
    private long startTime;

    /*预约的结束时间*/
    private long endTime;

    /**
     * 日期格式
     */
    private SimpleDateFormat sdf;
    /**
     * Full date-time pattern used to turn a day plus "08:00:00" or "23:00:00" into epoch
     * milliseconds and to format reply times; characters from index 11 on are the HH:mm:ss part.
     */
    private SimpleDateFormat sdf1;

    /**
     * 后端传来的数据存放集合
     */
    private List<ReStateResponse.DataBean> dataBeanList;

    /**
     * 每天的8点到23点数据源
     */
    private List<RoomTimeBean> list1;
    /**
     * Middle row, 12:00 to 18:00, with tags 9 to 20.
     */
    private List<RoomTimeBean> list2;
    /**
     * Bottom row, 18:00 to 23:00, with tags 21 to 30.
     */
    private List<RoomTimeBean> list3;

    /**
     * 对应每格的选择标记,可能数据之间有间隔，不一定连续
     */
    private List<Integer> tags;

    /*连续的三天日期(MM-dd)*/
    private String specifiedDay, specifiedDayAfter, specifiedDayAfter2;

    /*所选日期8点的时间戳*/
    private long todayEight;

    /*所选日期23点的时间戳*/
    private long today23;

    /*按周循环的动态价格对应的星期*/
    private String week;

    /*按月循环的动态价格对应的日*/
    private String day;

    /*当前日期天数*/
    private String curDay;

    /*当前的周几*/
    private String curWeek;

    /*当前年*/
    private String year;

    /*选择的日期*/
    private String chooseDay;

    /**
     * Shows the running value of money; it is refreshed on every slot click and by initList.
     */
    private Button choose_time_money;
    private Button choose_time_submit;
    private ImageView choose_time_back;

    /**
     * One grid per row, each with three columns set up in initView.
     */
    private RecyclerView choose_time_rl1;
    private RecyclerView choose_time_rl2;
    private RecyclerView choose_time_rl3;

    /**
     * The first three buttons are labelled with three consecutive MM-dd days. The last one opens a
     * date picker that moves those labels.
     */
    private RadioButton choose_time_pre;
    private RadioButton choose_time_cur;
    private RadioButton choose_time_next;
    private RadioButton choose_time_more;
    private RadioGroup choose_time_rg;

    /**
     * Rebuilt by initList every time the day changes, so they always point at the current list1,
     * list2 and list3.
     */
    private MeetingRoomAdapter meetingRoomAdapter1;
    private MeetingRoomAdapter meetingRoomAdapter2;
    private MeetingRoomAdapter meetingRoomAdapter3;

    /**
     * 资源ID
     */
    private String reserveResourceid;
    /**
     * Number of reservation replies received for the current submit. The handler compares it with
     * arrayTagsAll.size() to find the last reply.
     */
    private int reCount = 0;
    /**
     * Runs of consecutive selected tags built in onClick. Run i is the one sent by request i, and
     * each callback reads it back by that index.
     */
    private List<List<Integer>> arrayTagsAll;
    /**
     * The run being filled while onClick walks through the sorted tags.
     */
    private List<Integer> arraySub;
    /**
     * One entry per reply, in the order the replies arrive, not the order the requests were sent.
     */
    private List<ReserResponse> reserResponseList;
    /**
     * Summary text built by the handler once every run has replied.
     */
    private StringBuilder reserResult;
    /**
     * Base price per slot from the launching intent, default 0. Every slot gets this price until
     * dynamic prices arrive or when none match the chosen day.
     */
    private int price;

    /**
     * 动态价格数据源
     */
    private List<Integer> dynamicPricesList = new ArrayList<>();
    /**
     * Price lists for specific calendar dates (loop type 4), each holding 30 values; entry i
     * belongs to dynamicSDate entry i.
     */
    private List<List<Integer>> dynamicSPricesList = new ArrayList<>();
    /**
     * Zero-padded MM-dd strings for the type 4 entries, compared with chooseDay in updatePrice.
     */
    private List<String> dynamicSDate = new ArrayList<>();
    /*按周、按月循环的每条价格对应的星期或日：第 i 条的 30 个价格在 dynamicPricesList 的第 i 段*/
    private List<String> dynamicLoopDays = new ArrayList<>();
    /**
     * Loop type (1, 2 or 3) of the last weekly, monthly or daily entry parsed; 0 means none
     * arrived, so updatePrice keeps the base prices apart from type 4 dates.
     */
    private int priceType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_time);
        // The order matters: initVar sets the dates and day bounds that initView and initData
        // read, and initView creates the adapters that initData and the price update change.
        // getPriceData goes last because its reply writes into lists that must already exist.
        initVar();
        initView();
        initData();
        getPriceData();
    }

    //----------------------------------------------初始化--------------------------------------------------------------

    /**
     * 初始化全局成员变量：变量意义可看开头注释
     */
    private void initVar() {
        // The resource to book and its base slot price both come from the Intent that started this
        // screen.
        reserveResourceid = getIntent().getStringExtra("reserveResourceid");
        price = getIntent().getIntExtra("price", 0);
        apiManager = RetrofitClient.getInstance().getApiManager();
        // Both tokens come from shared preferences and default to an empty string when missing.
        access_token = SpUtils.getString(this, "access_token", "");
        ids_tokn = SpUtils.getString(this, "ids_token", "");
        dataBeanList = new ArrayList<>();
        tags = new ArrayList<>();

        // Today's date starts as the selected day.
        Date date = new Date();
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        specifiedDay = sdf.format(date);
        // Keeps the first five characters, the four-digit year plus its trailing dash, so that
        // later code can append a month and day straight after it.
        year = specifiedDay.substring(0, 5);
        sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Epoch bounds of today's booking window. If parsing fails they stay 0.
            todayEight = sdf1.parse(specifiedDay + " 08:00:00").getTime();
            today23 = sdf1.parse(specifiedDay + " 23:00:00").getTime();
        } catch (ParseException e) {

            e.printStackTrace();
        }

        // The next two days are computed from the full yyyy-MM-dd string before it is cut down, so
        // Calendar handles month and year rollover.
        specifiedDayAfter = getSpecifiedDayAfter(specifiedDay);
        specifiedDayAfter2 = getSpecifiedDayAfter(specifiedDayAfter);
        // substring(5) drops "yyyy-" and leaves the MM-dd text shown on the radio buttons.
        specifiedDay = specifiedDay.substring(5);
        specifiedDayAfter = specifiedDayAfter.substring(5);
        specifiedDayAfter2 = specifiedDayAfter2.substring(5);

        list1 = new ArrayList<>();
        list2 = new ArrayList<>();
        list3 = new ArrayList<>();
    }

    /**
     * Last non-empty price list the server returned.
     */
    List<PriceResponse.DataBean.ListBean> priceBeanList = new ArrayList<>();

    /**
     * 获取动态价格数据
     */
    private void getPriceData() {
        // Asynchronous request; Retrofit on Android calls these callbacks on the main thread, so
        // they can change views directly. A reply with an empty list is ignored, and the base
        // prices stay.
        apiManager.getDynamicprice(access_token, new PriceRequest(reserveResourceid)).enqueue(new retrofit2.Callback<PriceResponse>() {
            @Override
            public void onResponse(Call<PriceResponse> call, Response<PriceResponse> response) {
                // The HTTP status and the code inside the body are checked separately; only when
                // both are 200 is the list used, otherwise the server's errMsg is shown.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        if (response.body().getCode() == 200) {
                            if (response.body().getData().getList().size() > 0) {
                                priceBeanList.clear();
                                priceBeanList.addAll(response.body().getData().getList());
                                initPricesData(priceBeanList);
                            }
                        } else {
                            ToastUtil.showShortToast(response.body().getErrMsg());
                        }
                    }
                } else {
                    ToastUtil.showShortToast("未知错误");
                }
            }

            @Override
            public void onFailure(Call<PriceResponse> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }

    /**
     * Each entry's price field is a comma-separated list of half-hour prices counted from
     * midnight. Only indices 16 to 45 are kept, 30 values that line up with tags 1 to 30. Example:
     * index 16 is 8:00 to 8:30 and index 45 is 22:30 to 23:00. Types 1 to 3 append to one shared
     * list in entry order, and type 4 keeps a list per date.
     */
    private void initPricesData(List<PriceResponse.DataBean.ListBean> list) {
        dynamicPricesList.clear();
        dynamicSPricesList.clear();
        dynamicLoopDays.clear();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getLooptype() == 1) {
                // Daily loop: the same 30 prices apply to every day.
                priceType = 1;
                String[] nn = list.get(i).getPrice().split(",");
                for (int k = 0; k < nn.length; k++) {
                    //每小时两段，只取下标16~45，对应8点到23点的价格
                    if (k >= 16 && k <= 45)
                        dynamicPricesList.add(Integer.parseInt(nn[k]));
                }
            } else if (list.get(i).getLooptype() == 2) {
                priceType = 2;
                int month = list.get(i).getMonth();
                int day = list.get(i).getDay();
                // year already ends in a dash, so this builds yyyy-M-d. The month and day are not
                // padded, and a numeric parse with the "yyyy-MM-dd" pattern still accepts them.
                // The weekday name is stored at the same index as the 30-price block this entry
                // adds.
                week = getWeek(year + month + "-" + day);
                dynamicLoopDays.add(week);
                String[] nn = list.get(i).getPrice().split(",");
                for (int k = 0; k < nn.length; k++) {
                    if (k >= 16 && k <= 45)
                        dynamicPricesList.add(Integer.parseInt(nn[k]));
                }
            } else if (list.get(i).getLooptype() == 3) {
                priceType = 3;
                int day = list.get(i).getDay();
                // Pads to two digits so the value matches curDay, which comes from the dd part of
                // an MM-dd label. Example: day 5 becomes "05".
                if (day < 10) {
                    this.day = "0" + day;
                } else {
                    this.day = "" + day;
                }
                dynamicLoopDays.add(this.day);
                String[] nn = list.get(i).getPrice().split(",");
                for (int k = 0; k < nn.length; k++) {
                    if (k >= 16 && k <= 45)
                        dynamicPricesList.add(Integer.parseInt(nn[k]));
                }
            }
            // A separate if, not part of the else-if chain, so specific-date entries are collected
            // whatever priceType becomes.
            if (list.get(i).getLooptype() == 4) {
                int month = list.get(i).getMonth();
                int day = list.get(i).getDay();
                // Builds a zero-padded MM-dd key comparable with chooseDay; month 3 and day 7 give
                // "03-07".
                if (month < 10 && day >= 10) {
                    dynamicSDate.add("0" + month + "-" + day);
                } else if (month >= 10 && day < 10) {
                    dynamicSDate.add(month + "-0" + day);
                } else if (month < 10 && day < 10) {
                    dynamicSDate.add("0" + month + "-0" + day);
                } else {
                    dynamicSDate.add(month + "-" + day);
                }
                String[] nn = list.get(i).getPrice().split(",");
                List<Integer> priceList = new ArrayList<>();
                for (int k = 0; k < nn.length; k++) {
                    if (k >= 16 && k <= 45)
                        priceList.add(Integer.parseInt(nn[k]));
                }
                dynamicSPricesList.add(priceList);
            }
        }
        // Applies the parsed prices to the day that is selected now.
        updatePrice();
    }

    /**
     * 初始化3排数据：RecyclerView
     */
    private void initList() {
        //重建的时段都未选：清掉之前（别的日期）所选的时段和金额
        tags.clear();
        money = 0;
        // The null check is needed because initView calls initList before it looks up
        // choose_time_money.
        if (choose_time_money != null) {
            choose_time_money.setText("总金额：" + money);
        }
        // Each slot starts unchecked, enabled and at the base price. Tag n covers the half hour
        // starting (n-1) times 30 minutes after 8:00.
        list1.clear();
        list1.add(new RoomTimeBean("8:00~8:30", false, 1, true, price));
        list1.add(new RoomTimeBean("8:30~9:00", false, 2, true, price));
        list1.add(new RoomTimeBean("9:00~9:30", false, 3, true, price));
        list1.add(new RoomTimeBean("9:30~10:00", false, 4, true, price));
        list1.add(new RoomTimeBean("10:00~10:30", false, 5, true, price));
        list1.add(new RoomTimeBean("10:30~11:00", false, 6, true, price));
        list1.add(new RoomTimeBean("11:00~11:30", false, 7, true, price));
        list1.add(new RoomTimeBean("11:30~12:00", false, 8, true, price));
        // A new adapter is set each time so the grid binds to the rebuilt list and no old button
        // state is left over.
        meetingRoomAdapter1 = new MeetingRoomAdapter(R.layout.item_meet_room, list1);
        choose_time_rl1.setAdapter(meetingRoomAdapter1);

        list2.clear();
        // The tags carry on from the top row, so the three rows form one unbroken series from 1 to
        // 30. updateBtnPrices and onClick both depend on that.
        list2.add(new RoomTimeBean("12:00~12:30", false, 9, true, price));
        list2.add(new RoomTimeBean("12:30~13:00", false, 10, true, price));
        list2.add(new RoomTimeBean("13:00~13:30", false, 11, true, price));
        list2.add(new RoomTimeBean("13:30~14:00", false, 12, true, price));
        list2.add(new RoomTimeBean("14:00~14:30", false, 13, true, price));
        list2.add(new RoomTimeBean("14:30~15:00", false, 14, true, price));
        list2.add(new RoomTimeBean("15:00~15:30", false, 15, true, price));
        list2.add(new RoomTimeBean("15:30~16:00", false, 16, true, price));
        list2.add(new RoomTimeBean("16:00~16:30", false, 17, true, price));
        list2.add(new RoomTimeBean("16:30~17:00", false, 18, true, price));
        list2.add(new RoomTimeBean("17:00~17:30", false, 19, true, price));
        list2.add(new RoomTimeBean("17:30~18:00", false, 20, true, price));
        meetingRoomAdapter2 = new MeetingRoomAdapter(R.layout.item_meet_room, list2);
        choose_time_rl2.setAdapter(meetingRoomAdapter2);

        list3.clear();
        // Last row; tag 30 ends exactly at 23:00, which is today23.
        list3.add(new RoomTimeBean("18:00~18:30", false, 21, true, price));
        list3.add(new RoomTimeBean("18:30~19:00", false, 22, true, price));
        list3.add(new RoomTimeBean("19:00~19:30", false, 23, true, price));
        list3.add(new RoomTimeBean("19:30~20:00", false, 24, true, price));
        list3.add(new RoomTimeBean("20:00~20:30", false, 25, true, price));
        list3.add(new RoomTimeBean("20:30~21:00", false, 26, true, price));
        list3.add(new RoomTimeBean("21:00~21:30", false, 27, true, price));
        list3.add(new RoomTimeBean("21:30~22:00", false, 28, true, price));
        list3.add(new RoomTimeBean("22:00~22:30", false, 29, true, price));
        list3.add(new RoomTimeBean("22:30~23:00", false, 30, true, price));
        meetingRoomAdapter3 = new MeetingRoomAdapter(R.layout.item_meet_room, list3);
        choose_time_rl3.setAdapter(meetingRoomAdapter3);
    }

    /**
     * 从后端获取当前预约数据然后根据预约情况更新按钮状态
     * 查看当前时间是否是操作日期，是则更新已过去的按钮为灰色
     */
    private void initData() {
        // Compares the real clock with the selected day's window. Only when now lies inside that
        // window, meaning the selected day is today, are the earlier slots greyed and bookings
        // loaded from now on. Example: at 10:15, tags 1 to 5 (start times 8:00 to 10:00) are
        // disabled and getData starts at 10:15.
        curTime = System.currentTimeMillis();
        if (curTime > today23 || curTime < todayEight) {
            //当前时间不在所选日期8点到23点之间，加载全天数据
            getData(todayEight, today23);
        } else {
            //加载已过去的灰色开关
            updateBtnState(curTime);
            //加载已预约的时段
            getData(curTime, today23);
        }
    }

    /**
     * 调用后端获得数据集合并更新按钮状态
     *
     * @param start 开始时间(时间戳)
     * @param end   结束时间(时间戳)
     */
    private void getData(long start, long end) {
        // The reply arrives after initList has built the rows, and each booking it returns
        // disables the slots that fall fully inside it. Every successful reply replaces
        // dataBeanList.
        Call<ReStateResponse> call = apiManager.getReStateList(access_token, new ReStateRequest(reserveResourceid, start, end));
        call.enqueue(new retrofit2.Callback<ReStateResponse>() {
            @Override
            public void onResponse(retrofit2.Call<ReStateResponse> call, Response<ReStateResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        if (response.body().getCode() == 200) {
                            if (response.body().getData() != null) {
                                dataBeanList.clear();
                                dataBeanList.addAll(response.body().getData());
                                // Each booked interval is matched against all 30 slots.
                                for (int i = 0; i < dataBeanList.size(); i++) {
                                    long startdatetime = dataBeanList.get(i).getStartdatetime();
                                    long finishdatetime = dataBeanList.get(i).getFinishdatetime();
                                    updateBtnState(startdatetime, finishdatetime);
                                }
                            }
                        } else {
                            ToastUtil.showShortToast(response.body().getErrMsg());
                        }
                    }
                } else {
                    ToastUtil.showShortToast("未知错误");
                }
            }

            @Override
            public void onFailure(Call<ReStateResponse> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }

    /**
     * 将开始时间不晚于当前时间的时段按钮置为不可选（灰色）
     *
     * @param curTime 当前时间
     */
    private void updateBtnState(long curTime) {
        // A slot's start is todayEight plus (tag-1) times 1,800,000 ms. The product stays within
        // int range, since 29 × 1,800,000 = 52,200,000. Example: tag 5 starts at todayEight +
        // 7,200,000, which is 10:00. Using <= also disables a slot that starts exactly at curTime.
        for (int i = 0; i < list1.size(); i++) {
            long tagTime = todayEight + (list1.get(i).getTag() - 1) * 1800 * 1000;
            if (tagTime <= curTime) {
                list1.get(i).setEnabled(false);
            }
        }
        // Tells the grid to rebind, so convert shows the greyed state and drops the click
        // listener.
        meetingRoomAdapter1.notifyDataSetChanged();
        for (int i = 0; i < list2.size(); i++) {
            long tagTime = todayEight + (list2.get(i).getTag() - 1) * 1800 * 1000;
            if (tagTime <= curTime) {
                list2.get(i).setEnabled(false);
            }
        }
        meetingRoomAdapter2.notifyDataSetChanged();
        for (int i = 0; i < list3.size(); i++) {
            long tagTime = todayEight + (list3.get(i).getTag() - 1) * 1800 * 1000;
            if (tagTime <= curTime) {
                list3.get(i).setEnabled(false);
            }
        }
        meetingRoomAdapter3.notifyDataSetChanged();
    }

    /**
     * 将完全落在指定时间段内的时段按钮置为不可选（灰色）
     *
     * @param start 开始区间点
     * @param end   结束区间点
     */
    private void updateBtnState(long start, long end) {
        // A slot is disabled only when both its start and its end lie inside [start, end].
        // Example: a 9:00 to 10:00 booking disables tag 3 (9:00 to 9:30) and tag 4 (9:30 to
        // 10:00). Tag 2 ends at 9:00 but starts before 9:00, so it stays enabled.
        for (int i = 0; i < list1.size(); i++) {
            long tagTime = todayEight + (list1.get(i).getTag() - 1) * 1800 * 1000;
            long tagTime2 = todayEight + (list1.get(i).getTag()) * 1800 * 1000;
            if (tagTime >= start && tagTime2 <= end) {
                list1.get(i).setEnabled(false);
            }
        }
        // Each row's adapter is told to rebind after its list changes.
        meetingRoomAdapter1.notifyDataSetChanged();
        for (int i = 0; i < list2.size(); i++) {
            long tagTime = todayEight + (list2.get(i).getTag() - 1) * 1800 * 1000;
            long tagTime2 = todayEight + (list2.get(i).getTag()) * 1800 * 1000;
            if (tagTime >= start && tagTime2 <= end) {
                list2.get(i).setEnabled(false);
            }
        }
        meetingRoomAdapter2.notifyDataSetChanged();
        for (int i = 0; i < list3.size(); i++) {
            long tagTime = todayEight + (list3.get(i).getTag() - 1) * 1800 * 1000;
            long tagTime2 = todayEight + (list3.get(i).getTag()) * 1800 * 1000;
            if (tagTime >= start && tagTime2 <= end) {
                list3.get(i).setEnabled(false);
            }
        }
        meetingRoomAdapter3.notifyDataSetChanged();
    }


    /**
     * 通过指定的日期求前一天
     *
     * @param specifiedDay ：当前的日期
     * @return :前一天的日期
     */
    public static String getSpecifiedDayBefore(String specifiedDay) {
        // The date is parsed and the DATE field is set to one less; Calendar rolls this back
        // across month and year ends. The result is formatted as yyyy-MM-dd.
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        c.set(Calendar.DATE, day - 1);
        String dayBefore = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        return dayBefore;
    }

    /**
     * The "yyyy-" of a day shown as "MM-dd": the coming days run into the next year after December.
     */
    private String yearOf(String monthDay) {
        // year.substring(0, 4) drops the trailing dash. MM-dd strings are zero padded, so
        // comparing them as text follows calendar order. A label earlier than today's MM-dd, such
        // as a January day while today is in late December, must belong to next year.
        int thisYear = Integer.parseInt(year.substring(0, 4));
        return (monthDay.compareTo(sdf.format(new Date()).substring(5)) < 0 ? thisYear + 1 : thisYear) + "-";
    }

    /**
     * 通过指定日期求后一天
     *
     * @param specifiedDay 当前日期
     * @return 后一天的日期
     */
    public static String getSpecifiedDayAfter(String specifiedDay) {
        // Setting DATE to one past the month's last day rolls Calendar into the next month, and
        // into the next year after December. The result is formatted as yyyy-MM-dd.
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        c.set(Calendar.DATE, day + 1);
        String dayAfter = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        return dayAfter;
    }

    /**
     * 初始化设置各控件
     */
    private void initView() {
        // Each row is a three-column grid with nested scrolling turned off, so the grids don't
        // scroll on their own inside the page.
        choose_time_rl1 = findViewById(R.id.choose_time_rl1);
        choose_time_rl1.setNestedScrollingEnabled(false);
        choose_time_rl1.setLayoutManager(new GridLayoutManager(this, 3));
        choose_time_rl2 = findViewById(R.id.choose_time_rl2);
        choose_time_rl2.setNestedScrollingEnabled(false);
        choose_time_rl2.setLayoutManager(new GridLayoutManager(this, 3));
        choose_time_rl3 = findViewById(R.id.choose_time_rl3);
        choose_time_rl3.setNestedScrollingEnabled(false);
        choose_time_rl3.setLayoutManager(new GridLayoutManager(this, 3));
        // Runs before the money button is looked up, which is why initList checks
        // choose_time_money for null.
        initList();
        choose_time_back = findViewById(R.id.choose_time_back);
        choose_time_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        choose_time_pre = findViewById(R.id.choose_time_pre);
        choose_time_cur = findViewById(R.id.choose_time_cur);
        choose_time_next = findViewById(R.id.choose_time_next);
        choose_time_more = findViewById(R.id.choose_time_more);
        choose_time_rg = findViewById(R.id.choose_time_rg);
        choose_time_money = findViewById(R.id.choose_time_money);

        // The three buttons show today and the next two days as MM-dd.
        choose_time_pre.setText(specifiedDay);
        choose_time_cur.setText(specifiedDayAfter);
        choose_time_next.setText(specifiedDayAfter2);

        choose_time_submit = (Button) findViewById(R.id.choose_time_submit);
        choose_time_submit.setOnClickListener(this);
        // When the group starts with the first day checked, no change event fires, so the day
        // fields are set here. todayEight and today23 already hold today's window from initVar.
        if (choose_time_rg.getCheckedRadioButtonId() == R.id.choose_time_pre) {
            chooseDay = choose_time_pre.getText().toString().trim();
            String mDate = yearOf(chooseDay) + chooseDay;
            curWeek = getWeek(mDate);
            // Characters from index 3 of MM-dd are the two-digit day.
            curDay = chooseDay.substring(3);
        }
        // Each day case works out chooseDay, its weekday, its day of month and its 8:00 and 23:00
        // bounds, with the year taken from yearOf. It then rebuilds the rows, which clears the
        // selection and the total, reloads bookings and reapplies prices. initList must come
        // first, because initData and updatePrice both write into the rows it creates.
        choose_time_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.choose_time_cur:
                        chooseDay = choose_time_cur.getText().toString().trim();
                        String mDate = yearOf(chooseDay) + chooseDay;
                        curWeek = getWeek(mDate);
                        curDay = chooseDay.substring(3);
                        Log.d("chooseTime", chooseDay + "-" + curWeek + "-" + curDay);
                        try {
                            // yearOf puts the correct year before the label, so days shown after a
                            // December rollover get next year's timestamps.
                            todayEight = sdf1.parse(yearOf(chooseDay) + chooseDay + " 08:00:00").getTime();
                            today23 = sdf1.parse(yearOf(chooseDay) + chooseDay + " 23:00:00").getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        initList();
                        initData();
                        updatePrice();
                        break;

                    case R.id.choose_time_next:
                        chooseDay = choose_time_next.getText().toString().trim();
                        String mDate1 = yearOf(chooseDay) + chooseDay;
                        curWeek = getWeek(mDate1);
                        curDay = chooseDay.substring(3);
                        Log.d("chooseTime", chooseDay + "-" + curWeek + "-" + curDay);
                        try {
                            todayEight = sdf1.parse(yearOf(chooseDay) + chooseDay + " 08:00:00").getTime();
                            today23 = sdf1.parse(yearOf(chooseDay) + chooseDay + " 23:00:00").getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        initList();
                        initData();
                        updatePrice();
                        break;

                    case R.id.choose_time_pre:
                        chooseDay = choose_time_pre.getText().toString().trim();
                        String mDate2 = yearOf(chooseDay) + chooseDay;
                        curWeek = getWeek(mDate2);
                        curDay = chooseDay.substring(3);
                        Log.d("chooseTime", chooseDay + "-" + curWeek + "-" + curDay);
                        try {
                            todayEight = sdf1.parse(yearOf(chooseDay) + chooseDay + " 08:00:00").getTime();
                            today23 = sdf1.parse(yearOf(chooseDay) + chooseDay + " 23:00:00").getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        initList();
                        initData();
                        updatePrice();
                        break;

                    // The picker moves all three labels so the picked day comes first. Checking
                    // the first button then moves the group off this button, and that runs the
                    // first-day case with the new labels.
                    case R.id.choose_time_more:
                        Calendar selectCalendar = Calendar.getInstance();
                        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                selectCalendar.set(Calendar.YEAR, year);
                                selectCalendar.set(Calendar.MONTH, monthOfYear);
                                selectCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // DatePicker months are 0-based, so one is added before building
                                // the text.
                                int month = monthOfYear + 1;
                                String mDate;
                                // Pads month and day so mDate is yyyy-MM-dd and chooseDay later
                                // matches the MM-dd keys in dynamicSDate.
                                if (month < 10 && dayOfMonth >= 10) {
                                    mDate = year + "-" + "0" + month + "-" + dayOfMonth;
                                } else if (month >= 10 && dayOfMonth < 10) {
                                    mDate = year + "-" + month + "-" + "0" + dayOfMonth;
                                } else if (month < 10 && dayOfMonth < 10) {
                                    mDate = year + "-" + "0" + month + "-" + "0" + dayOfMonth;
                                } else {
                                    mDate = year + "-" + month + "-" + dayOfMonth;
                                }
                                curWeek = getWeek(mDate);
                                // Not padded here; the first-day case replaces it with the padded
                                // dd from the new label.
                                curDay = "" + dayOfMonth;
                                chooseDay = mDate.substring(5);
                                specifiedDay = mDate;
                                // The next two days are computed from the full yyyy-MM-dd before
                                // the year is cut off, as in initVar.
                                specifiedDayAfter = getSpecifiedDayAfter(specifiedDay);
                                specifiedDayAfter2 = getSpecifiedDayAfter(specifiedDayAfter);
                                specifiedDay = specifiedDay.substring(5);
                                specifiedDayAfter = specifiedDayAfter.substring(5);
                                specifiedDayAfter2 = specifiedDayAfter2.substring(5);
                                choose_time_pre.setText(specifiedDay);
                                choose_time_cur.setText(specifiedDayAfter);
                                choose_time_next.setText(specifiedDayAfter2);
                                choose_time_pre.setChecked(true);
                            }
                        };
                        int year = selectCalendar.get(Calendar.YEAR);
                        int month = selectCalendar.get(Calendar.MONTH);
                        int day = selectCalendar.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(ChooseTimeActivity.this,
                                onDateSetListener, year, month, day);
                        // The negative button gets an empty label and a listener that does
                        // nothing.
                        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        datePickerDialog.show();
                        DatePicker datePicker = datePickerDialog.getDatePicker();
                        // Limits the picker to a range from now to six days ahead. 6 × 24 × 60 ×
                        // 60 × 1000 = 518,400,000 ms, which still fits an int.
                        datePicker.setMaxDate(System.currentTimeMillis() + 6 * 24 * 60 * 60 * 1000);
                        datePicker.setMinDate(System.currentTimeMillis());
                        break;
                }
            }
        });

        // Only fires for slots whose button convert registered, so past or booked slots cannot be
        // picked. A click toggles the slot: its price is added to or taken from money, and its tag
        // is added to or removed from tags. The clicked button's background is set directly, so no
        // rebind is needed. Example: two slots at 20 give 40, and unchecking one gives 20.
        choose_time_rl1.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int
                    position) {
                if (view.getId() == R.id.item_meet_btn) {
                    Button clickBtn = view.findViewById(R.id.item_meet_btn);
                    if (list1.get(position).isChecked()) {
                        // When the total is already 0, unchecking leaves it at 0 and subtracts
                        // nothing.
                        if (money == 0) {
                            money = 0;
                        } else {
                            money = money - list1.get(position).getPrice();
                        }
                        list1.get(position).setChecked(false);
                        clickBtn.setBackgroundResource(R.drawable.meeting_unchecked);
                        // The iterator removes every entry equal to this slot's tag, so tags holds
                        // no copy of an unchecked slot.
                        for (Iterator<Integer> iterator = tags.iterator(); iterator.hasNext(); ) {
                            int cur = iterator.next();
                            if (cur == list1.get(position).getTag()) {
                                iterator.remove();
                            }
                        }
                    } else {
                        money += list1.get(position).getPrice();
                        list1.get(position).setChecked(true);
                        clickBtn.setBackgroundResource(R.drawable.meeting_checked);
                        tags.add(list1.get(position).getTag());
                    }
                    choose_time_money.setText("总金额：" + money);
                }
            }
        });

        // Same toggle logic for the middle row, using list2.
        choose_time_rl2.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int
                    position) {
                if (view.getId() == R.id.item_meet_btn) {
                    Button clickBtn = view.findViewById(R.id.item_meet_btn);
                    if (list2.get(position).isChecked()) {
                        if (money == 0) {
                            money = 0;
                        } else {
                            money = money - list2.get(position).getPrice();
                        }
                        list2.get(position).setChecked(false);
                        clickBtn.setBackgroundResource(R.drawable.meeting_unchecked);
                        for (Iterator<Integer> iterator = tags.iterator(); iterator.hasNext(); ) {
                            int cur = iterator.next();
                            if (cur == list2.get(position).getTag()) {
                                iterator.remove();
                            }
                        }
                    } else {
                        money += list2.get(position).getPrice();
                        list2.get(position).setChecked(true);
                        clickBtn.setBackgroundResource(R.drawable.meeting_checked);
                        tags.add(list2.get(position).getTag());
                    }
                    choose_time_money.setText("总金额：" + money);
                }
            }
        });

        // Same toggle logic for the bottom row, using list3; this row writes the total with a
        // different label prefix.
        choose_time_rl3.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int
                    position) {
                if (view.getId() == R.id.item_meet_btn) {
                    Button clickBtn = view.findViewById(R.id.item_meet_btn);
                    if (list3.get(position).isChecked()) {
                        if (money == 0) {
                            money = 0;
                        } else {
                            money = money - list3.get(position).getPrice();
                        }
                        list3.get(position).setChecked(false);
                        clickBtn.setBackgroundResource(R.drawable.meeting_unchecked);
                        for (Iterator<Integer> iterator = tags.iterator(); iterator.hasNext(); ) {
                            int cur = iterator.next();
                            if (cur == list3.get(position).getTag()) {
                                iterator.remove();
                            }
                        }
                    } else {
                        money += list3.get(position).getPrice();
                        list3.get(position).setChecked(true);
                        clickBtn.setBackgroundResource(R.drawable.meeting_checked);
                        tags.add(list3.get(position).getTag());
                    }
                    choose_time_money.setText("扣款金额：" + money);
                }
            }
        });
    }

    /**
     * Types 2 and 3 look up the selected weekday or day of month. The i-th match uses the i-th
     * block of 30 prices, so i = 2 uses indices 60 to 89. If nothing matches, the prices stay as
     * they are, which after initList is the base price. Specific-date lists are applied last, so a
     * matching date overrides any loop price.
     */
    private void updatePrice() {
        if (priceType == 1) {
            updateBtnPrices(dynamicPricesList);
        } else if (priceType == 2) {
            int i = dynamicLoopDays.indexOf(curWeek);
            if (i >= 0) {
                updateBtnPrices(dynamicPricesList.subList(i * 30, i * 30 + 30));
            }
        } else if (priceType == 3) {
            int i = dynamicLoopDays.indexOf(curDay);
            if (i >= 0) {
                updateBtnPrices(dynamicPricesList.subList(i * 30, i * 30 + 30));
            }
        }
        for (int i = 0; i < dynamicSDate.size(); i++) {
            if (dynamicSDate.get(i).equals(chooseDay)) {
                updateBtnPrices(dynamicSPricesList.get(i));
            }
        }
    }

    /**
     * 动态设置价格
     *
     * @param dynamicPricesList 按时段顺序排列的价格集合
     */
    private void updateBtnPrices(List<Integer> dynamicPricesList) {
        // Splits the 30 prices into 8, 12 and 10 to match the three rows in tag order. The list
        // must hold at least 30 values, or subList throws IndexOutOfBoundsException.
        List<Integer> pricesList1 = dynamicPricesList.subList(0, list1.size());
        List<Integer> pricesList2 = dynamicPricesList.subList(list1.size(), list1.size() + list2.size());
        List<Integer> pricesList3 = dynamicPricesList.subList(list1.size() + list2.size(), list1.size() + list2.size() + list3.size());
        for (int i = 0; i < list1.size(); i++) {
            list1.get(i).setPrice(pricesList1.get(i));
        }
        meetingRoomAdapter1.notifyDataSetChanged();
        for (int i = 0; i < list2.size(); i++) {
            list2.get(i).setPrice(pricesList2.get(i));
        }
        meetingRoomAdapter2.notifyDataSetChanged();
        for (int i = 0; i < list3.size(); i++) {
            list3.get(i).setPrice(pricesList3.get(i));
        }
        meetingRoomAdapter3.notifyDataSetChanged();
    }

    /**
     * 根据日期(yyyy-MM-dd)获取星期名称
     */
    public static String getWeek(String date) {
        // Parses yyyy-MM-dd and formats it with "EEEE", the full weekday name in the default
        // locale. The stored loop weekdays and curWeek both come from here, so they compare equal
        // as strings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            d = format.parse(date);
        } catch (ParseException e) {
            ToastUtil.showShortToast("输入的日期格式不合理！");
            e.printStackTrace();
        }
        format = new SimpleDateFormat("EEEE");
        return format.format(d);

    }


    //--------------------------按钮的选中和未选中背景---------------------------
    class MeetingRoomAdapter extends BaseQuickAdapter<RoomTimeBean, BaseViewHolder> {


        /**
         * Binds each RoomTimeBean to the button in item_meet_room.
         */
        public MeetingRoomAdapter(int layoutResId, List<RoomTimeBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // AutoUtils scales the item view for the autolayout base class before it is wrapped in
            // a holder.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);
        }

        @Override
        protected void convert(BaseViewHolder helper, RoomTimeBean item) {
            if (item != null) {
                Button meetBtn = helper.getView(R.id.item_meet_btn);
                // The button shows the time range on one line and the price on the next.
                meetBtn.setText(item.getTxt() + "\n" + item.getPrice() + "点");
                // Only enabled slots register a child click listener, so the listeners in initView
                // never receive clicks from past or booked slots. Disabled slots get the greyed
                // background and are switched off.
                if (item.isEnabled()) {
                    meetBtn.setEnabled(true);
                    if (!item.isChecked()) {
                        meetBtn.setBackgroundResource(R.drawable.meeting_unchecked);
                    } else {
                        meetBtn.setBackgroundResource(R.drawable.meeting_checked);
                    }
                    helper.addOnClickListener(R.id.item_meet_btn);
                } else {
                    meetBtn.setEnabled(false);
                    meetBtn.setBackgroundResource(R.drawable.meeting_enabled);
                }
            }
        }
    }

    /**
     * Clock reading taken by the most recent initData call.
     */
    private long curTime;

    /**
     * 将选中的时段按连续性拆分，每段连续时间提交一次预约
     */
    @Override
    public void onClick(View v) {
        // Per-submit state is reset before the id check, so every submit starts with no runs, no
        // results and a zero reply count.
        arrayTagsAll = new ArrayList<>();
        arraySub = new ArrayList<>();
        reserResponseList = new ArrayList<>();
        reCount = 0;
        try {
            // Recomputes the selected day's 8:00 timestamp; with the HH pattern a one-digit hour
            // such as "8" still parses.
            todayEight = sdf1.parse(yearOf(chooseDay) + chooseDay + " " + "8:00:00").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (v.getId() != R.id.choose_time_submit) {
            return;
        }
        // Sorting makes consecutive tags sit next to each other. Example: tags [3,4,5,9,10] become
        // the runs [3,4,5] and [9,10], and [3,4,9] becomes [3,4] and [9]. With no tags, no run is
        // built and no request is sent.
        Collections.sort(tags);
        if (tags.size() == 1) {
            arraySub.add(tags.get(0));
            arrayTagsAll.add(arraySub);
        } else {
            for (int i = 0; i < tags.size(); i++) {
                if (!arraySub.contains(tags.get(i))) {
                    arraySub.add(tags.get(i));
                }
                if (i + 1 == tags.size()) {
                    // On the last tag: if it follows the previous one it is already in the run, so
                    // the run is closed; otherwise it was just added as a run of its own.
                    if (tags.get(i) - tags.get(i - 1) == 1) {
                        if (!arraySub.contains(tags.get(i))) {
                            arraySub.add(tags.get(i));
                        }
                        arrayTagsAll.add(arraySub);
                    } else {
                        arrayTagsAll.add(arraySub);
                        arraySub = new ArrayList<>();
                    }
                } else {
                    // Pulls the next tag into the current run when it is one greater; otherwise
                    // the run is closed and a new one begins.
                    if (tags.get(i + 1) - tags.get(i) == 1) {
                        arraySub.add(tags.get(i + 1));
                    } else {
                        arrayTagsAll.add(arraySub);
                        arraySub = new ArrayList<>();
                    }
                }
            }
        }

        for (int i = 0; i < arrayTagsAll.size(); i++) {
            List<Integer> list = arrayTagsAll.get(i);
            if (list.size() > 1) {
                // A run covers the start of its first slot to the end of its last slot. Example:
                // run [3,4,5] gives todayEight + 3,600,000 to todayEight + 9,000,000, which is
                // 9:00 to 10:30, and run [7] gives 11:00 to 11:30.
                startTime = todayEight + (list.get(0) - 1) * 1800 * 1000;
                endTime = todayEight + list.get(list.size() - 1) * 1800 * 1000;
            } else if (list.size() == 1) {
                startTime = todayEight + (list.get(0) - 1) * 1800 * 1000;
                endTime = todayEight + (list.get(0) * 1800 * 1000);
            }
            Call<LoginResponse> call = apiManager.doReservation(access_token, new ReStateRequest(reserveResourceid, startTime, endTime));
            // Captures this run's index, since startTime and endTime are overwritten by later
            // passes of the loop before any reply arrives.
            final int run = i;
            Log.d("3894920580235", startTime + "");
            Log.d("3894920580235", endTime + "");
            call.enqueue(new retrofit2.Callback<LoginResponse>() {

                @Override
                public void onResponse(retrofit2.Call<LoginResponse> call, final Response<LoginResponse> response) {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            // Skips replies that arrive after the handler has reset arrayTagsAll
                            // to null.
                            if (arrayTagsAll != null && arrayTagsAll.size() > 0) {
                                // The run's times are worked out again from its own tags, because
                                // the shared fields now hold the last run's values.
                                List<Integer> list = arrayTagsAll.get(run);
                                if (list.size() > 1) {
                                    startTime = todayEight + (list.get(0) - 1) * 1800 * 1000;
                                    endTime = todayEight + list.get(list.size() - 1) * 1800 * 1000;
                                } else if (list.size() == 1) {
                                    startTime = todayEight + (list.get(0) - 1) * 1800 * 1000;
                                    endTime = todayEight + list.get(0) * 1800 * 1000;
                                }
                                // Index 11 onward of the formatted timestamp is HH:mm:ss, used in
                                // the summary.
                                String startTimeStr = sdf1.format(new Date(startTime)).substring(11);
                                String endTimeStr = sdf1.format(new Date(endTime)).substring(11);
                                // Counts only replies that have a body, so the handler's total
                                // check sees each answered run once.
                                reCount++;
                                reserResponseList.add(new ReserResponse(response.body().getCode(), startTimeStr, endTimeStr));
                                // For a refused run, the current price of each slot whose tag is
                                // in the run is taken off money, so only the slots that were
                                // booked are charged.
                                if (response.body().getCode() != 200) {
                                    //预约失败的时段不扣款
                                    for (List<RoomTimeBean> slots : Arrays.asList(list1, list2, list3)) {
                                        for (RoomTimeBean slot : slots) {
                                            if (list.contains(slot.getTag())) {
                                                money -= slot.getPrice();
                                            }
                                        }
                                    }
                                }

                                // Posts the reply count to the handler, which acts only when the
                                // count reaches the number of runs.
                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.arg1 = reCount;
                                handler.sendMessage(msg);
                            }

                        }
                    } else {
                        ToastUtil.showShortToast("未知错误");
                        // The button is enabled again so the user can retry.
                        choose_time_submit.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<LoginResponse> call, Throwable t) {
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                    // Same as above: the button is enabled again after a network failure.
                    choose_time_submit.setEnabled(true);
                }
            });
        }
        //提交的时段全部返回（或有一段出错）前不能再次提交
        choose_time_submit.setEnabled(arrayTagsAll.isEmpty());
    }

    /**
     * A Handler made with no Looper argument runs on the thread that creates the activity, the
     * main thread, so it can change views. Only the message whose count equals the number of runs
     * goes on. It builds the summary in arrival order, clears the selection and run state, and
     * enables submit again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) {
                // arg1 is the reply count, so this is true only once, for the last reply.
                if (msg.arg1 == arrayTagsAll.size()) {
                    reserResult = new StringBuilder();
                    for (int i = 0; i < reserResponseList.size(); i++) {
                        ReserResponse cur = reserResponseList.get(i);
                        if (cur.code == 200) {
                            reserResult.append(cur.startTimeStr + "~" + cur.endTimeStr + ":预约成功\n");
                        } else {
                            reserResult.append(cur.startTimeStr + "~" + cur.endTimeStr + ":预约失败\n");
                        }
                    }
                    ToastUtil.showLongToast(reserResult.toString());
                    // Clearing tags stops the next submit from sending these slots again, but the
                    // buttons keep their checked look until the rows are rebuilt.
                    tags.clear();
                    arrayTagsAll = null;
                    arraySub = null;
                    reCount = 0;
                    choose_time_submit.setEnabled(true);
                    // Posts the remaining money as the charge, already reduced by refused runs. On
                    // success the amount is shown, money is zeroed and the screen closes; on
                    // failure the screen stays open.
                    apiManager.newTrend(access_token, new NewTrendRequest(money, ids_tokn, "预约会议室扣款", "APP_ID_PLACEHOLDER"))
                            .enqueue(new retrofit2.Callback<NewTrendResponse>() {
                                @Override
                                public void onResponse(retrofit2.Call<NewTrendResponse> call, Response<NewTrendResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().isSuccess()) {
                                                ToastUtil.showShortToast("扣款：" + money);
                                                money = 0;
                                                finish();
                                            } else {
                                                ToastUtil.showShortToast(response.body().getMessage().toString());
                                            }
                                        }
                                    } else {
                                        ToastUtil.showShortToast("未知错误");
                                    }
                                }

                                @Override
                                public void onFailure(retrofit2.Call<NewTrendResponse> call, Throwable t) {
                                    ToastUtil.showShortToast("服务器连接失败");
                                    t.printStackTrace();
                                }
                            });
                }
            }
        }
    };

    /**
     * One run's result: the server's code and its HH:mm:ss start and end, read by the handler to
     * write the success or failure line.
     */
    class ReserResponse {
        public int code;
        public String startTimeStr;
        public String endTimeStr;

        public ReserResponse(int code, String startTimeStr, String endTimeStr) {
            this.code = code;
            this.startTimeStr = startTimeStr;
            this.endTimeStr = endTimeStr;
        }
    }
}
