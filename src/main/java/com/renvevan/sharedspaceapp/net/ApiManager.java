/*
 * Declares the app's server endpoints as Retrofit calls, each of which a caller runs with execute
 * or enqueue. Relative paths resolve against the base URL of the Retrofit instance that creates
 * the implementation. Methods with a @Url parameter take their address at call time instead. Most
 * methods put the login token in an access_token header and send a request bean as the body.
 * newLogin and forgetPsd send no token, and getAliOrder sends its token in a header named token.
 */
package com.renvevan.sharedspaceapp.net;

import com.renvevan.sharedspaceapp.bean.AddGroupRequest;
import com.renvevan.sharedspaceapp.bean.AliCheckResponse;
import com.renvevan.sharedspaceapp.bean.AliOrderResponse;
import com.renvevan.sharedspaceapp.bean.AvatarResponse;
import com.renvevan.sharedspaceapp.bean.ChangePsdRequest;
import com.renvevan.sharedspaceapp.bean.ChangePsdResponse;
import com.renvevan.sharedspaceapp.bean.CollectRequest;
import com.renvevan.sharedspaceapp.bean.CollectionRequest;
import com.renvevan.sharedspaceapp.bean.CollectionResponse;
import com.renvevan.sharedspaceapp.bean.CommentRequest;
import com.renvevan.sharedspaceapp.bean.CommentResponse;
import com.renvevan.sharedspaceapp.bean.CommnityListResponse;
import com.renvevan.sharedspaceapp.bean.CommunityListRequest;
import com.renvevan.sharedspaceapp.bean.DeleteRequest;
import com.renvevan.sharedspaceapp.bean.DoCommentRequest;
import com.renvevan.sharedspaceapp.bean.DoCommentResponse;
import com.renvevan.sharedspaceapp.bean.DoMsgRequest;
import com.renvevan.sharedspaceapp.bean.DoMsgResponse;
import com.renvevan.sharedspaceapp.bean.ForgetPsdRequest;
import com.renvevan.sharedspaceapp.bean.ForgetPsdResponse;
import com.renvevan.sharedspaceapp.bean.GrSearchRequest;
import com.renvevan.sharedspaceapp.bean.GroupsRequest;
import com.renvevan.sharedspaceapp.bean.GroupsResponse;
import com.renvevan.sharedspaceapp.bean.HistoryRequest;
import com.renvevan.sharedspaceapp.bean.HistoryRequest1;
import com.renvevan.sharedspaceapp.bean.HistoryRequest2;
import com.renvevan.sharedspaceapp.bean.HistoryResponse;
import com.renvevan.sharedspaceapp.bean.IDSUerRequest;
import com.renvevan.sharedspaceapp.bean.IDSUerResponse;
import com.renvevan.sharedspaceapp.bean.JoinRequest;
import com.renvevan.sharedspaceapp.bean.LoginRequest;
import com.renvevan.sharedspaceapp.bean.LoginResponse;
import com.renvevan.sharedspaceapp.bean.MessageRequest;
import com.renvevan.sharedspaceapp.bean.MessageResponse;
import com.renvevan.sharedspaceapp.bean.MqttMsgResponse;
import com.renvevan.sharedspaceapp.bean.MqttResponse;
import com.renvevan.sharedspaceapp.bean.MsgChangeResponse;
import com.renvevan.sharedspaceapp.bean.MsgListRequest;
import com.renvevan.sharedspaceapp.bean.MsgListResponse;
import com.renvevan.sharedspaceapp.bean.NewLoginResponse;
import com.renvevan.sharedspaceapp.bean.NewTrendRequest;
import com.renvevan.sharedspaceapp.bean.NewTrendResponse;
import com.renvevan.sharedspaceapp.bean.OssUrlRequest;
import com.renvevan.sharedspaceapp.bean.PayCodeRequest;
import com.renvevan.sharedspaceapp.bean.PayCodeResponse;
import com.renvevan.sharedspaceapp.bean.PriceRequest;
import com.renvevan.sharedspaceapp.bean.PriceResponse;
import com.renvevan.sharedspaceapp.bean.ReStateRequest;
import com.renvevan.sharedspaceapp.bean.ReStateResponse;
import com.renvevan.sharedspaceapp.bean.ReceiveRequest;
import com.renvevan.sharedspaceapp.bean.ReceiveResult;
import com.renvevan.sharedspaceapp.bean.ReservationRequest;
import com.renvevan.sharedspaceapp.bean.ReservationResponse;
import com.renvevan.sharedspaceapp.bean.TrendPublishRequest;
import com.renvevan.sharedspaceapp.bean.TrendPublishResponse;
import com.renvevan.sharedspaceapp.bean.UploadFileResponse;
import com.renvevan.sharedspaceapp.bean.UserRequest;
import com.renvevan.sharedspaceapp.bean.UserResponse;
import com.renvevan.sharedspaceapp.bean.WeixinOrderResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiManager {


    //---------------------登录--------------------------

    //登陆
    @POST("clientuser/login2")
    Call<NewLoginResponse> newLogin(@Body LoginRequest request);

    //获取用户信息
    @POST("clientuser/getuserinfo")
    Call<UserResponse> getUserInfo(@Header("access_token") String access_token, @Body UserRequest request);

    //----------------------登录---------------------

    //---------------------资讯---------------------------
    @POST("news/receive2")
    Call<ReceiveResult> getReceiveData(@Header("access_token") String access_token, @Body ReceiveRequest request);

    //----------------------资讯--------------------------

    //--------------------我--IDS余额-------------------------
    @POST("idsys/userinfo")
    Call<IDSUerResponse> getIDSUerInfo(@Header("access_token") String access_token, @Body IDSUerRequest request);
    //--------------------我--IDS余额-------------------------

    //---------------------工位--------------------------


    //获取预约可用资源状态列表
    @POST("reservation/getReservableResourceState")
    Call<ReStateResponse> getReStateList(@Header("access_token") String access_token, @Body ReStateRequest request);

    //获取资源信息
    @POST("reservation/getReservableResourceInfo")
    Call<ReservationResponse> getReservationList(@Header("access_token") String access_token, @Body ReservationRequest request);
    //执行预约提交
    @POST("reservation/reserveResource")
    Call<LoginResponse> doReservation(@Header("access_token") String access_token, @Body ReStateRequest request);

    //---------------------工位--------------------------
    //----------------ids支付----------


    //扣款,产生交易记录
    @POST("idsys/newtransaction")
    Call<NewTrendResponse> newTrend(@Header("access_token") String access_token, @Body NewTrendRequest request);
    //----------------ids支付----------

    //-------------------文件上传----
    //上传图片
    @Multipart
    @POST
    Call<UploadFileResponse> uploadImageOss(@Header("access_token") String access_token, @Url String url, @Part MultipartBody.Part file, @Part("desc") RequestBody desc, @Part("mimetype") RequestBody mimetype);

    //查询支付宝订单
    @GET
    Call<AliCheckResponse> checkAliOrder(@Url String url, @Query("OrderNo") String OrderNo);

    //----------------动态列表--点赞评论------------------------------

    //获取动态评论列表
    @POST("comments/receive2")
    Call<CommentResponse> getCommentList(@Header("access_token") String access_token, @Body CommentRequest request);


    //----------------动态列表--点赞评论------------------------------

    //上传头像
    @Multipart
    @POST
    Call <AvatarResponse> uploadAvatarOss(@Header("access_token") String access_token, @Url String url, @Part MultipartBody.Part file, @Part("mimetype") RequestBody mimetype);

    //执行添加群聊
    @POST("chat/groupcreate")
    Call<LoginResponse> doAddGroup(@Header("access_token") String access_token, @Body AddGroupRequest request);

    //获取上传oss files参数
    @POST("oss/getOSSResourceURL")
    Call<LoginResponse> getOssUrl(@Header("access_token") String access_token, @Body OssUrlRequest request);

    //ids充值
    //获取TransactionToken
    @POST("idsys/gettransactiontoken")
    Call<PayCodeResponse> getPayCode(@Header("access_token") String access_token, @Body PayCodeRequest request);

    //获取微信支付二维码链接
    @GET
    Call<WeixinOrderResponse> getWeixinOrder(@Url String url, @Query("TotlePrice") int totlePrice, @Query("OrderNo") long orderNo);

    //获取支付宝订单

    @FormUrlEncoded
    @POST()
    Call<AliOrderResponse> getAliOrder(@Header("token") String accessToken,@Url String url,@Field("OrderNo")String orderNo,@Field("TotlePrice")int totlePrice,@Field("App")String app,@Field("Param")String param);


    //提交圈子评论
    @POST("comments/do")
    Call<DoCommentResponse> doComment(@Header("access_token") String access_token, @Body DoCommentRequest request);

    //取消赞
    @POST("upvote/cancel")
    Call<LoginResponse> cancelUpvote(@Header("access_token") String access_token, @Body CollectRequest request);

    //点赞
    @POST("upvote/do")
    Call<LoginResponse> doUpvote(@Header("access_token") String access_token, @Body CollectRequest request);

    //删除评论
    @POST("comments/delete")
    Call<LoginResponse> deleteComment(@Header("access_token") String access_token, @Body DeleteRequest request);



    //提交报名
    @POST
    Call<LoginResponse> doJoin(@Header("access_token") String access_token, @Url String url, @Body JoinRequest request);

    //获取群信息
    @POST("chat/grouplist")
    Call<GroupsResponse> getGroupds(@Header("access_token") String access_token, @Body GroupsRequest request);
    //获取群信息
    @POST("chat/grouplist")
    Call<GroupsResponse> searchGroups(@Header("access_token") String access_token, @Body GrSearchRequest request);

    //获取聊群天列表
    @POST("chat/groupmsglist")
    Call<MsgListResponse> getMsgList(@Header("access_token") String access_token, @Body MsgListRequest request);

    //获取MQTT消息内容
    @POST
    Call<MqttMsgResponse> getMqttMsgContent(@Header("access_token") String access_token, @Url String url);

    //执行群聊提交
    @POST("chat/groupmsgsubmit")
    Call<DoMsgResponse> doMsg(@Header("access_token") String access_token, @Body DoMsgRequest request);
    //获取社区列表
    @POST("community/list")
    Call<CommnityListResponse> getCommunityList(@Header("access_token") String access_token, @Body CommunityListRequest request);
    //执行消息读取
    @POST
    Call<MsgChangeResponse> getMsgChangeContent(@Header("access_token") String access_token, @Url String url);
    //提交收藏
    @POST("collection/do")
    Call<LoginResponse> doCollect(@Header("access_token") String access_token, @Body CollectRequest request);
    //提交取消收藏
    @POST("collection/cancel")
    Call<LoginResponse> cancelCollect(@Header("access_token") String access_token, @Body CollectRequest request);

    //获取收藏列表
    @POST("collection/getmycollections")
    Call<CollectionResponse> getCollectLists(@Header("access_token") String access_token, @Body CollectionRequest request);



    //---------------------------消息盒---------------
    //获取消息列表
    @POST("customermessage/getmessagelist")
    Call<MessageResponse> getMessageList(@Header("access_token") String access_token, @Body MessageRequest request);
    /**
     * Carries only the token header and no body parameter.
     */
    @POST("mqtt/getparams")
    Call<MqttResponse> getMqttParams(@Header("access_token") String access_token);


    //查询动态流水
    @POST("idsys/gethistory")
    Call<HistoryResponse> getHistory(@Header("access_token") String access_token, @Body HistoryRequest request);
    //查询充值流水
    @POST("idsys/gethistory")
    Call<HistoryResponse> getHistory1(@Header("access_token") String access_token, @Body HistoryRequest1 request);
    //查询交易流水
    @POST("idsys/gethistory")
    Call<HistoryResponse> getHistory2(@Header("access_token") String access_token, @Body HistoryRequest2 request);
    //忘记密码
    @POST("idsys/forgotpass")
    Call<ForgetPsdResponse> forgetPsd( @Body ForgetPsdRequest request);
    //修改密码
    @POST("idsys/resetpass")
    Call<ChangePsdResponse> changePsd(@Header("access_token") String access_token, @Body ChangePsdRequest request);
    //发布新动态
    @POST("news/publish")
    Call<TrendPublishResponse> trendsPublish(@Header("access_token") String access_token, @Body TrendPublishRequest request);

    //获取动态价格
    @POST("reservation/getDynamicprice")
    Call<PriceResponse> getDynamicprice(@Header("access_token") String access_token, @Body PriceRequest request);

}
