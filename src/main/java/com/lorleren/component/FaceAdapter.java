/*
 * Adapter for one page of the emoji picker. It serves a fixed list of Emotion entries and draws
 * each one as an icon, reusing inflated item_face views through a ViewHolder kept in the view's
 * tag.
 */
package com.lorleren.component;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorleren.bean.Emotion;
import com.lorleren.mystock.R;

import java.util.List;

public class FaceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Emotion> emotionList;
	
	public FaceAdapter(Context context, List<Emotion> emotionList) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.emotionList = emotionList;
	}
	
	@Override
	public int getCount() {
		return emotionList.size();
	}

	@Override
	public Emotion getItem(int position) {
		return emotionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder  = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_face, null);
			viewHolder.iv_face = (ImageView) convertView.findViewById(R.id.iv_faceIcon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Emotion e = emotionList.get(position);
		// There are three cases. The delete entry shows its icon, an entry with an empty tag shows
		// a blank cell, and any other entry shows its icon and carries its tag on the ImageView.
		// The first two cases clear the cell background.
		if (e.getSrcID() == R.drawable.expression_del) {
			convertView.setBackgroundDrawable(null);
			viewHolder.iv_face.setImageResource(e.getSrcID());
		} else if (TextUtils.isEmpty(e.getTag())) {
			convertView.setBackgroundDrawable(null);
			viewHolder.iv_face.setImageDrawable(null);
		} else {
			viewHolder.iv_face.setTag(e.getTag());
			viewHolder.iv_face.setImageResource(e.getSrcID());
		}
		return convertView;
	}

	class ViewHolder {
		public ImageView iv_face;
	}
}
