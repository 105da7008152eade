package com.lorleren.tools;

import android.os.Bundle;

/**
 * Fields here are implicitly static final. The values serve as Message.what and Task.taskID, so
 * each must be unique because handlers switch on them. The list is not in numeric order and has
 * gaps, so check every existing value before adding one.
 */
public interface TaskInterface {

    // 异步操作
    public int TASK_GETMYSTOCK = 1;// 获取我的自选股列表
    public int TASK_ADDMYSTOCK = 2;// 添加股票
    public int TASK_GETSUBJECTCOMMENT = 5;// 获取话题Yiliao
    public int TASK_GETARTICLECOMMENT = 6;// 获取话题评论
    public int TASK_DELARTICLECOMMENT = 7;// 删评论
    public int TASK_GETCOMPANYINFO = 8;// 获取公司简介
    public int TASK_GETKLINE = 9;// 获取Kxian
    public int TASK_GETARTICLECONTENTANDCOMMENT = 10;// 获取话题详情和评论
    public int TASK_DOARTICLERECOMMENT = 11;// 新增评论
    public int TASK_PUBLISHBLOG = 12;// 发布微博
    public int TASK_PUBLISHCOMMENT = 13;// 发表评论
    public int TASK_REPLYCOMMENT = 14;// 回复评论
    public int TASK_BROADCAST = 15; // 发送广播
    public int TASK_ARTICLEFAVORITE = 16;// 收藏主题
    public int TASK_DELMYSTOCK = 17;// 删除自选
    public int TASK_LOADIMAGE = 18;// 下载图片
    public int TASK_GETUSERINFO = 19;// 获取用户信息
    public int TASK_UPLOADBITMAP = 20; // 上传头像
    public int TASK_UPDATEUSERINFO = 21;// 更新用户信息
    /**
     * SNSAuth uses this one id for all three platforms and for the QQ nickname follow-up.
     */
    public int TASK_LOGIN = 22;// 登录
    public int TASK_UNFOLLOWUSER = 23;// 取消关注某人
    public int TASK_FOLLOWUSER = 24;// 关注某人
    public int TASK_DELARTICLE = 25;// 删除微博
    public int TASK_GETSTOCKZONEARTICLE = 26;// 获取股票区微博
    public int TASK_GETUSERARTICLE = 27;// 获取某人微博列表
    public int TASK_GETRELATIONSHIP = 28;//获取个人关系（粉丝、关注、订阅）
    public int TASK_GETMYFAVORITE = 29;//获取收藏列表
    public int TASK_GETMYMESSAGE = 30;//获取私信列表
    public int TASK_GETTAIKMESSAGE = 31;//获取对话
    public int TASK_SENDTAIKMESSAGE = 32;//发送对话
    public int TASK_REGISTERPUSHSERVICE = 33;//开启推送
    public int TASK_REPORT = 37;// 举报
    public int TASK_REGISTERUSER = 38;// 注册用户
    public int TASK_LOGOUT = 39;// 注销
    public int TASK_GETCOMPANYARTICLE = 36;// 获取公司公告
    public int TASK_DOWNLOADAPP = 43;// app下载
    public int TASK_UPDATESTOCK = 45;// 论股条数更新
    public int TASK_GETNEWARTILCECOUNTFORZONE = 47; // 用户所有自选股中未读微博条数
    public int TASK_GETUSERPIC = 48; //返回一起操作人头像
    public int TASK_DELENTERMSG = 49;//删除入场私信
    public int TASK_FORCEUPDATE = 50;//强制更新
    public int TASK_CHANCEREQUEST = 51;//获取多空观点可操作数
    public int TASK_GETTOPICLIST = 54;//获取话题列表
    public int TASK_GETTOPICDETAIL = 55;//获取话题详情
    public int TASK_FOCUSTOPIC = 56;//添加/移除关注话题
    public int TASK_GETCONFIRM_CODE = 57;//获取邀请码
    public int TASK_RESETPASSED = 58;//重置密码
    public int TASK_CHANAGEPASSWD = 59;//更换密码
    public int TASK_GETSNSLIST = 60;//获取已绑定社交帐号列表
    public int TASK_BINDSNS = 61;//绑定社交帐号
    public int TASK_UNBINDSNS = 62;//解除绑定社交帐号
    public int TASK_HASPASSWD = 63;//判断是否有密码
    /**
     * Posted by Task itself when HttpService asks for login again, except while LoginActivity is
     * on top.
     */
    public int TASK_LOGINREDICT = 64;//重新登录
    /**
     * Posted by Task itself on a network error. No result bundle follows from doInBackground.
     */
    public int TASK_NETERROR = 65;//网络异常
    public int TASK_MYCHANCETOPIC = 66;//我的晒屋子目录
    public int TASK_RECOMMENDCHANCETOPIC = 67;//晒屋子目录推荐列表
    public int TASK_GETPUSHTOPICLIST = 68;//获取推送给我的晒屋子目录
    public int TASK_SEARCHSTOCKFROMNET = 73;//在线检索股票
    public int TASK_STOCKGAME_GETACCOUNT = 69;// 获取模拟盘账户管理
    public int TASK_STOCKGAME_GETPOSITION = 70;//查询模拟盘持仓
    public int TASK_STOCKGAME_GETDELEGATION = 71; //查询模拟盘当日委托
    public int TASK_STOCKGAME_GETTRANSACTION = 72;//查询模拟盘当日成交
    public int TASK_STOCKGAME_CANCEL = 76;//撤指定订单
    public int TASK_STOCKGAME_TRANSACTION = 75;//模拟买卖
    public int TASK_STOCKGAME_GETSTOCKINFO = 74;//查询模拟股票最新报价
    public int TASK_STOCKGAME_UPDATERANK = 77;//模拟盘每日更新
    public int TASK_STOCKGAME_GETUSERINFO = 79;//用户查询
    public int TASK_STOCKGAME_SUBMIT_DESC = 80;//修改认证描述
    public int TASK_TOPIC_CHECKTOPICTYPE = 81;//查询话题是否已关注或管理
    public int TASK_GETUIDBYNICK = 82;//昵称获取uid
    public int TASK_SEARCHFROMNET = 83;//在线搜索自选股
    public int TASK_SEARCHSTOCK = 84;//手动查询股票信息

    /**
     * Called on the background thread, and only when the task has a handler. It gets whatever
     * httpExcute returned.
     */
    Bundle result2Bundle(String httpResult);

    /**
     * Called on the background thread once per execution, whether or not a handler is set.
     */
    String httpExcute();
}
