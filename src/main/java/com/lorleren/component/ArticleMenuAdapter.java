/*
 * List adapter for an article's pop-up menu. updataDate supplies the article, its list position
 * and an array of option codes. getView turns each code into a label and tags the row's TextView
 * with a click code. onClick reads that tag, packs article state into a Bundle and posts it to the
 * handler through MessageTools, using the click code as the message code.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorleren.bean.ArticleBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;

public class ArticleMenuAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Option codes placed in menuOpt, one per row; they pick the label and click type in getView.
	 */
	public static final int FOCUSEOPT = 0x01;
	public static final int DELOPT = 0x02;
	public static final int REPORTOPT = 0x03;
	public static final int FAVORITEOPT = 0x04;
	public static final int COPYOPT = 0x05;
	/**
	 * Click codes stored on each row view and sent as the message code; they differ from the
	 * option codes above.
	 */
	public static final int ItemClick_Focuse = 50;
	public static final int ItemClick_Favorite = 51;
	public static final int ItemClick_Report = 52;
	public static final int ItemClick_Del = 53;
	public static final int ItemClick_Copy = 54;
	public static final String BUNDLE_KEY_FOCUSE = "FOCUSE";
	public static final String BUNDLE_KEY_FAVORATE = "FAVORATE";
	/**
	 * Bundle keys that onClick writes; the receiver of the message must read with the same
	 * strings.
	 */
	public static String BUNDLE_KEY_ARTICLEITEMUID = "ARTICLEITENTUID";
	public static String BUNDLE_KEY_ARTICLEITEMUUID = "ARTICLEITEMUUID";
	public static String BUNDLE_KEY_ITMEPOSITION = "ARTICLEITEMPOSITION";
	public static String BUNDLE_KEY_DELARTICLE = "DELARTICLE";
	public static String BUNDLE_KEY_SUMMARY = "SUMMARY";

	private LayoutInflater mInfalter;
	/**
	 * Row order follows array order; null means no rows.
	 */
	private int[] menuOpt;
	private ArticleBean articleData;
	private int articlePosition;
	private Handler handler;
	private Context context;

	public ArticleMenuAdapter(Context context, Handler handle) {
		this.mInfalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.handler = handle;
	}

	@Override
	public int getCount() {
		// Both the article and the options must be set, e.g. menuOpt {FOCUSEOPT, FAVORITEOPT} with
		// an article gives 2 rows, and no article gives 0.
		return articleData != null && menuOpt != null ? menuOpt.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed option code, or -1 when menuOpt is null or the position is past its
		// end.
		return menuOpt != null && menuOpt.length > position ? menuOpt[position]
				: -1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv_itemValue;
		// Inflates once per recycled view and caches the TextView as the view's tag, so reused
		// rows skip findViewById.
		if (convertView == null) {
			convertView = mInfalter.inflate(R.layout.comment_menu_item, null);
			tv_itemValue = (TextView) convertView
					.findViewById(R.id.tv_itemName);
			convertView.setTag(tv_itemValue);
		} else {
			tv_itemValue = (TextView) convertView.getTag();
		}
		// When data or options are missing, the view is returned with no new text or listener set.
		if (articleData != null && menuOpt != null) {
			int optID;
			String itemValue = "";
			Resources resource = context.getResources();
			optID = menuOpt[position];
			// Stays 0 for an unknown option code, and onClick then takes the common path with
			// message code 0.
			int clickType = 0;
			switch (optID) {
			case FOCUSEOPT:
				// Any value of 0 or more counts as already focused, so the label offers unfocus; a
				// negative value offers focus.
				if (articleData.getFocuse() >= 0) {
					itemValue = resource.getString(R.string.articleMenu_unFocuse);
				} else {
					itemValue = resource.getString(R.string.articleMenu_Focuse);
				}
				clickType = ItemClick_Focuse;
				break;
			case FAVORITEOPT:
				if (articleData.isFavorite()) {
					itemValue = resource
							.getString(R.string.articleMenu_unFavorate);
				} else {
					itemValue = resource.getString(R.string.articleMenu_Favorate);
				}
				clickType = ItemClick_Favorite;
				break;
			case REPORTOPT:
				itemValue = resource.getString(R.string.articleMenu_report);
				clickType = ItemClick_Report;
				break;
			case DELOPT:
				itemValue = resource.getString(R.string.articleMenu_del);
				clickType = ItemClick_Del;
				break;
			case COPYOPT:
				itemValue = resource.getString(R.string.articleMenu_copy);
				clickType = ItemClick_Copy;
			default:
				break;
			}
			tv_itemValue.setText(itemValue);
			// The keyed tag is separate from convertView's plain tag; Android requires the key to
			// be a resource id.
			tv_itemValue.setTag(R.id.itemClickType, clickType);
			// The adapter is the listener for every row, so onClick relies on the keyed tag to
			// tell rows apart.
			tv_itemValue.setOnClickListener(this);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int clickType;
		// Unboxing assumes the tag set in getView; a view without it would throw
		// NullPointerException.
		clickType = (Integer) v.getTag(R.id.itemClickType);

		Bundle bundle = new Bundle();
		// Focus and Favorite send the current state so the receiver can toggle it; Report and
		// Delete add nothing beyond the common fields.
		switch (clickType) {
		case ItemClick_Focuse:
			bundle.putInt(BUNDLE_KEY_FOCUSE, articleData.getFocuse());
			break;
		case ItemClick_Favorite:
			bundle.putBoolean(BUNDLE_KEY_FAVORATE, articleData.isFavorite());
			break;
		case ItemClick_Copy:
			// Html.fromHtml strips the markup and String.valueOf turns the Spanned into plain
			// text. Copy returns early, so no uid, uuid or position is sent.
			bundle.putString(BUNDLE_KEY_SUMMARY,
					String.valueOf(Html.fromHtml(articleData.getSummary())));
			MessageTools.getInstance().sendMessage(handler, bundle, clickType);
			return;
		}
		// Every non-copy click carries uid, uuid and list position so the receiver can find the
		// article and its row.
		bundle.putLong(BUNDLE_KEY_ARTICLEITEMUID, articleData.getUid());
		bundle.putString(BUNDLE_KEY_ARTICLEITEMUUID, articleData.getUuid());
		bundle.putInt(BUNDLE_KEY_ITMEPOSITION, articlePosition);
		MessageTools.getInstance().sendMessage(handler, bundle, clickType);
	}

	/**
	 * Stores the references as given, keeping the array itself. It does not call
	 * notifyDataSetChanged, so the caller must refresh the list.
	 */
	public void updataDate(ArticleBean articleData, int articlePosition,
			int[] menuOpt) {
		this.articleData = articleData;
		this.articlePosition = articlePosition;
		this.menuOpt = menuOpt;
	}
}
