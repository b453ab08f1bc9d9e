/*
 * Feeds a sticky-header list of participants, with a header that shows each group's name and
 * member count. The constructor and notifyDataSetChanged both run processData, which sorts the
 * caller's list in place, recounts members per headerId and records each row's headerId. getView
 * binds the name and avatar: rows with a nonzero userId load userHeadUrl through the image loader,
 * and other rows use their own bitmap or a default icon. getHeaderView reads the counts, so any
 * change to the list must be followed by notifyDataSetChanged to keep them current.
 */
package com.talderel.xiaoling.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.model.Participant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SLAdapterParticipant extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	private class HeaderViewHolder {
		TextView title;
		TextView subTitle;
	}

	private class ViewHolder {
		ImageView headImg;
		TextView userName;
	}

	/**
	 * Shared with the caller and reordered in place by processData.
	 */
	private List<Participant> dataList;
	private LayoutInflater inflater;
	/**
	 * Maps each headerId to its number of rows and is rebuilt on every processData.
	 */
	private HashMap<String, Integer> groupCount;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	/**
	 * Holds one entry per row rather than one per group: the headerId of that row.
	 */
	private String[] sectionsOfPositions;

	public SLAdapterParticipant(Context context, List<Participant> list) {
		this.dataList = list;
		this.inflater = LayoutInflater.from(context);
		initOption();
		// Must run before any header is drawn, because getHeaderView reads groupCount.
		processData(); // 数据处理
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_stickylist_participant,
					parent, false);

			holder = new ViewHolder();
			holder.headImg = (ImageView) convertView
					.findViewById(R.id.iv_item_participant_head);
			holder.userName = (TextView) convertView
					.findViewById(R.id.tv_item_participant_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Participant p = dataList.get(position);
		holder.userName.setText(p.userName);

		Log.e("bao", "imageurl = " + p.userHeadUrl);
		// Rows with a zero userId never hit the network; they fall back to headBitmap, then to the
		// default icon.
		if (p.userId != 0) {
			imageLoader.displayImage(p.userHeadUrl,
					holder.headImg, options);
		} else {
			if (p.headBitmap != null) {
				holder.headImg.setImageBitmap(p.headBitmap);
			} else {
				holder.headImg.setImageResource(R.drawable.icon_user_default_small);
			}
		}

		return convertView;
	}

	/**
	 * Both section methods are identity maps, so this returns itemPosition unchanged; for example,
	 * 5 maps to section 5 and back to 5.
	 */
	public int getSectionStart(int itemPosition) {
		return getPositionForSection(getSectionForPosition(itemPosition));
	}

	@Override
	public long getHeaderId(int position) {
		
		// 返回每个Item所对应的所在组的HeaderId（用于更好的复用convertView）

		String headerId = dataList.get(position).headerId;
		// The headerId string is parsed as a decimal long, so "3" becomes 3; the sticky-list
		// library puts consecutive rows with equal ids under one header.
		return Long.valueOf(headerId);
	}

	@Override
	public Object[] getSections() {
		return sectionsOfPositions;
	}

	@Override
	public int getSectionForPosition(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int section) {
		return section;
	}

	/**
	 * 对数据进行处理,获取组名与组内数量
	 */
	@Override
	public void notifyDataSetChanged() {
		// Data is recomputed before super notifies the list, so the redraw already sees the new
		// order and counts.
		processData();
		super.notifyDataSetChanged();
	}
	
	private void processData(){
		
		// 重新排序
		Collections.sort(dataList);
		
		// Clearing the reused map drops counts for groups that no longer have rows.
		if (groupCount == null) {
			groupCount = new HashMap<String, Integer>();
		} else {
			groupCount.clear();
		}

		int len = dataList.size();
		for (int i = 0; i < len; i++) {
			// 获取分组
			Participant participant = dataList.get(i);
			// 自增1
			Integer count = groupCount.get(participant.headerId);
			// A group's first row stores 1 and later rows increment it; for example, three rows
			// with headerId "2" end at 3.
			if (count == null) {
				groupCount.put(participant.headerId, 1);
			} else {
				groupCount.put(participant.headerId, ++count);
			}
		}
		
		// 获取部首位置
		sectionsOfPositions = new String[dataList.size()];
		for (int i = 0; i < sectionsOfPositions.length; i++) {
			sectionsOfPositions[i] = dataList.get(i).headerId;
		}
	}


	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.header_stickylist, parent,
					false);

			holder = new HeaderViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_header_stickylist_title);
			holder.subTitle = (TextView) convertView
					.findViewById(R.id.tv_header_stickylist_subtitle);

			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		Participant participant = dataList.get(position);

		holder.title.setText(participant.headerName);
		// The subtitle is the group's count plus "人", for example "3人".
		holder.subTitle.setText(String.valueOf(groupCount
				.get(participant.headerId)) + "人");

		return convertView;
	}

	private void initOption() {
		// The same default icon covers loading, an empty URL and a failed load; images are cached
		// in memory and on disk, follow EXIF orientation and get rounded corners of radius 50.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_user_default_small)
				.showImageForEmptyUri(R.drawable.icon_user_default_small)
				.showImageOnFail(R.drawable.icon_user_default_small)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(50)).build();
	}
}
