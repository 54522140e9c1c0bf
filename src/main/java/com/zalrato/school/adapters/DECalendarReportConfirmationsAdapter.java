/*
 * Feeds a list with one header row followed by one row per entry of an event's "confirmations"
 * array. setJSONEvent stores the event and that array and tells the list to redraw. getView then
 * inflates the header layout at position 0 and the answer layout after it, filling them through
 * fillEventHeader and fillEventAnswer. The header shows aggregated counts and three filter areas
 * whose clicks toggle flags on the DECalendarReportView that must be the header's context. Avatars
 * are cached per media id in avatarImages across all rows, so rows sharing an id share one image
 * and its load status.
 */
package com.zalrato.school.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.views.DECalendarReportView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DECalendarReportConfirmationsAdapter extends BaseAdapter {
	
	/**
	 * Null until setJSONEvent runs; while null the header is left unfilled.
	 */
	JSONObject jsonEvent = null;
	/**
	 * Starts empty, so before any event is set the list shows just the header row.
	 */
	JSONArray confirmations = new JSONArray();
	/**
	 * Keyed by idMedia and kept for the adapter's lifetime; each entry carries its service status,
	 * so a row that is rebound does not start a second download.
	 */
	SparseArray<DEImage> avatarImages = new SparseArray<DEImage>();
	
	@Override
	public int getCount() {
		// One extra row for the header: with 3 confirmations the count is 4, and positions 1 to 3
		// map to array indexes 0 to 2.
		return confirmations.length() + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0) {
			// The header has no data of its own, so a bare placeholder is returned.
			return new Object();
		}
		else {
			Object item = null;
			try {
			    // Shifted by one for the header row; on a JSONException the item stays null.
			    item = confirmations.get(position-1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		if (position == 0) { // first position is header
			return 0;
		}
		else {
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, so the list only hands back recycled
		// rows of the same layout.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Any missing key, or a context that is not a DECalendarReportView, throws inside the try and
	 * is swallowed, leaving the rest of the header as it was.
	 */
	public void fillEventHeader(View header) {
		try {
			if (jsonEvent != null) {
				DETextView txtEventName = (DETextView)header.findViewById(R.id.event_name);
				txtEventName.setText(jsonEvent.getString("name"));
				DETextView txtEventDate = (DETextView)header.findViewById(R.id.event_date);
				txtEventDate.setVisibility(View.GONE);
				JSONObject jsonConfirmations = jsonEvent.getJSONObject("confirmationsAggregated");
				DETextView txtAccepted = (DETextView)header.findViewById(R.id.accepted_count);
				DETextView txtDeclined = (DETextView)header.findViewById(R.id.denied_count);
				DETextView txtNotAnswered = (DETextView)header.findViewById(R.id.not_answered_count);
				header.getContext().getResources();
				txtAccepted.setText(Integer.toString(jsonConfirmations.getInt("confirmed")));
				txtDeclined.setText(Integer.toString(jsonConfirmations.getInt("notConfirmed")));
				txtNotAnswered.setText(Integer.toString(jsonConfirmations.getInt("notAnswered")));
				// Gets the report view
				final DECalendarReportView reportView = (DECalendarReportView)header.getContext();
				// Filters
				LinearLayout confirmedArea = (LinearLayout)header.findViewById(R.id.confirmed_area);
				// Resource 0 clears the background, which matters when a recycled header still
				// shows the highlight from an earlier filter state.
				confirmedArea.setBackgroundResource(reportView.isFilterConfirmed() ? R.drawable.filter_token_shape : 0);
				confirmedArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only flips the flag on the report view; the highlight in this header
						// changes only when fillEventHeader runs again.
						reportView.setFilterConfirmed(!reportView.isFilterConfirmed());
					}
				});
				LinearLayout declinedArea = (LinearLayout)header.findViewById(R.id.declined_area);
				declinedArea.setBackgroundResource(reportView.isFilterDeclined() ? R.drawable.filter_token_shape : 0);
				declinedArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reportView.setFilterDeclined(!reportView.isFilterDeclined());
					}
				});
				LinearLayout notAnsweredArea = (LinearLayout)header.findViewById(R.id.not_answered_area);
				notAnsweredArea.setBackgroundResource(reportView.isFilterNotAnswered() ? R.drawable.filter_token_shape : 0);
				notAnsweredArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reportView.setFilterNotAnswered(!reportView.isFilterNotAnswered());
					}
				});
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows a downloaded avatar if its cache entry has COMPLETED, otherwise a drawable chosen by
	 * scope and gender; missing required keys throw and leave the image unchanged.
	 */
	public void putAvatarInView(ImageView imgDestinationAvatar, JSONObject jsonConfirm) {
		try {
			int idMedia = jsonConfirm.getInt("idMedia");
			String scope = jsonConfirm.getString("scope");
			String thumbnailURL = jsonConfirm.optString("thumbnailURL");
			String gender = jsonConfirm.optString("gender");
			DEImage img = avatarImages.get(idMedia);
			// Ids of 0 or below never get a cache entry, so those rows always fall through to the
			// scope placeholder; a new entry is stored before loading so later rows with the same
			// id find it.
			if ((img == null) && (idMedia > 0)) {
				img = new DEImage();
				avatarImages.put(idMedia, img);
				img.setPrefix("calendarDestination");
				img.setIdMedia(idMedia);
				img.loadFromSD(120);
			}
			// optString gives an empty string for a missing key, so no URL means no download;
			// setting EXCECUTING before doExecute keeps other rows with the same id from starting
			// another caller.
			if ((img != null) && (img.getServiceStatus() == DEServiceStatus.UNKNOWN) && !thumbnailURL.isEmpty()) {
				// Image not loaded, start caller
				DEServiceCallerURLImageGet caller = new DEServiceCallerURLImageGet((Activity)imgDestinationAvatar.getContext(),img,thumbnailURL);
				caller.setTag(this);
				img.setServiceStatus(DEServiceStatus.EXCECUTING);
				caller.doExecute();
			}
			// Any status other than COMPLETED, including a download still running, shows the
			// placeholder for now.
			if ((img != null) && (img.getServiceStatus() == DEServiceStatus.COMPLETED)) {
				imgDestinationAvatar.setImageBitmap(img.getRoundedShapeBitmapImage());
			}
			else {
				Context context = imgDestinationAvatar.getContext();
				DEImage rdImage = null;
				// Any gender other than "M" takes the female drawable, e.g. scope "student" with
				// gender "F" or empty gives avatar_menina; an unknown scope leaves rdImage null
				// and the view keeps whatever image it had.
				if (scope.equals("school")) {
					rdImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_school_action_black));
				}
				else if (scope.equals("class")) {
					rdImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_class_action_black));
				}
				else if (scope.equals("student")) {
					if (gender.equals("M")){
						rdImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menino));
					}
					else {
						rdImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_menina));
					}
				}
				else if (scope.equals("professional")) {
					if (gender.equals("M")){
						rdImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_professor));
					}
					else {
						rdImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_professora));
					}
				}
				else if (scope.equals("responsible")) {
					if (gender.equals("M")){
						rdImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_pai));
					}
					else {
						rdImage = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_mae));
					}
				}
				if (rdImage != null) {
					imgDestinationAvatar.setImageBitmap(rdImage.getRoundedShapeBitmapImage());
				}
			}
		} catch (Exception e) {
		}
	}
	
	public void fillEventAnswer(View answer, JSONObject confirm) {
		try {
			// Fill names
			DETextView txtName = (DETextView)answer.findViewById(R.id.destination_name);
			txtName.setText(confirm.getString("name"));
			// getBoolean throws when a key is missing, and the catch then skips the rest of the
			// row.
			boolean isAnswered = confirm.getBoolean("isAnswered");
			boolean isConfirmed = confirm.getBoolean("isConfirmed");
			// Status image
			ImageView imgStatus = (ImageView)answer.findViewById(R.id.status_image);
			// Three states: answered and confirmed, answered and declined, or not answered.
			if (isAnswered) {
				if (isConfirmed) {
					imgStatus.setImageResource(R.drawable.ic_done);
				}
				else {
					imgStatus.setImageResource(R.drawable.ic_not_done);
				}
			}
			else {
				imgStatus.setImageResource(R.drawable.ic_not_answered);
			}
			// Destination image
			ImageView imgDestinationAvatar = (ImageView)answer.findViewById(R.id.destination_image);
			putAvatarInView(imgDestinationAvatar, confirm);
			// Confirmed by
			RelativeLayout confirmedByArea = (RelativeLayout)answer.findViewById(R.id.confirmed_by_area);
			String scope = confirm.getString("scope");
			// Hidden first so a recycled row does not keep the previous row's confirmed-by line;
			// it is shown only for answered students with a responsible's confirmation.
			confirmedByArea.setVisibility(View.GONE);
			if (isAnswered && scope.equals("student") && confirm.has("confirmByResponsible")) {
				JSONObject confirmedBy = confirm.getJSONObject("confirmByResponsible");
				confirmedBy.put("scope","responsible");
				confirmedByArea.setVisibility(View.VISIBLE);
				DETextView txtConfirmedBy = (DETextView)confirmedByArea.findViewById(R.id.confirmed_by_name);
				// Gets strings
				String timestamp = confirmedBy.getString("timestamp");
				DETime time = null;
				DEDate date = null;
				// Characters 0 to 7 go to DEDate and 9 to 13 to DETime, skipping index 8; a
				// shorter timestamp throws after the area was made visible, so its text is left as
				// it was.
				if (timestamp != null && !timestamp.isEmpty()) {
					date = new DEDate(timestamp.substring(0, 8));
					time = new DETime(timestamp.substring(9, 14));
				}
				String name = confirmedBy.getString("name");
				// date is null only for an empty timestamp, in which case just the name is shown.
				txtConfirmedBy.setText(date != null ? 
					String.format("%s - %s %s", name, date.getDateFormatLocale(answer.getContext()), time.getStringFormat()) : name);
			}
			else {
				confirmedByArea.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public View getView(int position, View row, ViewGroup imageview) {
		LayoutInflater rowInflater = (LayoutInflater)((imageview.getContext())).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int rowType = getItemViewType(position); // gets the item type based on the position
		// The list passes back a row only of the same view type, so a non-null row already has the
		// right layout and is just refilled.
		if (row == null) {
			switch (rowType) {
				case 0: {
					row = rowInflater.inflate(R.layout.row_calendar_report_header, imageview, false);
					break;
				}
				case 1: {
					row = rowInflater.inflate(R.layout.row_calendar_report_answer, imageview, false);
					break;
				}
			}
		}
		// Fill data
		switch (rowType) {
		case 0: {
			fillEventHeader(row);
			break;
		}
		case 1: {
			// A null item from getItem makes fillEventAnswer throw inside its own try, leaving the
			// row unfilled.
			fillEventAnswer(row, (JSONObject)getItem(position));
			break;
		}
		}
		return row;
	}

	/**
	 * A null event is stored and then throws; if "confirmations" is missing the event is stored
	 * but the old array stays and the list is not notified.
	 */
	public void setJSONEvent(JSONObject jsonEvent) {
		try {
			this.jsonEvent = jsonEvent;
			confirmations = jsonEvent.getJSONArray("confirmations");
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
