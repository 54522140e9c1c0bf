/*
 * Builds the health menu from feature flags passed in the starting intent, and opens the screen
 * tied to the tapped entry. onCreate reads the flags, then initProtocolList fills protocols in a
 * fixed order. The adapter draws one row per entry with an icon and a label, and adds a count
 * badge for the medicines entry only. A missing intent or missing extras leave every flag false
 * and the count 0, so only the medicines entry is shown.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;

import java.util.ArrayList;

public class DEHealthMenuView extends Activity {

	/**
	 * Set once in onCreate from intent extras; the absence flag is read from the key
	 * enableAbsence.
	 */
	private boolean enableRoomChecklist, enableStudentHealthControl, enableProfessionalCheckin, enableAbsense, enableNursery;
	private int medicineCount;

	/**
	 * One menu entry: the icon resource, the label shown in the row, and the activity class
	 * started when the entry is tapped.
	 */
	class DEHealthProtocol {
		int idIcon;
		String name;
		Class<?> cls;

		DEHealthProtocol(int id, String n, Class<?> c) {
			idIcon = id;
			name = n;
			cls = c;
		}
	};

	ArrayList<DEHealthProtocol> protocols = new ArrayList<DEHealthProtocol>();

	/**
	 * Appends to protocols without clearing it, so it must run once, after the flags are read and
	 * before the adapter is attached. Check-in and check-out are added together under one flag,
	 * and medicines is always added last.
	 */
	private void initProtocolList() {
		if (enableProfessionalCheckin) {
			protocols.add(new DEHealthProtocol(R.drawable.ic_enter, getString(R.string.menu_professional_checkin), DEHealthProtocolProfessionalCheckin.class));
			protocols.add(new DEHealthProtocol(R.drawable.ic_exit, getString(R.string.menu_professional_checkout), DEHealthProtocolProfessionalCheckout.class));
		}

		if (enableRoomChecklist)
			protocols.add(new DEHealthProtocol(R.drawable.ic_checklist, getString(R.string.menu_room_checklist), DEHealthProtocolRoomChecklist.class));

		if (enableStudentHealthControl)
			protocols.add(new DEHealthProtocol(R.drawable.ic_main_health, getString(R.string.menu_health_student_control), DEHealthProtocolStudentControl.class));

		if (enableAbsense)
			protocols.add(new DEHealthProtocol(R.drawable.ic_doctor, getString(R.string.menu_health_absences), DEHealthAbsenceList.class));
		if (enableNursery)
			protocols.add(new DEHealthProtocol(R.drawable.ic_main_health, getString(R.string.menu_health_nursery), DEHealthNurseryListView.class));

		protocols.add(new DEHealthProtocol(R.drawable.ic_main_medicine, getString(R.string.menu_medicines), DEMedicinesView.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				enableProfessionalCheckin = b.getBoolean("enableProfessionalCheckin");
				enableRoomChecklist = b.getBoolean("enableRoomChecklist");
				enableStudentHealthControl = b.getBoolean("enableStudentHealthControl");
				enableAbsense = b.getBoolean("enableAbsence");
				enableNursery = b.getBoolean("enableNursery");
				medicineCount = b.getInt("medicineCount");
			}
		}

		initProtocolList();

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.view_health_menu);

		ListView listView = (ListView) findViewById(R.id.healthMenuList);

		BaseAdapter la = new BaseAdapter() {
			@Override
			public int getCount() {
				return protocols.size();
			}

			@Override
			public Object getItem(int position) {
				return protocols.get(position);
			}

			// Shows a badge capped at "+9": a count of 3 shows "3", 12 shows "+9", and 0 or less
			// hides the badge.
			private void countToTextView(int count, TextView v) {
				if (count > 0) {
					if (count > 9)
						v.setText("+9");
					else
						v.setText(String.format("%d", count));

					v.setVisibility(View.VISIBLE);
				} else
					v.setVisibility(View.GONE);

			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				Context c = parent.getContext();

				if (v == null) {

					LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = inflater.inflate(R.layout.row_health_menu, parent, false);

				}

				DETextView textView;
				DEHealthProtocol p = protocols.get(position);

				textView = (DETextView) v.findViewById(R.id.notification_count);
				// Hidden first because rows are recycled; a row that once showed the medicines
				// badge would otherwise keep it.
				textView.setVisibility(View.GONE);

				// The medicines entry is found by comparing its label with the same string
				// resource, not by its class.
				if (p.name.equals(getString(R.string.menu_medicines)))
					countToTextView(medicineCount, textView);

				ImageView iv = (ImageView) v.findViewById(R.id.itemImage);
				iv.setImageResource(p.idIcon);

				textView = (DETextView) v.findViewById(R.id.itemText);
				textView.setText(p.name);

				return v;

			}
		};
		listView.setAdapter(la);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				DEHealthProtocol dhp = protocols.get(position);
				// Starts the entry's activity with no extras.
				Intent i = new Intent(DEHealthMenuView.this, dhp.cls);
				startActivity(i);
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		try {
			switch (item.getItemId()) {
				case android.R.id.home:
					this.finish();
					break;
			}
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}

		// ret is never false here, so the superclass is always asked too, and its answer is
		// returned.
		if (ret)
			ret = super.onOptionsItemSelected(item);

		return ret;
	}
}
