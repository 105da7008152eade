/*
 * Renders a chat thread in three row layouts: messages from other users, company push messages
 * (types 2, 3 and 4) and the current user's own messages, chosen by comparing the sender uid with
 * StockApplication.uid. Messages enter through addMessage, which turns HTML content into plain
 * text and sets a per-conversation key before inserting. getView binds rows through a view holder
 * and tags clickable views with their row position or image URL. Avatar, image and company-body
 * clicks go to onClick, and K-line events go to the inner KLineListener. Both read the shared
 * messageList by position and forward events to the Handler via MessageTools, with Bundles keyed
 * by the public BUNDLE_KEY constants.
 */
package com.lorleren.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.bean.MessageBean;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 沟通内容展示
 * 
 */
public class ChatAdapter extends BaseAdapter implements View.OnClickListener {

	/******************************************** ItemViewType Flag******************************************************/

	public static final int VIEWTYPE_USERMESSAGE = 0;
	/**
	 * These values must match the literals returned by getItemViewType and stay below
	 * getViewTypeCount, because the list recycles convert views per type.
	 */
	public static final int VIEWTYPE_COMPANYMESSAGE = 1;
	public static final int VIEWTYPE_MYMESSAGE = 2;

	/********************************************************************************************************************/

	/**************************************** ItemView 点击事件 Flag ******************************************************/

	// 消息图片点击
	public static final int MESSAGE_IMAGE_CLICK = 3;
	// 进入用户详情
	public static final int USER_PIC_CLICK = 4;
	// K线点击
	public static final int KLINE_CLICK = 5;
	// 消息点击
	public static final int MESSAGE_ITEM_CLICK = 6;
	
	/*********************************** 针对不同的点击，传不同的数据 ***************************************************/
	
	public static String BUNDLE_KEY_IMAGEURL = "IMAGEURL";
	public static String BUNDLE_KEY_UID = "UID";
	// K线的
	public static String BUNDLE_KEY_KLINE_TYPE = "BUNDLE_KEY_KLINE_TYPE";
	public static String BUNDLE_KEY_STOCK_CODE = "BUNDLE_KEY_STOCK_CODE";
	public static String BUNDLE_KEY_STOCK_NAME = "BUNDLE_KEY_STOCK_NAME";
	// Item Position；
	public static String BUNDLE_KEY_ITEM_POSITION = "BUNDLE_KEY_ITEM_POSITION";

	/*******************************************************************************************************************/
	
	/***********************************************************************************************************/

	private LayoutInflater mInflater;

	private Context mContext;

	// 消息数据
	private List<MessageBean> messageList = new ArrayList<MessageBean>();

	// 消息点击时间的handler
	private Handler handler;
	
	// 当前的波形的点击监听
	private KLineListener kLineListener;
	
	/**
	 * Only stored and returned through isDataRefresh/setDataRefresh; the constructor starts it at
	 * false.
	 */
	private boolean hasDataRefresh;
	
	protected boolean isFirstEnter = false;
	

	/**
	 * Initial data goes through addMessage(0, list), so it gets the same HTML conversion and key
	 * as later messages; initData must not be null. That call uses none of the fields assigned
	 * after it.
	 */
	public ChatAdapter(Context context, Handler handler, List<MessageBean> initData) {
		// 装入第一次的数据;
		if (!initData.isEmpty()) {
			this.addMessage(0, initData);
		}
		this.handler = handler;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		hasDataRefresh = false;
		isFirstEnter = true;
		kLineListener = new KLineListener();
		mContext = context;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	// 三种不同类型的View;
	@Override
	public int getViewTypeCount() {
		// Must equal the number of VIEWTYPE constants, since getItemViewType returns 0, 1 or 2 for
		// valid positions.
		return 3;
	}

	@Override
	public MessageBean getItem(int position) {
		// Returns null for an out-of-range position instead of throwing.
		if (position >= messageList.size() || position < 0)
			return null;
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Rows themselves are not selectable. Interaction happens only through the child views
		// that getView gives click listeners.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		if (messageList.size() < position) {
			return -1;
		}
		MessageBean item = messageList.get(position);
		int msgType = item.getType();
		// The own-message check comes first: if the sender uid equals the logged-in uid, the row
		// is 2 even for types 2–4. Otherwise types 2, 3 and 4 give the company layout (1) and
		// everything else gives 0. Example: the logged-in uid 7 viewing a type-4 message from uid
		// 9 gets 1.
		return item.getsUid() == StockApplication.uid ? 2 : ((msgType == 2 || msgType == 3 || msgType == 4) ? 1 : 0);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();

			// The layout, and which holder fields get filled, depend on the view type. Company
			// rows leave iv_userPic and iv_messageImage null, and user rows leave the title, type,
			// action and K-line fields null, so the bind switch below touches only fields of the
			// same type.
			switch (getItemViewType(position)) {
				// 其他人消息
				case VIEWTYPE_USERMESSAGE:
					convertView = mInflater.inflate(R.layout.conmunication_user_message, null);
					vh.ll_messageTime = (LinearLayout) convertView.findViewById(R.id.ll_messageTime);
					vh.tv_messageTime = (TextView) convertView.findViewById(R.id.tv_messageTime);
					vh.iv_userPic = (ImageView) convertView.findViewById(R.id.iv_userPic);
					vh.tv_messageContent = (XRTextView) convertView.findViewById(R.id.tv_userMessage);
					vh.iv_messageImage = (ImageView) convertView.findViewById(R.id.iv_messageImage);
					vh.tv_bottomGap = (TextView) convertView.findViewById(R.id.tv_bottomGap);
					// 设置标题点击
					vh.tv_messageContent.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
					vh.iv_messageImage.setOnClickListener(this);
					vh.iv_userPic.setOnClickListener(this);
					break;

				// 公司信息
				case VIEWTYPE_COMPANYMESSAGE:
					convertView = mInflater.inflate(R.layout.conmunication_company_message, null);
					vh.ll_messageTime = (LinearLayout) convertView.findViewById(R.id.ll_messageTime);
					vh.tv_messageTime = (TextView) convertView.findViewById(R.id.tv_messageTime);
					vh.ll_messageContent = (LinearLayout) convertView.findViewById(R.id.ll_messageContent);
					vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					vh.kv_messageKLine = (KLineLayout) convertView.findViewById(R.id.kv_messageKLine);
					vh.tv_messageContent = (XRTextView) convertView.findViewById(R.id.tv_content);
					vh.tv_messageType = (TextView) convertView.findViewById(R.id.tv_messageType);
					vh.tv_messageAction = (TextView) convertView.findViewById(R.id.tv_messageAction);
					vh.tv_bottomGap = (TextView) convertView.findViewById(R.id.tv_bottomGap);
					vh.ll_messageContent.setOnClickListener(this);
					// One shared KLineListener serves every company row and finds its message
					// through the position tag put on the K-line view at bind time.
					vh.kv_messageKLine.setOnChangeListener(kLineListener);;
					vh.kv_messageKLine.setOnClickListener(kLineListener);
					break;

				// 自己发送的消息
				case VIEWTYPE_MYMESSAGE:
					convertView = mInflater.inflate(R.layout.conmunication_my_message, null);
					vh.iv_userPic = (ImageView) convertView.findViewById(R.id.iv_userPic);
					vh.ll_messageTime = (LinearLayout) convertView.findViewById(R.id.ll_messageTime);
					vh.tv_messageTime = (TextView) convertView.findViewById(R.id.tv_messageTime);
					vh.tv_messageContent = (XRTextView) convertView.findViewById(R.id.tv_myMessage);
					vh.iv_messageImage = (ImageView) convertView.findViewById(R.id.iv_messageImage);
					vh.tv_bottomGap = (TextView) convertView.findViewById(R.id.tv_bottomGap);
					// 设置标题点击
					vh.tv_messageContent.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
					vh.iv_messageImage.setOnClickListener(this);
					vh.iv_userPic.setOnClickListener(this);
					break;
			}
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (messageList.size() == 0)
			return convertView;
		final MessageBean mb = messageList.get(position);

		vh.tv_messageTime.setText(mb.getP2n());

		switch (getItemViewType(position)) {
			// 消息
			case VIEWTYPE_USERMESSAGE:
			case VIEWTYPE_MYMESSAGE:
				vh.tv_messageContent.setXRText(mb.getContent());

				getBitmapFromCache(vh.iv_userPic, mb.getsUserPicSrc(), Constant.ImageType.USERPIC);

				// The tag is the row position, not a uid; onClick sends it under
				// BUNDLE_KEY_ITEM_POSITION.
				vh.iv_userPic.setTag(R.id.itemPositionTag, position);

				// Only the first image URL is shown, and it is also stored as the imageUrl tag for
				// onClick. The view is made visible here, before loading, because
				// getBitmapFromCache hides it on an empty URL.
				if ((mb.getImageUrl() != null) && (!mb.getImageUrl().isEmpty())) {
					vh.iv_messageImage.setVisibility(View.VISIBLE);
					vh.iv_messageImage.setTag(R.id.imageUrl, mb.getImageUrl().get(0));
					getBitmapFromCache(vh.iv_messageImage, mb.getImageUrl().get(0), Constant.ImageType.CONTENTPIC);
				} else {
					vh.iv_messageImage.setVisibility(View.GONE);
				}

				// 显示时间
				if (position == 0) {
					vh.ll_messageTime.setVisibility(View.VISIBLE);
					vh.tv_messageTime.setText(mb.getP2n());
				} else {
					// The header shows on the first row, and otherwise only when this message is
					// at least 5 minutes (300000 ms) after the previous one. For example, times 0
					// and 240000 hide the second header, while 0 and 300000 show it.
					if ((mb.getTime() - messageList.get(position - 1).getTime()) < 5 * 60 * 1000) {
						vh.ll_messageTime.setVisibility(View.GONE);
					} else {
						vh.ll_messageTime.setVisibility(View.VISIBLE);
						vh.tv_messageTime.setText(mb.getP2n());
					}
				}

				break;
			// 公司的信息
			case VIEWTYPE_COMPANYMESSAGE:
				vh.tv_messageContent.setXRText(mb.getContent(), false);
				
				String messageType = null;
				boolean showKLine = false;
				int kLineType = 1;
				String actionText = "查看详情";
				
				// Type sets the label shown on the row. Only type 4 (行情异动) shows the K-line, with
				// kLineType 1 by default and 0 when the message time is on the same day as the
				// server's current time.
				switch(mb.getType()){
				case 2:
					messageType = "新闻推送";
					break;
				case 3:
					messageType = "精华推荐";
					break;
				case 4:
					messageType = "行情异动";
					showKLine = true;
					long currentTime = TimeUtils.getInstance().getServerCurrentTime();
					if(TimeUtils.getInstance().isSameDay(currentTime, mb.getTime())){
						kLineType = 0;
					};
					break;
				default:
					break;
				}
				
				if(!TextUtils.isEmpty(mb.getTitle())){
					vh.tv_title.setText(mb.getTitle());
					vh.tv_title.setVisibility(View.VISIBLE);
				} else {
					vh.tv_title.setVisibility(View.GONE);
				}
				vh.tv_messageAction.setText(actionText);
				vh.tv_messageType.setText(messageType);
				// Unlike user rows, company rows always show their time header.
				vh.ll_messageTime.setVisibility(View.VISIBLE);
				vh.tv_messageTime.setText(mb.getP2n());

				if(!showKLine){
					vh.kv_messageKLine.setVisibility(View.GONE);;
				} else {
					vh.kv_messageKLine.setVisibility(View.VISIBLE);;
					// Lets KLineListener map change and click callbacks back to this message.
					vh.kv_messageKLine.setTag(R.id.itemPositionTag, position);
					vh.kv_messageKLine.changeCompanyCode(mb.getStockCode(), kLineType);
					vh.kv_messageKLine.setMarkPointTime(mb.getTime());
				}

				vh.ll_messageContent.setTag(R.id.itemPositionTag, position);

				break;
		}

		// Only the last row shows the bottom gap. It is set on every bind because a recycled view
		// may carry the other state.
		if(position == messageList.size() - 1){
			vh.tv_bottomGap.setVisibility(View.VISIBLE);
		} else {
			vh.tv_bottomGap.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * For an empty URL, cancels any pending Picasso load into this recycled view, then hides it
	 * for CONTENTPIC or shows the ic_noface default otherwise. A non-empty URL loads with
	 * ic_noface as placeholder and error image. Visibility is not restored here; getView does that
	 * before calling.
	 */
	public void getBitmapFromCache(final ImageView iv, final String url, Constant.ImageType type) {

		if (TextUtils.isEmpty(url)) {
			Picasso.with(mContext).cancelRequest(iv);
			if (type == Constant.ImageType.CONTENTPIC)
				iv.setVisibility(View.GONE);
			else
				iv.setImageResource(R.drawable.ic_noface);
		} else {
			
			Picasso.with(mContext).load(url).placeholder(R.drawable.ic_noface).error(R.drawable.ic_noface).into(iv);
		}
	}

	public List<MessageBean> getMessageList() {
		return messageList;
	}

	/**
	 * Inserts the batch at one position by walking it backwards, so the batch keeps its order:
	 * adding [A, B, C] at 0 to [X] inserts C, then B, then A, giving [A, B, C, X].
	 */
	public void addMessage(int position, List<MessageBean> messageList) {
		if (messageList == null || messageList.isEmpty()) {
			return;
		}
		for (int i = messageList.size() - 1; i >= 0; --i) {
			MessageBean mb = messageList.get(i);
			addMessage(position, mb);
		}
	}

	/**
	 * Replaces non-empty content with its plain-text rendering from Html.fromHtml, then sets a key
	 * naming the other party: the sender uid for messages from others, the recipient uid for own
	 * messages, e.g. KEY_CHAT_DETAIL_42.
	 */
	public void addMessage(int position, MessageBean mb) {
		if (!TextUtils.isEmpty(mb.getContent())) {
			String c = String.valueOf(Html.fromHtml(mb.getContent()));
			mb.setContent(c);
		}

		// 给chatdetail设置好key
		mb.setKey("KEY_CHAT_DETAIL_" + (sendMessageByOther(mb) ? mb.getsUid() : mb.getdUid()));
		// position must lie between 0 and the current size, or List.add throws
		// IndexOutOfBoundsException.
		messageList.add(position, mb);
	}

	public boolean isDataRefresh() {
		return hasDataRefresh;
	}

	public void setDataRefresh(boolean hasRefresh) {
		this.hasDataRefresh = hasRefresh;
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
			// 用户头像
			case R.id.iv_userPic:
				if(v.getTag(R.id.itemPositionTag) != null){
					// Despite the variable name, this is the row position tag and not a uid.
					int uid = (Integer) v.getTag(R.id.itemPositionTag);

					bundle = new Bundle();
					bundle.putInt(BUNDLE_KEY_ITEM_POSITION, uid);
					MessageTools.getInstance().sendMessage(handler, bundle, USER_PIC_CLICK);
				}
				break;
			// 公司信息的位置
			case R.id.ll_messageContent:
				if(v.getTag(R.id.itemPositionTag) != null){
					int position = (Integer) v.getTag(R.id.itemPositionTag);

					bundle = new Bundle();
					bundle.putInt(BUNDLE_KEY_ITEM_POSITION, position);
					MessageTools.getInstance().sendMessage(handler, bundle, MESSAGE_ITEM_CLICK);
				}
				break;
			// 消息的图片查看
			case R.id.iv_messageImage:
				String url = String.valueOf(v.getTag(R.id.imageUrl));

				bundle = new Bundle();
				bundle.putString(BUNDLE_KEY_IMAGEURL, url);
				MessageTools.getInstance().sendMessage(handler, bundle, MESSAGE_IMAGE_CLICK);
				break;
		}
	}
	
	// 消息是否由他人发送
	public boolean sendMessageByOther(MessageBean msg) {
		// True when the sender uid differs from the logged-in StockApplication.uid.
		return msg.getsUid() == StockApplication.uid ? false : true;
	}
	
	/*************************************
	 * 
	 内部切换监听 
	 *
	 */

	private class KLineListener implements KLineLayout.onChangeListener, KLineLayout.onClickListener {

		/**
		 * Records the switched type on the message itself, so a later clickKLine sends the user's
		 * chosen type rather than the one set at bind time.
		 */
		@Override
		public void changeKLineType(View v, int type) {

			if (v.getTag(R.id.itemPositionTag) != null) {
				int pos = (Integer) v.getTag(R.id.itemPositionTag);
				MessageBean clickItem = messageList.get(pos);
				clickItem.setkLineType(type);
			}

		}

		@Override
		public void clickKLine(View v, int pos) {
			if (v.getTag(R.id.itemPositionTag) != null) {
				int id = (Integer) v.getTag(R.id.itemPositionTag);
				MessageBean clickItem = messageList.get(id);

				Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_KEY_STOCK_CODE, clickItem.getStockCode());
				bundle.putString(BUNDLE_KEY_STOCK_NAME, clickItem.getStockName());
				bundle.putInt(BUNDLE_KEY_KLINE_TYPE, clickItem.getkLineType());
				
				// 发消息
				MessageTools.getInstance().sendMessage(handler, bundle, KLINE_CLICK);
			}
		}

	}

	// 缓存类
	private class ViewHolder {
		ImageView iv_userPic;
		LinearLayout ll_messageTime;
		TextView tv_messageTime;

		ImageView iv_messageImage;
		XRTextView tv_messageContent;

		LinearLayout ll_messageContent;
		TextView tv_title;
		TextView tv_messageType;
		TextView tv_messageAction;
		KLineLayout kv_messageKLine;
		
		TextView tv_bottomGap;
	}

}
