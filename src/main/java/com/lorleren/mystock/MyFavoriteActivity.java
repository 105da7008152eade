/*
 * Lists the articles the user has favorited, building on BlogActivity for loading, paging and
 * caching. Task 29 fetches the articles, and "KEY_FAVORITE" is the cache key both for reading and
 * for saving them. This class adds analytics events and removes a row when an unfavorite result
 * (16) arrives. It also updates or drops a row when the article detail screen returns.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorleren.bean.ArticleBean;
import com.lorleren.component.BlogAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MyFavoriteActivity extends BlogActivity<BlogAdapter> implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the view tree already exists while the base
		// class initialises.
		setContentView(R.layout.myfavorite_main);
		super.onCreate(savedInstanceState);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		// Starts the first refresh; the progress dialog shown below belongs to the base class.
		updateArticleDate(0, true);

		MobclickAgent.onEvent(this, "Enter_Fav_Article");
		progressDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back: // 返回上一层
				// Disabling the button keeps a second tap from running finish again.
				v.setClickable(false);
				finish();
				break;
			default:
				break;
		}

	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
			case 16: // 取消已收藏
				this.progressDialog.dismiss();
				String favoriteMsg = bundle.getString("STATE");
				int favoriteItemPosition = bundle.getInt("ITEMPOSITION");
				// The position comes back with the unfavorite task result, and STATE holds the
				// text shown in the toast, not a numeric code.
				adapter.getArticleList().remove(favoriteItemPosition);
				adapter.notifyDataSetChanged();
				Toast.makeText(this, favoriteMsg, Toast.LENGTH_SHORT).show();
				break;
			case 120:
				// There is no break, so the read is counted and the message then goes on to
				// BlogActivity's handling.
				MobclickAgent.onEvent(this, "Read_Fav_Article");
			default:
				super.handlerFunction(msg);
				break;
		}
	}

	/**
	 * 刷新页面数据
	 */
	@Override
	public String updateArticleDate(int type, boolean isLoading) {
		String result = super.updateArticleDate(type, isLoading);
		// Analytics are recorded only when the base class started a load; type 0 is a refresh, and
		// any other type is a load-more.
		if (result == SUCCESS) {
			if (type == 0) {
				MobclickAgent.onEvent(this, "Refresh_Fav_Article");
			} else {
				MobclickAgent.onEvent(this, "Load_More_Fav_Article");
			}

		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 8:
					int articleResultType = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_RESULT_TYPE, 0);
					int articlePosition = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_ARTICLE_POSITION, -1);

					switch (articleResultType) {
						case 1:
							// Type 1 means the article was unfavorited in the detail screen and is
							// dropped, or else its comment count is copied back. Type 2 (deleted) is
							// dropped by BlogActivity already.
							boolean isFavorite = data.getBooleanExtra(ArticleDetailActivity.BUNDLE_KEY_IS_FAVORITE, true);
							if (!isFavorite) {
								adapter.getArticleList().remove(articlePosition);
								adapter.notifyDataSetChanged();
							} else {
								int commentCount = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_COMMENT_COUNT, 0);
								((ArticleBean) adapter.getArticleList().get(articlePosition)).setCc(commentCount);
							}
							break;
						default:
							break;
					}
					break;

				default:
					break;

			}
		}

	}

	@Override
	public BlogAdapter getArticleAdapter() {
		// The cache is read under the same key that getArticleSaveKey returns for saving.
		List<ArticleBean> initData = (List<ArticleBean>) application.getDataFromDB("KEY_FAVORITE", ArticleBean.class);
		return new BlogAdapter(this, handler, lv_content, initData, true);
	}

	@Override
	public int getArticleTaskId() {
		return 29;
	}

	@Override
	public String getArticleSaveKey() {
		return "KEY_FAVORITE";
	}
}
