/*
 * Feeds a three-column grid of square thumbnails for a list of ImageReviewBean items. Each cell is
 * a BorderImageView whose bitmap comes from an LruCache keyed by thumbnail path and is decoded
 * through FileUtils on a miss. One shared click listener reads the row position stored in the
 * view's tag and sends that item's image id to the given Handler as a CLICK_THUMBNAIL message.
 */
package com.lorleren.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorleren.bean.ImageReviewBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;
import com.lorleren.tools.FileUtils;
import com.lorleren.tools.MessageTools;

import java.util.List;

/**
 * 文件快速预览找标查看大图模块主界面缩略图列表的适配器
 */
public class ImageReviewAdapter extends BaseAdapter {
	private String TAG = "ImageReviewAdapter";
	// 点击缩略图
	public static final int CLICK_THUMBNAIL = 0;
	// 每行图片数目
	private final int COUNT = 3;
	private Context context;
	// 文件分组后的缩略图列表
	private List<ImageReviewBean> thumbnailList;
	// 图片展示到主页面时缓存缩率图使用
	private LruCache<String, Bitmap> cache;
	// 对ListView的消息传递
	private Handler handler;
	// ListView中每个图片的监听
	private OnClickListener onClickListener;
	// 缩略图的间隔
	private final int itemSpace;
	
	// 向Handler传递的图片缩略图的静态变量
	public static String BUNDLE_KEY_IMAGE_ID = "BUNDLE_KEY_IMAGE_SRC";
	public static String BUNDLE_KEY_POSITION = "POSTION";
	public ImageReviewAdapter(Context context, Handler handler, List<ImageReviewBean> thumbnailList) {
		super();
		this.thumbnailList = thumbnailList;
		this.context = context;
		this.handler = handler;
		// LruCache counts each entry as 1 unless sizeOf is overridden, so this limit is a number
		// of bitmaps.
		cache = new LruCache<String, Bitmap>(Constant.LRUCAHCE_MAX_MEMORY);
		// 缩略图之间的间隔
		itemSpace = Math.round(5 * Constant.ratioScreen);
		onClickListener = new OnClickListener(); 
	}
	
	/**
	 * 缩略图点击的监听器
	 */
	private class OnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			// getView rewrites the position every time a view is bound, so a recycled view reports
			// the row it currently shows.
			int position = (Integer) v.getTag(R.id.itemPositionTag);
			int imageId = thumbnailList.get(position).getImageID();
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_IMAGE_ID, imageId);
			MessageTools.getInstance().sendMessage(handler, bundle, CLICK_THUMBNAIL);
		}
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, and getItem also returns null for a position past the end.
		return thumbnailList != null ? thumbnailList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return thumbnailList != null && thumbnailList.size() > position ? thumbnailList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BorderImageView iv_thumbnail; 
		if (null == convertView) {
			iv_thumbnail = new BorderImageView(context);
			// Width and height are both a third of the screen width minus the spacing. For
			// example, a 1080-pixel screen at ratio 1 gives 360 - 5 = 355 pixels.
			int width = Constant.screentWidth / COUNT - itemSpace;
			// 高等于宽
			int height = Constant.screentWidth / COUNT - itemSpace;
			@SuppressWarnings("deprecation")
			AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(width, height);
			iv_thumbnail.setLayoutParams(layoutParam);
			iv_thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv_thumbnail.setOnClickListener(onClickListener);
		} else {
			iv_thumbnail = (BorderImageView) convertView;
		}
		ImageReviewBean imageBean = thumbnailList.get(position);
		Bitmap bitmap = loadThumbnailFromCache(imageBean.getThumbnailPath(), iv_thumbnail);
		if (bitmap != null) {
			iv_thumbnail.setImageBitmap(bitmap);
		} else {
			// 无图源时显示默认图片
			iv_thumbnail.setImageResource(R.drawable.ic_nosources);
		}
		// 给每个item tag上位置信息，方便点击时获取相应的位置
		iv_thumbnail.setTag(R.id.itemPositionTag, position);
		return iv_thumbnail;
	}

	/**
	 * 从缓存中获取缩略图
	 * 
	 * @param thumbnailPath 缩略图路径
	 * @return Bitmap 获取到的缩率图
	 */
	private Bitmap loadThumbnailFromCache(String thumbnailPath, ImageView iv) {
		// An empty path yields null, which getView turns into the default image.
		if (TextUtils.isEmpty(thumbnailPath)) {
			return null;
		}
		Bitmap thumbnail = cache.get(thumbnailPath);
		if (thumbnail != null) {
			return thumbnail;
		} else {
			// The decode is sized to the view's current width and height, which are 0 for a view
			// not yet laid out. Only a successful decode is cached, so a failed one is tried again
			// on the next bind.
			thumbnail = FileUtils.getInstance().getBitmapByFilePath(
					thumbnailPath, iv.getWidth(), iv.getHeight());
			if (thumbnail != null) {
				cache.put(thumbnailPath, thumbnail);
				return thumbnail;
			}
		}
		return null;
	}
}
