/*
 * Renders announcement rows whose HTML message is clipped to five lines, with a label that
 * switches between the full and the clipped text when tapped. getView binds each row and stores
 * the announcement id as the message view's tag. The posted measuring runnable and the click
 * listener read that tag back to learn which announcement they act on. Three id lists, shared by
 * all rows, record for each announcement whether it has been measured, is collapsed or is
 * expanded. Because of them a recycled row shows the state of the announcement it now holds, not
 * that of the one it held before.
 */
package com.solberix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Mobile;
import com.solberix.models.Announcement;
import com.solberix.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementListAdapter extends ArrayAdapter {
	/**
	 * Ids of long announcements shown clipped to five lines; a tap moves an id from here to
	 * expandedIds and back.
	 */
	ArrayList collapsedIds = new ArrayList();
	/**
	 * Ids whose line count has been checked, so getView posts the measuring runnable only until
	 * the first check has run.
	 */
	ArrayList measuredIds = new ArrayList();
	ArrayList expandedIds = new ArrayList();
	/**
	 * These defaults stay when the language entries are empty, or when reading them throws and the
	 * catch ignores it.
	 */
	String readMoreText = "Read More";
	String readLessText = "Read Less";

	public AnnouncementListAdapter(Context context, List objects) {
		super(context, 0, objects);
		try {
			Mobile mobile = JsonPhp.getInstance().getLang().getMobile();
			if (!TextUtils.isEmpty(mobile.get63()))
				readMoreText = mobile.get63();
			if (!TextUtils.isEmpty(mobile.get64()))
				readLessText = mobile.get64();
		} catch (Exception e) {

		}

	}

	// Once the message is laid out, collapses it to five lines when it is longer.
	private class LineCountRunnable implements java.lang.Runnable {
		AnnouncementViewHolder holder;

		LineCountRunnable(AnnouncementViewHolder holder) {
			this.holder = holder;
		}

		public void run() {
			// getView sets this tag just before posting, so it names the announcement bound to the
			// row when the runnable runs.
			long announcementId = (Long) holder.messageText.getTag();

			int lineCount = holder.messageText.getLineCount();

			if (lineCount > 5) {
				collapsedIds.add(announcementId);
				holder.messageText.setMaxLines(5);
				holder.readMoreLabel.setText(readMoreText);
				holder.readMoreLabel.setVisibility(View.VISIBLE);
			}

			// Short messages are recorded too, so they are never measured again.
			measuredIds.add(announcementId);
		}
	}

	private class ReadMoreClickListener implements View.OnClickListener {

		AnnouncementViewHolder holder;

		ReadMoreClickListener(AnnouncementViewHolder holder) {
			this.holder = holder;
		}

		public void onClick(View v) {
			long announcementId = (Long) holder.messageText.getTag();

			// For example, collapsed id 7 becomes expanded with no line limit and the less label;
			// the next tap returns it to five lines and the more label.
			if (collapsedIds.contains(announcementId)) {
				collapsedIds.remove(announcementId);
				expandedIds.add(announcementId);

				holder.messageText.setMaxLines(Integer.MAX_VALUE);
				holder.readMoreLabel.setText(readLessText);

			} else if (expandedIds.contains(announcementId)) {
				expandedIds.remove(announcementId);
				collapsedIds.add(announcementId);

				holder.messageText.setMaxLines(5);
				holder.readMoreLabel.setText(readMoreText);
			}
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AnnouncementViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pixel_item_list_row_announcement, parent, false);
			viewHolder = new AnnouncementViewHolder();

			viewHolder.messageText = (TextView) convertView.findViewById(R.id.list_row_announcement_original_message);
			viewHolder.timestampText = (TextView) convertView.findViewById(R.id.list_row_announcement_timestamp);
			viewHolder.readMoreLabel = (TextView) convertView.findViewById(R.id.list_row_announcement_read_more);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AnnouncementViewHolder) convertView.getTag();
		}

		Announcement announcement = (Announcement) getItem(position);
		Long announcementId = announcement.announcementId;

		viewHolder.messageText.setText(Html.fromHtml(announcement.message));

		// The runnable and the listener read the id from this tag rather than from the position.
		viewHolder.messageText.setTag(announcementId);

		viewHolder.readMoreLabel.setTextColor(Color.parseColor(JsonPhp.getInstance().getCss().getTabTitleBackground()));

		viewHolder.timestampText.setText(CommonUtils.convertTimestampToDate(announcement.sentTimestamp));

		// Posting defers the check until after layout, when getLineCount has a value.
		if (!measuredIds.contains(announcementId)) {
			viewHolder.messageText.post(new LineCountRunnable(viewHolder));
		}

		viewHolder.readMoreLabel.setOnClickListener(new ReadMoreClickListener(viewHolder));

		// Both branches set the line limit and the label, because a recycled row may carry
		// settings from another announcement.
		if (collapsedIds.contains(announcementId)) {
			viewHolder.messageText.setMaxLines(5);
			viewHolder.readMoreLabel.setText(readMoreText);
			viewHolder.readMoreLabel.setVisibility(View.VISIBLE);
		} else {
			viewHolder.messageText.setMaxLines(Integer.MAX_VALUE);
			viewHolder.readMoreLabel.setVisibility(View.GONE);
		}
		// Expanded ids are no longer in collapsedIds, so this check follows the else branch and
		// only lifts the line limit and sets the label text.
		if (expandedIds.contains(announcementId)) {
			viewHolder.messageText.setMaxLines(Integer.MAX_VALUE);
			viewHolder.readMoreLabel.setText(readLessText);
		}

		return convertView;
	}
}
