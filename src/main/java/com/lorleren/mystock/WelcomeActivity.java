/*
 * Onboarding pager showing five full-screen images plus a blank final page, with a row of dots
 * under them marking the current image. All page views are built once in onCreate and handed out
 * by WelcomeAdapter. Selecting the blank page finishes the activity, so swiping past the last
 * image closes the guide. index tracks the lit dot, and onPageSelected moves the highlight from
 * the old index to the new one.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorleren.tools.Constant;

import java.util.ArrayList;
import java.util.List;

/**引导页*/
public class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener{
	private ViewPager vp_content;
	private List<ImageView> imageList,pointList;
	private int[] imageResId;
	private WelcomeAdapter welcomeAdapter;
	private LinearLayout ll_welcomePoint;
	/**
	 * Starts at 0, so onCreate lights the first dot.
	 */
	private int index;
	private String TAG = "WelcomeActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_main);
		vp_content = (ViewPager)findViewById(R.id.vp_content);
		imageResId = new int[]{R.drawable.ic_welcome_01,R.drawable.ic_welcome_02,
				R.drawable.ic_welcome_03,R.drawable.ic_welcome_04,R.drawable.ic_welcome_05};
		imageList = new ArrayList<ImageView>();
		pointList = new ArrayList<ImageView>();
		ll_welcomePoint = (LinearLayout)findViewById(R.id.ll_welcomePoint);
		// The gap scales with Constant.ratioScreen; for example, a ratio of 1.5 gives 15 px.
		int pointMarginRight = Math.round(10*Constant.ratioScreen);
		ViewPager.LayoutParams imageLayoutParams = new ViewPager.LayoutParams();
		for(int i=0;i<imageResId.length;i++){
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(imageLayoutParams);
			iv.setImageResource(imageResId[i]);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			imageList.add(iv);
			//实例化图片底部的点
			ImageView iv_point = new ImageView(this);
			LinearLayout.LayoutParams pointLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The right margin goes only between dots, so the last dot has none.
			if(i!=imageResId.length-1){
				pointLayoutParams.setMargins(0, 0, pointMarginRight, 0);
			}
			iv_point.setLayoutParams(pointLayoutParams);
			if(i==index){
				iv_point.setImageResource(R.drawable.ic_welcome_point_light);
			}else{
				iv_point.setImageResource(R.drawable.ic_welcome_point);
			}
			pointList.add(iv_point);
			ll_welcomePoint.addView(iv_point);
		}
		/**末尾的空白页，滑到这一页时关闭引导页*/
		ImageView finishView = new ImageView(this);
		// An empty page: reaching it triggers finish in onPageSelected.
		finishView.setImageDrawable(null);
		finishView.setLayoutParams(imageLayoutParams);
		imageList.add(finishView);
		welcomeAdapter = new WelcomeAdapter();
		vp_content.setAdapter(welcomeAdapter);
		vp_content.setOnPageChangeListener(this);
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int index) {
		// imageList has one more page than imageResId, so index 5 is the blank page; dots exist
		// only for pages 0 to 4.
		if(index>=imageResId.length){
			finish();
		}else{
			((ImageView)ll_welcomePoint.getChildAt(this.index)).setImageResource(R.drawable.ic_welcome_point);
			((ImageView)ll_welcomePoint.getChildAt(index)).setImageResource(R.drawable.ic_welcome_point_light);
			this.index = index;
		}
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	private class WelcomeAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the cached view so that instantiateItem can add the same instance again
			// later.
			container.removeView(imageList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The returned view is the key that isViewFromObject compares by identity.
			container.addView(imageList.get(position));
			return imageList.get(position);
		}
	}
}
