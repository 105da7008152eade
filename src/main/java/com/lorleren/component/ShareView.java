/*
 * Implements a share panel that slides up from the bottom and sends share requests through the
 * WeChat, Sina Weibo and QQ Zone SDKs. init inflates the panel layout, creates the three SDK
 * clients, records which targets are usable and tags each share item with its position. It must
 * run before show, dismiss, touch handling or sharePublish, because they all use the fields it
 * fills. show, dismiss and finger drags move the content by animating the scroll offset with a
 * Scroller that computeScroll advances each frame; isShow and isMoving prevent overlapping
 * animations. Tapping an item sends a SHARE message to the caller's Handler, while sharePublish
 * separately builds and sends the platform request for a given item view id.
 */
package com.lorleren.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * 滑动窗口
 */

public class ShareView extends RelativeLayout implements View.OnClickListener {
    private String TAG = "ShareView";

    /**
     * Copied from Constant in init; used as the starting off-screen offset and in the upward-drag
     * check.
     */
    private int mScreenHeigh = 0;
    private int mScreenWidth = 0;
    /**
     * Finger positions in view coordinates.
     */
    private int downY = 0;
    private int moveY = 0;
    /**
     * Holds the finger's drag distance (positive when moving down), not the view's scroll offset,
     * which is read with getScrollY().
     */
    private int scrollY = 0;
    private int upY = 0;
    /**
     * True while a Scroller animation runs; show() and dismiss() do nothing while it is set.
     */
    private Boolean isMoving = false;
    private Scroller mScroller;
    /**
     * Measured after the first layout pass; until then it is 0, so show() or dismiss() would
     * animate a distance of zero.
     */
    private int viewHeight = 0;

    /**
     * Flips as soon as an animation starts, not when it finishes.
     */
    private boolean isShow = false;
    /**
     * Checked only in onInterceptTouchEvent.
     */
    public boolean mEnabled = true;
    public boolean mOutsideTouchable = true;
    private int mDuration = 500;
    public ShareView.onStatusListener statusListener;
    /**
     * Indexed by the position tag that getShareSupportOption puts on each share item.
     */
    private boolean[] supportArray;
    /**
     * The layout must not contain more tagged share items than this, because onClick indexes
     * supportArray with the tag.
     */
    private int shareItemCount=4;

    private View view;

    private IWXAPI mWeixinShareAPI;
    private IWeiboShareAPI mSinaShareAPI;
    private Tencent mQQShareAPI;
    private IUiListener qqShareListener;

    private Handler handler;
    private Activity mActivity;
    /**
     * onClick stores the tapped item's view id under this key.
     */
    public static String BUNDLE_KEY_SHAREID="SHAREID";
    /**
     * Message code sent to the handler when a supported item is tapped.
     */
    public static final int SHARE=60;
    /**
     * Set by show(Bundle) and reused by onClick, so its entries carry over from one click to the
     * next.
     */
    private Bundle extraDataBundle;

    public void init(Activity activity, Handler handler, int layoutId) {
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        mScroller = new Scroller(activity);
        mScreenHeigh = Constant.screentHeight;
        mScreenWidth = Constant.screentWidth;

        setBackgroundColor(Color.argb(0, 0, 0, 0));

        // Inflated with a null root, so the width and height come from the params passed to
        // addView.
        view = LayoutInflater.from(activity).inflate(layoutId, null);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        this.addView(view, params);
        setBackgroundColor(Color.argb(0, 0, 0, 0));

        // Posted so that it runs after layout, when getHeight returns the measured height.
        view.post(new Runnable() {

            @Override
            public void run() {
                viewHeight = view.getHeight();
            }
        });

        // Starts scrolled by a full screen height so the panel is out of view; show() then jumps
        // to -viewHeight and animates to 0.
        scrollTo(0, mScreenHeigh);
        this.handler = handler;
        mActivity = activity;


        mWeixinShareAPI = WXAPIFactory.createWXAPI(mActivity,
                "YOUR_WEIXIN_APP_ID");
        mSinaShareAPI = WeiboShareSDK.createWeiboAPI(mActivity, "YOUR_SINA_APP_KEY");
        mQQShareAPI = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
        // One listener is shared by every QQ Zone share; a cancel shows no toast.
        qqShareListener = new IUiListener() {

            @Override
            public void onError(UiError e) {
                Toast.makeText(mActivity, "QQ空间分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Object response) {
                Toast.makeText(mActivity, "QQ空间分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {

            }
        };

        // Must follow the SDK client creation and the inflation, because it uses both.
        getShareSupportOption();
        // The layout must contain ll_close; tapping it only dismisses the panel.
        LinearLayout ll_close = (LinearLayout) view.findViewById(R.id.ll_close);
        ll_close.setOnClickListener(this);

    }

    /**
     * Fills supportArray by index: 0 and 1 are the two WeChat targets, 2 is Weibo and 3 is always
     * usable. It then tags the clickable items in layout order so that each tag matches one of
     * those indexes.
     */
    public void getShareSupportOption() {
        supportArray=new boolean[shareItemCount];
        for (int i=0;i<supportArray.length;i++ ) {
            boolean isSupport = false;
            switch (i) {
                case 0:
                case 1:
                    // Both WeChat entries depend on whether the app is installed, and the app is
                    // registered only when it is.
                    isSupport = mWeixinShareAPI.isWXAppInstalled();
                    if(isSupport){
                        mWeixinShareAPI.registerApp("YOUR_WEIXIN_APP_ID");
                    }
                    break;

                case 2:
                    // Weibo is always marked usable; the app is registered only when it is
                    // installed.
                    boolean installed=mSinaShareAPI.isWeiboAppInstalled();
                    if(installed){
                        mSinaShareAPI.registerApp();
                    }
                    isSupport = true;
                    break;

                case 3:

                    isSupport = true;
                    break;
            }
            supportArray[i]=isSupport;

        }

        int itemIndex=0;
        LinearLayout ll_shareOpt = (LinearLayout) view.findViewById(R.id.ll_shareOption);
        for (int i=0;i<ll_shareOpt.getChildCount();i++) {
            // This local shadows the view field for the rest of the loop.
            View view=ll_shareOpt.getChildAt(i);
            if(view instanceof LinearLayout){
                LinearLayout ll=(LinearLayout)view;
                for(int j=0;j<ll.getChildCount();j++){
                    View itemView=ll.getChildAt(j);
                    if(itemView instanceof LinearLayout){
                        itemView.setOnClickListener(this);
                        // Only LinearLayout grandchildren of ll_shareOption are counted, so the
                        // layout order of those items must match the supportArray order.
                        itemView.setTag(R.id.itemPositionTag,itemIndex);
                        itemIndex++;
                    }
                }
            }
        }
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShareView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the events to the children; onTouchEvent still runs for any
        // touches that reach this view.
        if (!mEnabled) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean val = true;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downY = (int) event.getY();

                // When the panel is shown, the DOWN event is consumed here without calling super.
                if (isShow) {
                    return val;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                moveY = (int) event.getY();
                scrollY = moveY - downY;
                if (scrollY > 0) {
                    if (isShow) {
                        // Dragging down on the shown panel pulls the content down by the drag
                        // distance; for example, 120 px of drag gives an offset of -120.
                        scrollTo(0, -Math.abs(scrollY));
                    }
                } else {
                    // An upward drag on a hidden panel counts only when the view's top is within
                    // viewHeight of the screen bottom; with viewHeight 400 and a drag of -50, the
                    // offset becomes 450.
                    if (mScreenHeigh - this.getTop() <= viewHeight && !isShow) {
                        scrollTo(0, Math.abs(viewHeight - scrollY));
                    }
                }
                break;

            case MotionEvent.ACTION_UP:

                upY = (int) event.getY();
                if (isShow) {
                    // On release past half the height, the panel animates to -viewHeight; for
                    // example, with viewHeight 400 and an offset of -250, dy is -150 and the panel
                    // ends at -400, hidden.
                    if (this.getScrollY() <= -(viewHeight / 2)) {
                        this.startMoveAnim(this.getScrollY(), -(viewHeight + this.getScrollY()),
                                mDuration);
                        isShow = false;
                        Log.d("isShow", "false");
                    } else {
                        // Otherwise the panel animates back to offset 0, fully shown.
                        this.startMoveAnim(this.getScrollY(), -this.getScrollY(), mDuration);
                        isShow = true;
                        Log.d("isShow", "true");
                    }
                }

                Log.d("this.getScrollY()", this.getScrollY() + "");
                // Runs on every release, so the listener is notified even when the state did not
                // change.
                changed();
                break;
        }

        // Every event except a DOWN on the shown panel returns the result of super.
        val = super.onTouchEvent(event);
        return val;
    }

    public void startMoveAnim(int startY, int dy, int duration) {
        isMoving = true;
        // Moves from startY by dy; invalidate triggers a draw, and the draw calls computeScroll.
        mScroller.startScroll(0, startY, 0, dy, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Applies the next Scroller position each frame and requests another frame until the
        // animation ends, which is when isMoving clears.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
            isMoving = true;
        } else {
            isMoving = false;
        }
        super.computeScroll();
    }

    public void show() {
        if (!isShow && !isMoving) {
            // Animates from -viewHeight (hidden) to 0 (shown).
            this.startMoveAnim(-viewHeight, viewHeight, mDuration);
            isShow = true;
            Log.d("isShow", "true");
            changed();
        }
    }

    public void show(Bundle extraBundle) {
        // The bundle is stored even when show() ignores the call because the panel is already
        // shown or still moving.
        extraDataBundle=extraBundle;
        show();
    }


    public void dismiss() {
        if (isShow && !isMoving) {
            // Animates from 0 to -viewHeight.
            this.startMoveAnim(0, -viewHeight, mDuration);
            isShow = false;
            Log.d("isShow", "false");
            changed();
        }
    }

    public boolean isShow() {
        return isShow;
    }

    public boolean isSlidingEnabled() {
        return mEnabled;
    }

    public void setSlidingEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setOnStatusListener(ShareView.onStatusListener listener) {
        this.statusListener = listener;
    }

    public void setOutsideTouchable(boolean touchable) {
        this.mOutsideTouchable = touchable;
    }

    public void changed() {
        if (statusListener == null) {
            return;
        }

        if (isShow) {
            statusListener.onShow();
        } else {
            statusListener.onDismiss();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public interface onStatusListener {
        public void onShow();

        public void onDismiss();
    }

    /**
     * Passes a null tag, so WeChat requests get the ordinary share flag.
     */
    public void sharePublish(int shareID, String shareTitle, String shareContent, String
            shareImageUrl, String
                                     shareUrl) {
        sharePublish(shareID,shareTitle,shareContent,shareImageUrl,shareUrl,null);
    }

    /**
     * 分享
     *
     * @param shareID
     * @param shareTitle
     * @param shareContent
     * @param shareImageUrl
     * @param shareUrl
     * @param tag 为"1"时按vip分享标记
     */
    public void sharePublish(int shareID, String shareTitle, String shareContent, String
            shareImageUrl, String
                                     shareUrl,String tag) {
        // Ids other than the listed share items do nothing.
        switch (shareID) {
            case R.id.ll_weChatFriend:
            case R.id.ll_weChatZone: {
                if (shareID == R.id.ll_weChatZone) {
                    // The timeline target requires the installed WeChat to report at least this
                    // API level; otherwise a toast is shown and nothing is sent.
                    int wxVersion = mWeixinShareAPI.getWXAppSupportAPI();
                    if (553779201 > wxVersion) {
                        Toast.makeText(mActivity, "手机安装的微信版本不支持分享股友圈，请更新微信", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                WXWebpageObject wxWebpageObject = new WXWebpageObject();
                wxWebpageObject.webpageUrl = shareUrl;

                WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);

                // For the timeline, the title alone is used when present; without one, the content
                // fills both title and description. For a friend chat, the title is optional and
                // the description is always the content.
                if (shareID == R.id.ll_weChatZone) {
                    if (!TextUtils.isEmpty(shareTitle)) {
                        wxMediaMessage.title = shareTitle;
                    } else {
                        wxMediaMessage.title = shareContent;
                        wxMediaMessage.description = shareContent;
                    }
                } else {
                    if (!TextUtils.isEmpty(shareTitle)) {
                        wxMediaMessage.title = shareTitle;
                    }
                    wxMediaMessage.description = shareContent;

                }

                // The thumbnail is the app icon scaled to 100x100 and encoded as PNG bytes;
                // bmpToByteArray recycles the scaled bitmap before the recycle call below.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_app);
                Bitmap wxShareImage = Bitmap.createScaledBitmap(bitmap,
                        100,
                        100, true);
                wxMediaMessage.thumbData = bmpToByteArray(wxShareImage, true);

                SendMessageToWX.Req wxReq = new SendMessageToWX.Req();
                wxReq.transaction = String.valueOf(System.currentTimeMillis());
                wxReq.message = wxMediaMessage;
                wxReq.scene = shareID == R.id.ll_weChatZone ? SendMessageToWX.Req.WXSceneTimeline
                        : SendMessageToWX.Req.WXSceneSession;
                // This fixed flag replaces the timestamp transaction set above; a tag of "1"
                // switches it to the VIP flag.
                wxReq.transaction = "SNS_FLAG_SHARE";
                if(tag!=null&&tag.equals("1")){
                    wxReq.transaction = "SNS_FLAG_VIP";
                }
                mWeixinShareAPI.sendReq(wxReq);
                wxShareImage.recycle();
            }

            break;
            case R.id.ll_sinaWeiBo: {
                TextObject sinaTextObject = new TextObject();

                // shareUrl and shareContent must be non-null here, since their lengths are read.
                int shareUrlLength = shareUrl.length();
                int shareContentLength = shareContent.length();
                // Example: with a 40-character URL and 200 characters of content, 40+100=140 is
                // over 135, so the first min(200, 137-40)=97 characters are kept, then "...(", the
                // URL and ")".
                if (shareUrlLength + shareContentLength / 2 > 135) {
                    // 截断内容，保留链接
                    int keepLength = Math.max(0, Math.min(shareContentLength, 137 - shareUrlLength));
                    StringBuffer sb = new StringBuffer(shareContent.subSequence(0, keepLength));
                    sb.append("...( ").append(shareUrl).append(" )");
                    sinaTextObject.text = sb.toString();


                } else sinaTextObject.text = shareContent + "...( " + shareUrl + " )";

                final int supportApi = mSinaShareAPI.getWeiboAppSupportAPI();
                // Installed Weibo versions at or above this API level get a multi-message request;
                // older ones get the single-message form.
                if (supportApi >= 10351) {
                    // 用户安装的新浪微博有效，并且支持多消息请求
                    WeiboMultiMessage sinaMessage = new WeiboMultiMessage();

                    sinaMessage.textObject = sinaTextObject;

                    // 初始化从第三方到微博的消息请求
                    SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                    // 用transaction唯一标识一个请求
                    request.transaction = String.valueOf(System.currentTimeMillis());
                    request.multiMessage = sinaMessage;
                    // A failure to send shows a toast instead of propagating.
                    try {
                        mSinaShareAPI.sendRequest(request);
                    } catch (Exception e) {
                        Toast.makeText(mActivity, "新浪分享失败", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // 发送请求消息到微博，唤起微博分享界面
                    WeiboMessage sinaMessage = new WeiboMessage();


                    sinaMessage.mediaObject = sinaTextObject;

                    SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                    request.transaction = String.valueOf(System.currentTimeMillis());
                    request.message = sinaMessage;
                    try {
                        mSinaShareAPI.sendRequest(request);
                    } catch (Exception e) {
                        Toast.makeText(mActivity, "新浪分享失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            break;

            case R.id.ll_qZone: {
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
                if (!TextUtils.isEmpty(shareTitle)) {
                    params.putString("title", shareTitle);
                } else {
                    // Used as the title when none is supplied.
                    params.putString("title", "分享文章");
                }

                params.putString("summary", shareContent);
                params.putString("targetUrl", shareUrl);
                ArrayList<String> imageUrls = new ArrayList<String>();
                // An empty image list is passed when there is no image URL.
                if (!TextUtils.isEmpty(shareImageUrl)) {
                    imageUrls.add(shareImageUrl);
                }
                params.putStringArrayList("imageUrl", imageUrls);
                mQQShareAPI.shareToQzone(mActivity, params, qqShareListener);
            }

            break;
        }

    }

    @Override
    public void onClick(View v) {
         switch(v.getId()){
            // The close button falls through to dismiss() below.
            case R.id.ll_close:
                break;
            default:
                // Every clicked view other than ll_close must carry this tag from
                // getShareSupportOption.
                int index=(Integer)v.getTag(R.id.itemPositionTag);
                // For an unusable target, a toast is shown and the method returns early, so the
                // panel stays open.
                if(!supportArray[index]){
                    Toast.makeText(mActivity, "请安装该软件", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(extraDataBundle==null){
                    extraDataBundle=new Bundle();
                }
                 // The same bundle instance is filled and sent on each click.
                 extraDataBundle.putInt(BUNDLE_KEY_SHAREID,v.getId());
                 MessageTools.getInstance().sendMessage(this.handler,extraDataBundle,SHARE);
                 break;

        }
        dismiss();
    }

    /**
     * Encodes the bitmap as PNG into memory; recycling after compress is fine because the bytes
     * are already written, and a failure to close is only logged.
     */
    private static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


}
