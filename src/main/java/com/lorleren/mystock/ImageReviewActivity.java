/*
 * Shows local image thumbnails from FileUtils in a grid through ImageReviewAdapter. The adapter
 * reports a pick to the handler as message 0, with the image id. The pick opens
 * ImageUploadActivity in upload mode and waits for its result. When that screen returns RESULT_OK,
 * this one stores it in the inherited result field and exits, so the OK passes on to its own
 * caller.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;

import com.lorleren.bean.ImageReviewBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.ImageReviewAdapter;
import com.lorleren.tools.FileUtils;

import java.util.List;

public class ImageReviewActivity extends BaseActivity
		implements
			OnClickListener {
	public static String PARAM_KEY_MULTIPLE_SELECTED = "PARAM_KEY_MULTIPLE_SELECTED";// 单选/多选

	public final int REQUEST_CODE_UPLOAD = 1;

	private GridView gridView;
	private ImageReviewAdapter gvAdapter;
	private boolean mutiSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_review_main);

		Intent intent = getIntent();
		this.mutiSelected = intent.getBooleanExtra(
				PARAM_KEY_MULTIPLE_SELECTED, false);

		findViewById(R.id.ll_back).setOnClickListener(this);

		List<ImageReviewBean> thumbnailList = FileUtils.getInstance()
				.getLocalThumbnail(this);

		gvAdapter = new ImageReviewAdapter(this, handler, thumbnailList);

		gridView = (GridView) findViewById(R.id.gv_selected);
		gridView.setAdapter(gvAdapter);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
			case 0 :
				// The id is read under the adapter's bundle key and forwarded under the upload
				// screen's own extra key.
				int imageId = bundle
						.getInt(ImageReviewAdapter.BUNDLE_KEY_IMAGE_ID);
				Intent updateIntent = new Intent(this, ImageUploadActivity.class);
				updateIntent.putExtra(ImageUploadActivity.PARAM_KEY_IMAGE_ID,
						imageId);
				updateIntent.putExtra(ImageUploadActivity.PARAM_KEY_UPLOAD,
						true);
				startActivityForResult(updateIntent, REQUEST_CODE_UPLOAD);
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_UPLOAD :
					result = Activity.RESULT_OK;
					exit();
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back :
				exit();
				break;

		}
	}

	@Override
	public void exit() {
		// setResult is called here only after a successful upload. Leaving by the back row adds no
		// result from this class.
		if (result == Activity.RESULT_OK)
			setResult(result);

		super.exit();
	}
}
