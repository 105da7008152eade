/*
 * Shows one stock-game player's profile: header with follow counts and an investment-style text,
 * current positions, recent transactions, and an article list with two tabs. onCreate reads the
 * target uid and starts task 79, whose reply in handlerFunction fills the adapter in one pass.
 * Later work runs as numbered tasks or adapter messages that all come back through
 * handlerFunction, keyed by msg.what. Article paging shares the base-class fields
 * loadLastComplete, loadMoreComplete, dataAfterRefresh, articleStartTime and articleEndTime
 * between updateArticleDate and the 27/36 reply handler. dispatchTouchEvent handles inline editing
 * of the text on one's own profile and slides the bottom toolbar away or back when the user drags.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorleren.action.ArticleAction;
import com.lorleren.action.PublishAction;
import com.lorleren.action.StockGameAction;
import com.lorleren.action.UserAction;
import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.StockGamePositionBean;
import com.lorleren.bean.StockGameTransactionBean;
import com.lorleren.bean.StockGameUserBean;
import com.lorleren.component.CustomConfigureDialog;
import com.lorleren.component.ShareView;
import com.lorleren.component.StockGameUserInfoAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockGameUserInfoActivity extends BlogActivity<StockGameUserInfoAdapter> implements View.OnClickListener {

	/**
	 * fType values for updateArticleDate and addArticle: LOAD_LAST asks for articles newer than
	 * articleStartTime, LOAD_MORE for articles older than articleEndTime.
	 */
	public static final int LOAD_LAST_FLAG = 0;
	public static final int LOAD_MORE_FLAG = 1;

	/**
	 * Extra keys read in onCreate; a missing uid becomes -1, which case 30 rejects.
	 */
	public static String PARAM_UID = "PARAM_UID";
	public static String PARAM_ITEMPOSITION = "PARAM_ITEMPOSITION";
	public static String PARAM_BACKGROUND_RES = "PARAM_BACKGROUND_RES";

	/**
	 * Result keys written by exit, only when result is RESULT_OK.
	 */
	public static String INTENT_KEY_ITEMPOSITION = "INTENT_KEY_ITEMPOSITION";
	public static String INTENT_KEY_FOCUS = "INTENT_KEY_FOCUS";
	public static String INTENT_KEY_FOCUSCOUNT = "INTENT_KEY_FOCUSCOUNT";
	public static String INTENT_KEY_USER_PIC = "INTENT_KEY_USER_PIC";

	/**
	 * A drag must move more than this many pixels vertically to toggle the toolbar; from y 100 a
	 * move to 108 is ignored, a move to 115 counts.
	 */
	private static int TOUCH_SLOP = 10;

	private long uid;
	private int itemPosition;
	private int backgroundRes;
	private InputMethodManager imm;
	/**
	 * True while a toolbar slide animation runs; hiddenToolBar and showToolBar drop requests while
	 * it is set.
	 */
	private boolean isChangingToolsBarStatus;
	/**
	 * isEditDesc is set in getArticleAdapter when the profile belongs to the logged-in user;
	 * isEditingDesc is true between the tap that opens the text field and the tap that commits it.
	 */
	private boolean isEditDesc;
	private boolean isEditingDesc;

	/**
	 * Starts as RESULT_CANCELED and becomes RESULT_OK after a successful follow or unfollow, which
	 * makes exit report the new state.
	 */
	private int result;

	private float mLastTouchY;

	/**
	 * Page sizes sent with task 79; ARTICLE_LIMIT is also the page size for every article request.
	 */
	private final int CURRENT_POSTION_LIMIT = 3;
	private final int HISTORY_TRANSACTION_LIMIT = 3;
	private final int ARTICLE_LIMIT = 10;

	private LinearLayout ll_toolsBar;
	private CustomConfigureDialog resubmitDescDialog;

	/**
	 * Share type stored by onClick and checked again when ShareView posts SHARE.
	 */
	private int SHARETYPE_USER = 1;
	private final int REQUEST_CODE_MORE_TRANSACTION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// uid and backgroundRes are read before super.onCreate, and getArticleAdapter depends on
		// both.
		Intent intent = getIntent();
		uid = intent.getLongExtra(PARAM_UID, -1);
		itemPosition = intent.getIntExtra(PARAM_ITEMPOSITION, -1);
		backgroundRes = intent.getIntExtra(PARAM_BACKGROUND_RES, R.color.stock_game_item_color_red);
		setContentView(R.layout.stock_game_user_info_main);
		super.onCreate(savedInstanceState);
		findViewById(R.id.ll_head).setBackgroundResource(backgroundRes);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Pull gestures start off; the task 79 reply turns load-more on when the server reports
		// another page.
		pv_content.setPullLoadEnabled(false);
		pv_content.setPullRefreshEnabled(false);
		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_discuss).setOnClickListener(this);
		findViewById(R.id.ll_share).setOnClickListener(this);
		ll_toolsBar = (LinearLayout) findViewById(R.id.ll_toolsBar);
		// Hides the toolbar while the share panel is shown and brings it back when the panel
		// closes.
		view_share.setOnStatusListener(new shareViewStatusListener() {
			@Override
			public void onShow() {
				super.onShow();
				hiddenToolBar();
			}

			@Override
			public void onDismiss() {
				super.onDismiss();
				showToolBar();
			}
		});
		// The dialog stays up until the task 79 reply arrives.
		progressDialog.show();
		refreshData();
		result = Activity.RESULT_CANCELED;
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle b = msg.getData();
		switch (msg.what) {

		case 12:
			progressDialog.dismiss();
			// A state of 2 means success in every task reply handled here.
			int publishState = b.getInt("DOACTIONRESULT");
			String publishMsg;
			if (publishState == 2) {
				publishMsg = "发布成功";
				// Only tab 0 lists articles under this profile's tag, so only that tab reloads the
				// newest page, without a spinner.
				if (adapter.getArticleSelectionIndex() == 0) {
					updateArticleDate(LOAD_LAST_FLAG, false);
				}
			} else {
				publishMsg = b.getString("MSG");
			}
			Toast.makeText(this, publishMsg, Toast.LENGTH_SHORT).show();
			break;

		case 23:
		case 24:
			progressDialog.dismiss();
			// 23 is the unfollow reply and 24 the follow reply, chosen in case 34; on success the
			// fan count moves by one and the flag flips locally, with no refetch.
			int focusState = b.getInt(UserAction.BUNDLE_KEY_STATE);
			if (focusState == 2) {
				if (msg.what == 24) {
					adapter.getUserInfo().setFansCount(adapter.getUserInfo().getFansCount() + 1);
				} else {
					adapter.getUserInfo().setFansCount(adapter.getUserInfo().getFansCount() - 1);
				}
				adapter.getUserInfo().setIsFocus(!adapter.getUserInfo().isFocus());
				adapter.notifyDataSetChanged();
				result = Activity.RESULT_OK;
			} else {
				String errorMsg = b.getString(UserAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}
			break;

		case 27:
		case 36:
			// With tab 0 only 36 is handled, with tab 1 only 27; for example tab 0 with a 27 reply
			// is dropped, leaving the dialog and completion flags as they were.
			int articleSelectionIndex = adapter.getArticleSelectionIndex();
			// Only handle the article result that belongs to the currently selected tab
			if (!(articleSelectionIndex == 0 && msg.what != 36 || articleSelectionIndex == 1 && msg.what != 27)) {
				progressDialog.dismiss();
				if (b.getInt("STATE") != 2) {
					String errorMsg = b.getString("MSG");
					Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
				} else {
					@SuppressWarnings("unchecked")
					List<ArticleBean> articleData = (List<ArticleBean>) b.getSerializable("DATA");
					// The request echoes its limit, so a short page ends paging: limit 10 with 7
					// items disables load-more, 10 items keeps it on.
					int limit = b.getInt("BUNDLE_KEY_LIMIT");
					if (limit > articleData.size()) {
						pv_content.setPullLoadEnabled(false);
					} else {
						pv_content.setPullLoadEnabled(true);
					}
					if (!articleData.isEmpty()) {
						// A cleared loadLastComplete marks a pending LOAD_LAST request. The first
						// non-empty batch after a reset also records the end time, so the next
						// load-more continues below its oldest item.
						if (!loadLastComplete) {
							if (!dataAfterRefresh) {
								articleEndTime = b.getLong("ENDTIME");
								dataAfterRefresh = true;
							}
							articleStartTime = b.getLong("STARTTIME");
							((StockGameUserInfoAdapter) adapter).addArticle(LOAD_LAST_FLAG, articleData);
							adapter.notifyDataSetChanged();
						} else if (!loadMoreComplete) {
							articleEndTime = b.getLong("ENDTIME");
							((StockGameUserInfoAdapter) adapter).addArticle(LOAD_MORE_FLAG, articleData);
							adapter.notifyDataSetChanged();
						}
					}
				}
				// Whichever request was pending is marked done even on failure, so the next pull
				// is not blocked; only load-more ends the pull-up indicator.
				if (!loadLastComplete) {
					loadLastComplete = true;
				} else {
					loadMoreComplete = true;
					pv_content.onPullUpRefreshComplete();
				}
			}
			break;

		case 30:
			if (uid == -1) {
				// -1 means onCreate got no uid extra.
				Toast.makeText(this, "请重新加载该页面", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent userIntent = new Intent(this, UserSettingActivity.class);
			userIntent.putExtra("UID", uid);
			startActivity(userIntent);
			return;

		case 31:
			Intent intent_fans = new Intent(this, RelationshipActivity.class);
			intent_fans.putExtra(RelationshipActivity.PAGRAM_TYPE, 2);
			intent_fans.putExtra(RelationshipActivity.PAGRAM_UID, uid);
			startActivity(intent_fans);
			break;

		case 32:
			Intent intent_following = new Intent(this, RelationshipActivity.class);
			intent_following.putExtra(RelationshipActivity.PAGRAM_TYPE, 1);
			intent_following.putExtra(RelationshipActivity.PAGRAM_UID, uid);
			startActivity(intent_following);
			break;

		case 33:
			Intent intent_contact = new Intent(this, ChatActivity.class);
			intent_contact.putExtra(ChatActivity.PARAM_OTHER_UID, adapter.getUserInfo().getUid());
			intent_contact.putExtra(ChatActivity.PARAM_OTHER_NICK, adapter.getUserInfo().getNick());
			startActivity(intent_contact);
			break;

		case 34:
			progressDialog.show();
			int taskId;
			Map<String, Object> focusParam = new HashMap<String, Object>();
			focusParam.put(UserAction.PAGRAM_UID, StockApplication.uid);
			// Already following means unfollow (task 23), otherwise follow (task 24); both replies
			// are handled together above.
			if (adapter.getUserInfo().isFocus()) {
				taskId = 23;
				focusParam.put(UserAction.PAGRAM_UNFOLLOWUID, adapter.getUserInfo().getUid());
			} else {
				taskId = 24;
				focusParam.put(UserAction.PAGRAM_FOLLOWUID, adapter.getUserInfo().getUid());
			}
			UserAction changeFocusAction = new UserAction(taskId, handler);
			newTask(changeFocusAction, focusParam);
			break;

		case 35:
			Intent intent = new Intent(this, StockGameMoreTransactionActivity.class);
			intent.putExtra(StockGameMoreTransactionActivity.PARAM_UID, uid);
			// Opens the full list on the record tab currently shown; the tab the user ends on is
			// read back in onActivityResult.
			intent.putExtra(StockGameMoreTransactionActivity.PARAM_TAB_INDEX, adapter.getStockRecorderType());
			startActivityForResult(intent, REQUEST_CODE_MORE_TRANSACTION);
			break;

		case 37:
			String code = b.getString(StockGameUserInfoAdapter.BUNDLE_KEY_STOCK_CODE);
			String name = b.getString(StockGameUserInfoAdapter.BUNDLE_KEY_STOCK_NAME);

			Intent companyIntent = new Intent(this, CompanyMainActivity.class);
			companyIntent.putExtra("STOCKCODE", code);
			companyIntent.putExtra("TOCKNAME", name);
			startActivity(companyIntent);
			return;

		case 38:
			// Tab switch: clearing the time window and dataAfterRefresh lets the next LOAD_LAST
			// reply set both times from scratch, with a spinner this time.
			dataAfterRefresh = false;
			articleStartTime = -1;
			articleEndTime = -1;
			updateArticleDate(LOAD_LAST_FLAG, true);
			break;

		case ShareView.SHARE:
			int shareType = b.getInt(BUNDLE_KEY_SHARETYPE);
			// Other share types fall through to the base handler.
			if (shareType == SHARETYPE_USER) {
				if (adapter.getUserInfo() == null) {
					Toast.makeText(this, "无法获取该用户信息", Toast.LENGTH_SHORT).show();
					break;
				}
				int shareID = b.getInt(ShareView.BUNDLE_KEY_SHAREID);
				// The shared page is addressed by this profile's uid, not the viewer's.
				String webUrl = "http://www.stockgame.example/syncInvest.html?ouid=" + uid;
				view_share.sharePublish(shareID, adapter.getShareTitle(), adapter.getShareContent(), null, webUrl);
				return;
			}
			break;

		case 70:
			progressDialog.show();
			// Sends the edited text through task 80, the same request dispatchTouchEvent makes on
			// commit.
			String desc = b.getString(StockGameUserInfoAdapter.BUNDLE_KEY_DESC);
			Map<String, Object> StockGameAction_EDITDESC = new HashMap<String, Object>();
			StockGameAction_EDITDESC.put(StockGameAction.PARAM_TRANSACTION_DESC, desc);
			StockGameAction action2 = new StockGameAction(80, handler);
			newTask(action2, StockGameAction_EDITDESC);
			break;

		case 79:
			progressDialog.dismiss();
			// Marked done even on failure, so this first load counts as the initial LOAD_LAST
			// round.
			loadLastComplete = true;
			int userInfoState = b.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if (userInfoState != 2) {
				String errorMsg = b.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			} else {
				// Setting dataAfterRefresh keeps later LOAD_LAST replies from overwriting the end
				// time taken here.
				dataAfterRefresh = true;
				articleEndTime = b.getLong(StockGameAction.BUNDLE_KEY_ENDTIME);
				articleStartTime = b.getLong(StockGameAction.BUNDLE_KEY_STARTTIME);
				// Here the server's next-page flag decides load-more, unlike the item count check
				// used for 27/36.
				if (b.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT)) {
					pv_content.setPullLoadEnabled(true);
				} else {
					pv_content.setPullLoadEnabled(false);
				}
				StockGameUserBean user = (StockGameUserBean) b.getSerializable(StockGameAction.BUNDLE_KEY_USERINFO);
				@SuppressWarnings("unchecked")
				List<StockGameTransactionBean> transactionData = (List<StockGameTransactionBean>) b.getSerializable(StockGameAction.BUNDLE_KEY_TRASACTIONDATA);
				@SuppressWarnings("unchecked")
				List<StockGamePositionBean> positionData = (List<StockGamePositionBean>) b.getSerializable(StockGameAction.BUNDLE_KEY_POSITIONDATA);
				@SuppressWarnings("unchecked")
				List<ArticleBean> userArticleData = (List<ArticleBean>) b.getSerializable(StockGameAction.BUNDLE_KEY_ARTICLEDATA);
				adapter.setUserInfo(user);
				((StockGameUserInfoAdapter) adapter).setTransactionData(transactionData);
				((StockGameUserInfoAdapter) adapter).setPositionData(positionData);
				((StockGameUserInfoAdapter) adapter).addArticle(LOAD_LAST_FLAG, userArticleData);
				adapter.notifyDataSetChanged();
			}
			break;

		case 80:
			progressDialog.dismiss();
			int state = b.getInt(StockGameAction.BUNDLE_KEY_STATE);
			// The reply echoes the submitted text, so a failure can offer to resubmit exactly that
			// text; the dialog is built once with the handler and reused.
			String editedDesc = b.getString(StockGameAction.BUNDLE_KEY_TRANSACTIONDESC);
			if (state == 2) {
				Toast.makeText(this, "投资风格修改成功", Toast.LENGTH_SHORT).show();
				adapter.getUserInfo().setDesc(editedDesc);
				adapter.notifyDataSetChanged();
			} else {
				if (resubmitDescDialog == null) {
					resubmitDescDialog = new CustomConfigureDialog(this, true, handler);
					resubmitDescDialog.setMessage("投资风格修改失败，是否重新提交?");
				}
				Bundle desc_b = new Bundle();
				desc_b.putString(StockGameUserInfoAdapter.BUNDLE_KEY_DESC, editedDesc);
				resubmitDescDialog.show(desc_b);
			}
			break;

		case 69:
			// Redraws the list from userInfo, whose text the failed edit left unchanged.
			resubmitDescDialog.dismiss();
			adapter.notifyDataSetChanged();
			break;

		}

		super.handlerFunction(msg);
	}

	@Override
	public StockGameUserInfoAdapter getArticleAdapter() {
		// Enables inline editing of the text only when the viewed uid equals the logged-in user's
		// uid; the flag is never cleared.
		if (uid == application.getLoginUser().getUid()) {
			isEditDesc = true;
		}
		return new StockGameUserInfoAdapter(this, handler, lv_content, false, isEditDesc, backgroundRes);
	}

	@Override
	public String getArticleSaveKey() {
		// No save key and task id -1: this screen loads articles through refreshData and
		// updateArticleDate.
		return null;
	}

	@Override
	public int getArticleTaskId() {
		return -1;
	}

	@Override
	public void exit() {
		// The caller receives item position, follow flag, fan count and picture only after a
		// follow change; otherwise no result is set here.
		if (result == Activity.RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra(INTENT_KEY_ITEMPOSITION, itemPosition);
			intent.putExtra(INTENT_KEY_FOCUS, adapter.getUserInfo().isFocus());
			intent.putExtra(INTENT_KEY_FOCUSCOUNT, adapter.getUserInfo().getFansCount());
			intent.putExtra(INTENT_KEY_USER_PIC, adapter.getUserInfo().getFaceUrl());
			setResult(result, intent);
		}

		super.exit();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_share:
			Bundle bundle = new Bundle();
			// The share type travels in the bundle and returns with ShareView's SHARE message.
			bundle.putInt(BUNDLE_KEY_SHARETYPE, SHARETYPE_USER);
			view_share.show(bundle);
			break;
		case R.id.ll_discuss:
			// Ignored until the profile loads, because the tag below is built from the nick.
			if (adapter.getUserInfo() == null) {
				return;
			}
			MobclickAgent.onEvent(this, "Enter_Write_Article");

			Intent intent_discuss = new Intent(this, PublishActivity.class);
			intent_discuss.putExtra("PARAM_ACTIVITY_TITLE", "发表博文");
			intent_discuss.putExtra("TAG", "#" + adapter.getUserInfo().getNick() + "的投资#");
			intent_discuss.putExtra("PARAM_MIN_COUNT", 4);
			intent_discuss.putExtra("PARAM_INSERT_BEFORE_TAG", false);
			// The written text comes back in onActivityResult and is posted through task 12.
			startActivityForResult(intent_discuss, REQUEST_CODE_PUBLISH);
			break;
		default:
			break;
		}
	}

	/**
	 * One task 79 fetches profile, positions, transactions and the first article page; the reply
	 * is handled in case 79.
	 */
	public String refreshData() {
		Map<String, Object> stockGameUserInfoPrams = new HashMap<String, Object>();
		stockGameUserInfoPrams.put(StockGameAction.PARAM_UID, uid);
		stockGameUserInfoPrams.put(StockGameAction.PARAM_GET_ARTICLE_LIMIT, ARTICLE_LIMIT);
		stockGameUserInfoPrams.put(StockGameAction.PARAM_GET_TRANSACTION_LIMIT, HISTORY_TRANSACTION_LIMIT);
		stockGameUserInfoPrams.put(StockGameAction.PARAM_GET_POSITION_LIMIT, CURRENT_POSTION_LIMIT);
		StockGameAction action = new StockGameAction(79, handler);
		newTask(action, stockGameUserInfoPrams);
		return SUCCESS;
	}

	@Override
	public String updateArticleDate(int fType, boolean loadingTip) {
		if (loadingTip) {
			progressDialog.show();
		}
		int taskId;
		Map<String, Object> articlePrams = new HashMap<String, Object>();
		articlePrams.put("PAGRAM_LIMIT", ARTICLE_LIMIT);
		// Tab 0 filters by the nick-based tag that publishing attaches, tab 1 by author uid; the
		// task id matches the tab filter in handlerFunction.
		if (adapter.getArticleSelectionIndex() == 0) {
			taskId = 36;
			articlePrams.put("COMPANYCODE", adapter.getUserInfo().getNick() + "的投资");
		} else {
			taskId = 27;
			articlePrams.put("FETCHUSER", 0);
			articlePrams.put("AUID", uid);
		}
		// Clearing a completion flag marks which request is pending; the reply handler reads it to
		// decide whether to prepend or append. The key SARTTIME is used as spelled.
		switch (fType) {
		case LOAD_LAST_FLAG:
			articlePrams.put("ENDTIME", 0);
			articlePrams.put("SARTTIME", articleStartTime);
			loadLastComplete = false;
			break;
		case LOAD_MORE_FLAG:
			articlePrams.put("ENDTIME", articleEndTime);
			articlePrams.put("SARTTIME", 0);
			loadMoreComplete = false;
			break;
		}
		ArticleAction action = new ArticleAction(taskId, handler);
		newTask(action, articlePrams);
		return SUCCESS;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PUBLISH:
				progressDialog.show();
				Map<String, Object> publishPrams = new HashMap<String, Object>();
				// TAGS is added only when getPublishTag returns a value, that is, once the profile
				// is loaded.
				String content = data.getStringExtra("BUNDLE_KEY_CONTENT");
				publishPrams.put("CONTENT", content);
				if (!TextUtils.isEmpty(getPublishTag())) {
					publishPrams.put("TAGS", adapter.getUserInfo().getNick() + "的投资");
				}
				PublishAction publish = new PublishAction(12, handler);
				this.newTask(publish, publishPrams);
				return;
			case REQUEST_CODE_MORE_TRANSACTION:
				int type = data.getIntExtra(StockGameMoreTransactionActivity.INTENT_KEY_TYPE, -1);
				// -1 (no type returned) or the type already shown leaves the adapter as is.
				if (type != -1 && type != adapter.getStockRecorderType()) {
					adapter.setStockRecorderType(type);
					adapter.notifyDataSetChanged();
				}
				return;
			}
		}
		// Reached only for non-OK results or request codes not handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed and dropped after base teardown so no later call reuses it.
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float currentY = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchY = currentY;
			// Applies only on one's own profile, with the header row at the top of the list and
			// the profile loaded, since the edit view lives in that row.
			if (isEditDesc && lv_content.getFirstVisiblePosition() == 0 && adapter.getUserInfo() != null) {
				View view_editDesc = lv_content.findViewById(R.id.ll_editDesc);
				int[] location_editDesc = new int[2];
				view_editDesc.getLocationInWindow(location_editDesc);
				int x = location_editDesc[0];
				int y = location_editDesc[1];
				float currentX = ev.getX();
				final EditText et_desc = (EditText) view_editDesc.findViewById(R.id.et_desc);
				// A tap inside the edit view opens it: field enabled, cursor at the end, keyboard
				// forced up. Returning true keeps the list from also getting the tap.
				if (currentX >= x && currentX <= x + view_editDesc.getWidth() && currentY >= y && currentY <= y + view_editDesc.getHeight()) {
					et_desc.setEnabled(true);
					et_desc.requestFocus();
					if (TextUtils.isEmpty(adapter.getUserInfo().getDesc())) {
						et_desc.setText("");
					}
					et_desc.setSelection(et_desc.getText().length());
					imm.showSoftInput(et_desc, InputMethodManager.SHOW_FORCED);
					isEditingDesc = true;
					return true;
				} else if (isEditingDesc) {
					et_desc.setEnabled(false);
					et_desc.clearFocus();
					imm.hideSoftInputFromWindow(et_desc.getWindowToken(), 0);
					isEditingDesc = false;
					if (TextUtils.isEmpty(et_desc.getText())) {
						et_desc.setText("");
					}
					String desc = String.valueOf(et_desc.getText());
					if (!TextUtils.equals(desc, adapter.getUserInfo().getDesc())) {
						progressDialog.show();
						Map<String, Object> StockGameAction_EDITDESC = new HashMap<String, Object>();
						StockGameAction_EDITDESC.put(StockGameAction.PARAM_TRANSACTION_DESC, desc);
						StockGameAction action2 = new StockGameAction(80, handler);
						newTask(action2, StockGameAction_EDITDESC);
					} else {
						// When both texts are empty the list is redrawn so the header rebinds from
						// userInfo.
						if (TextUtils.isEmpty(desc) && TextUtils.isEmpty(adapter.getUserInfo().getDesc())) {
							adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// lastY is not updated within the slop, so small moves add up until they exceed it.
			if (Math.abs(currentY - mLastTouchY) <= TOUCH_SLOP) {
				break;
			}
			// The finger moving up (y falling) hides the toolbar, moving down shows it; the
			// visibility checks stop repeated animations.
			if (currentY - mLastTouchY < 0 && ll_toolsBar.getVisibility() == View.VISIBLE) {
				hiddenToolBar();
			} else if (currentY - mLastTouchY > 0 && ll_toolsBar.getVisibility() == View.GONE) {
				showToolBar();
			}
			mLastTouchY = currentY;
			break;
		case MotionEvent.ACTION_UP:
			mLastTouchY = 0;
			break;
		}
		// Every event not consumed by the edit logic reaches the normal dispatch.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Slides the toolbar down by its own height over 300 ms with a light overshoot; it becomes
	 * GONE only when the animation ends, and the flag drops overlapping calls.
	 */
	private void hiddenToolBar() {
		if (!isChangingToolsBarStatus) {
			isChangingToolsBarStatus = true;
			Animation animation_hiddenToolsBar = new TranslateAnimation(0, 0, 0, ll_toolsBar.getHeight());
			animation_hiddenToolsBar.setDuration(300);
			animation_hiddenToolsBar.setInterpolator(new OvershootInterpolator(.6f));
			animation_hiddenToolsBar.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ll_toolsBar.setVisibility(View.GONE);
					isChangingToolsBarStatus = false;
				}
			});
			ll_toolsBar.startAnimation(animation_hiddenToolsBar);
		}
	}

	/**
	 * Mirror of hiddenToolBar: slides up from one toolbar height below and sets VISIBLE at the
	 * end.
	 */
	private void showToolBar() {
		if (!isChangingToolsBarStatus) {
			isChangingToolsBarStatus = true;
			Animation animation_showToolsBar = new TranslateAnimation(0, 0, ll_toolsBar.getHeight(), 0);
			animation_showToolsBar.setDuration(300);
			animation_showToolsBar.setInterpolator(new OvershootInterpolator(.6f));
			animation_showToolsBar.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ll_toolsBar.setVisibility(View.VISIBLE);
					isChangingToolsBarStatus = false;
				}
			});
			ll_toolsBar.startAnimation(animation_showToolsBar);
		}
	}

	@Override
	public String getPublishTag() {
		// Null until the profile loads; onActivityResult adds tags to a publish request only when
		// this is non-empty.
		return adapter.getUserInfo() != null ? adapter.getUserInfo().getNick() + "的投资" : null;
	}

}
