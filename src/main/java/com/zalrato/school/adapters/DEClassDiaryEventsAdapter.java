/*
 * Backs a list of class-diary events for one class subject. Row 0 is a tab strip for switching
 * sections of the detail screen, and each later row renders one event item. The first event is
 * drawn in the create layout, and the rest use the display or edit layout depending on the item's
 * edited flag. getView picks the layout from getItemViewType and hands the row to
 * prepareEventItem, which binds the description, post switch, date, student tokens and remove
 * dialog to the item. Edit, cancel, token removal and student selection change the event item,
 * then either rebuild the tokens in place or call notifyDataSetChanged so the rows are rebuilt
 * from the model.
 */
package com.zalrato.school.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEClassDiaryEventRemover;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEClassDiaryEventItem;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.iDEFilterItem;
import com.zalrato.school.views.DEClassDiaryDetailView;
import com.zalrato.school.views.DEDateSelectButton;
import com.zalrato.school.views.DEStudentsSelectFilterView;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class DEClassDiaryEventsAdapter extends DEClassDiaryTabsAdapter {
	/**
	 * Source of the event items. Rows index into its list with an offset of one because row 0 is
	 * the tab strip.
	 */
	DEClassDiaryClassSubject classSubject;
	
	public DEClassDiaryEventsAdapter(DEClassDiaryClassSubject classSubject) {
		this.classSubject = classSubject;
	}
	
	@Override
	public int getCount() {
		// One extra row is counted for the tab strip: three events give four rows, and an empty
		// event list still shows the tabs.
		return (classSubject.getEventItems().size()+1);
	}

	@Override
	public Object getItem(int position) {
		// Row 0 has no model item, so a placeholder object is returned; row n maps to event n-1.
		if(position == VIEW_TABS)
			return (new Object());
		else
			return(classSubject.getEventItems().get(position-1));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the four VIEW_ constants, which are the only values getItemViewType returns.
		return 4;
	}
	
	/**
	 * The first two constants double as row positions, because getItemViewType compares the
	 * position itself against VIEW_TABS and VIEW_CREATE.
	 */
	private static final int VIEW_TABS = 0;
	private static final int VIEW_CREATE = 1;
	private static final int VIEW_DISPLAY = 2;
	private static final int VIEW_EDIT = 3;
	
	@Override
    public int getItemViewType(int position){
		if(position == VIEW_TABS)
			return VIEW_TABS;
		
		// Row 1 always gets the create layout, whatever that event's edited flag says, and it
		// still shows event item 0.
		if(position == VIEW_CREATE)
			return VIEW_CREATE;
		
        // Rows from 2 on choose edit or display from the item's flag, which the edit and cancel
        // buttons in getView toggle.
        DEClassDiaryEventItem eventItem = classSubject.getEventItems().get(position-1);

        if(eventItem.getEdited()) 
        	return VIEW_EDIT;
        else
        	return VIEW_DISPLAY;
    }
	
	/**
	 * Rebuilds the tab strip on each call, clearing old children first so tabs don't pile up. The
	 * cast requires the list to sit in a DEClassDiaryDetailView context. The events entry is the
	 * only one given true as its third argument, and its click does nothing because this adapter
	 * already shows events.
	 */
	private void prepareTabs(View v, LayoutInflater inflater) {
        LinearLayout options_layout = (LinearLayout)v.findViewById(R.id.options_layout);
        clearViewChildren(options_layout);
          
        final DEClassDiaryDetailView mainView = (DEClassDiaryDetailView)v.getContext();
        
        addTabOption(inflater, options_layout, R.string.tab_presence, R.drawable.ic_frequency, false, true, new View.OnClickListener() {
            public void onClick(View v) {
            	mainView.toPresenceView();
            }
        });
        
        addTabOption(inflater, options_layout, R.string.tab_program, R.drawable.ic_contents, false, true, new View.OnClickListener() {
            public void onClick(View v) {
            	mainView.toProgramView();
            }
        });
        
        addTabOption(inflater, options_layout, R.string.tab_events, R.drawable.ic_event, true, true, new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        addTabOption(inflater, options_layout, R.string.tab_evaluation, R.drawable.ic_evaluation, false, false, new View.OnClickListener() {
            public void onClick(View v) {
            	mainView.toEvaluationView();
            }
        });
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A fresh row is inflated on every call and the recycled view passed in is discarded, so
		// each row starts without listeners left from another item.
		LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int type = getItemViewType(position);
		switch (type)
        {
		case VIEW_TABS:
			v = inflater.inflate(R.layout.row_class_diary_tabs, parent, false);
			break;
        case VIEW_CREATE:
            v = inflater.inflate(R.layout.row_class_diary_event_create, parent, false);
            break;
        case VIEW_DISPLAY:
            v = inflater.inflate(R.layout.row_class_diary_event_display, parent, false);
            break;
        case VIEW_EDIT:
            v = inflater.inflate(R.layout.row_class_diary_event_edit, parent, false);
            break;
        }	
		
		switch (type)
        {
		case VIEW_TABS:
			prepareTabs(v, inflater);
			break;
		case VIEW_CREATE:
			DEClassDiaryEventItem item = (DEClassDiaryEventItem)getItem(position);
			prepareEventItem(v, item);
			break;
		case VIEW_DISPLAY:
			final DEClassDiaryEventItem eventDisplay = (DEClassDiaryEventItem)getItem(position);
			prepareEventItem(v, eventDisplay);
			final DEButton btnEdit = (DEButton)v.findViewById(R.id.edit_event);
			btnEdit.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// The backup is taken before the refresh so cancel can restore these values.
		        	// The refresh then redraws the row in the edit layout, except at row 1, which
		        	// keeps the create layout.
		        	eventDisplay.setEdited(true);
		        	eventDisplay.backupEventProperties();
		        	notifyDataSetChanged();
		        }
		    });
        break;
		case VIEW_EDIT:
			final DEClassDiaryEventItem eventCancel = (DEClassDiaryEventItem)getItem(position);
			prepareEventItem(v, eventCancel);
			DEButton btnCancel = (DEButton)v.findViewById(R.id.edit_event_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// Restores the values saved when editing began, then redraws the row in the
		        	// display layout.
		        	eventCancel.setEdited(false);
	        		eventCancel.resetEventProperties();
	        		notifyDataSetChanged();
		        }
		    });
        break;
        }	
		
		return v;
	}
	
	/**
	 * Binds one event to an inflated row. The add-student button, post switch and remove button
	 * are null-checked because a layout may lack them. The description field, token layout and
	 * date button are used without a check, so every layout must contain them.
	 */
	private void prepareEventItem(final View v, final DEClassDiaryEventItem eventDisplay) {
		DEEditText edtDesc = (DEEditText)v.findViewById(R.id.event_description);
		edtDesc.setText(eventDisplay.getDescription()); 
		// Writes each text change straight into the model. It is attached only in edit mode and
		// only after setText, so loading the initial text does not fire it.
		TextWatcher watcher = new TextWatcher() {
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        		eventDisplay.setDescription(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
            }
            public void afterTextChanged(Editable s) {      	
            }
        };
        
        DEButton btnAdd = (DEButton)v.findViewById(R.id.add_student);
        if(btnAdd != null)
            btnAdd.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View btnView) {
		        	showDestinationsFilter(v.getContext(), eventDisplay);
		        }
    		});
        
    	Switch sw = (Switch)v.findViewById(R.id.switch_post);
    	// The checked state is set before the listener is attached, so showing the row does not
    	// write back to the model.
    	if(sw != null)
    		sw.setChecked(eventDisplay.getPost());
    	if(sw != null)
    		sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
    	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	    		if (isChecked) {
    	    			eventDisplay.setPost(true);
    	    		} else {
    	    			eventDisplay.setPost(false);
    	    		}
    	    		eventDisplay.getPost();
    	    	}
    	    });
    	
    	// The tokens adapter is stored as the layout's tag because fillDestinationTokens reads it
    	// from there, so the tag has to be set before the first fill.
    	final FlowLayout layout = ((FlowLayout)v.findViewById(R.id.destination_tokens));
    	layout.setTag(
	    		new DETokensAdapter() {
		    			@Override
		    			public int getCount() { return(eventDisplay.getStudents().size());	};
		    			@Override
		    			public Object getItem(int i) { return(eventDisplay.getStudents().get(i));	};
		    			@Override
		    			public String getTokenName(int i) { return(eventDisplay.getStudents().get(i).getName());	};
		    			@Override
		    			public void onRemoveToken(int i) {
		    				// Remove itens dos listbox
		    				DEStudent itemBox = eventDisplay.getStudents().get(i);
		    				// A removed student is marked inactive and queued in the event's
		    				// removal list before leaving the student list. The tokens are then
		    				// rebuilt so their positions match the shortened list.
		    				itemBox.setActive(false);
		    				eventDisplay.getStudentsRemove().add(itemBox);// Adiciona para remover da base de dados
		    				eventDisplay.getStudents().remove(i);// Remove do evento
		    				fillDestinationTokens(v, eventDisplay);
		    			};
		    	});
    	
    	fillDestinationTokens(v, eventDisplay);
        
        DEDateSelectButton btnEventDate = (DEDateSelectButton)v.findViewById(R.id.event_date);
        btnEventDate.setDate(eventDisplay.getDate());
        
	    // Edit mode enables typing, date picking and token deletion. Display mode leaves the date
	    // button unclickable and hides the delete icons.
	    if(eventDisplay.getEdited()) {
	    	edtDesc.addTextChangedListener(watcher);
	    	btnEventDate.setClickable(true);

	    	enableDestinationTokens(layout, true);
	    }
	    else {
	    	btnEventDate.setClickable(false);
	    	
	    	enableDestinationTokens(layout, false);
	    }
	    
	    DEButton removeButton = (DEButton)v.findViewById(R.id.remove_event);
	    final Resources res = v.getContext().getResources();
	    if(removeButton != null)
		    removeButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View btnView) {
	        		String title = res.getString(R.string.class_diary_confirm_remove_event_title);
	    			String message = res.getString(R.string.class_diary_confirm_remove_event_message);
	    			// The labels are passed with remove first and cancel second, and the two
	    			// listeners follow in the same order.
	    			String textPositive = res.getString(R.string.cancel);
	    			String textNegative = res.getString(R.string.remove);

	    			DEWindowHelper.showDialog(v.getContext(), title, message, textNegative, textPositive, R.id.action_icon, 
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int id) { 
	    						// Only events with an id above zero are handed to the remover; for
	    						// any other event this listener does nothing.
	    						if(eventDisplay.getIdEvent() > 0) {
	    							DEClassDiaryEventRemover remover = new DEClassDiaryEventRemover((Activity)v.getContext(), eventDisplay);
	    							remover.doExecute();
	    						}
	    					}
	    				}, 
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int id) { 
	    						// User cancelled the dialog
	    					}
	    				}
	    			);
		        }
		    });
	}

	/**
	 * Restyles tokens already in the layout, so it has to run after fillDestinationTokens. Each
	 * token gets the normal or the disabled background and a visible or gone delete icon.
	 */
	private void enableDestinationTokens(FlowLayout layout, boolean enable) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View newView = layout.getChildAt(i);
			
			LinearLayout tokenShape = (LinearLayout)newView.findViewById(R.id.token_shape);
			if(tokenShape != null)
				tokenShape.setBackgroundResource(enable?R.drawable.filter_token_shape:R.drawable.filter_token_shape_disabled);
		    ImageButton deleteToken = (ImageButton)newView.findViewById(R.id.delete_token);
		    if(deleteToken != null)
		    	deleteToken.setVisibility(enable?View.VISIBLE:View.GONE);
		}
	}
	/**
	 * Recreates one token view per student from the adapter kept in the layout's tag. Clearing
	 * first means repeated calls, such as after a removal, don't leave old tokens behind. The
	 * avatar is looked up by the same index, which lines up because the adapter reads this event's
	 * student list.
	 */
	private void fillDestinationTokens(View v, DEClassDiaryEventItem eventDisplay) {
		FlowLayout layout = ((FlowLayout)v.findViewById(R.id.destination_tokens));
		DETokensAdapter adapter = (DETokensAdapter)layout.getTag();
		
		layout.removeAllViews(); // Evita duplicidade
		
		for (int i = 0; i < adapter.getCount(); i++) {
			View newView = adapter.getView(i, null, layout);
		    ImageView img = (ImageView)newView.findViewById(R.id.token_avatar);
		    img.setVisibility(View.VISIBLE);
		    eventDisplay.getStudents().get(i).putInImageView(img);
		    
			layout.addView(newView);
		}
		
	}

	/**
	 * Opens a dialog listing the students of this subject's class for selection; cancel leaves the
	 * event unchanged.
	 */
	private void showDestinationsFilter(Context context, final DEClassDiaryEventItem eventDisplay) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		final DEStudentsSelectFilterView view = (DEStudentsSelectFilterView)inflater.inflate(R.layout.view_filter_class_diary_event_students, null);
		view.setIdClass(classSubject.getIdClass());
		builder.setTitle(context.getResources().getString(R.string.select_calendar_destination));
		builder.setView(view);
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {    
		    }
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				ArrayList<iDEFilterItem> selectedItems = view.getSelectedItems();
				ArrayList<DEStudent> actualList = eventDisplay.getStudents();
				// Merges the selection, appending only students whose id matches none already
				// listed. With current ids 3 and 5 and selected ids 5 and 7, only 7 is added.
				// While the current list is empty, a selected student is added without any
				// comparison.
				for (int i = 0; i < selectedItems.size(); i++) {
					DEStudent studentSelected = (DEStudent)selectedItems.get(i);
					if(!actualList.isEmpty()) {
						boolean exists = false;
						for (int j = 0; j < actualList.size(); j++) {	
							DEStudent studentActual = actualList.get(j);
							System.out.println(studentSelected.getId() + " - " + studentActual.getId());
							if(studentSelected.getId() == studentActual.getId()) {
								exists = true;
								break;
							}
						}
						if(!exists)
							eventDisplay.getStudents().add(studentSelected);
					}
					else
						eventDisplay.getStudents().add(studentSelected);
				}

				// Rebuilds every row so the event's tokens show the added students.
				DEClassDiaryEventsAdapter.this.notifyDataSetChanged();
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Hides the soft keyboard for the window that the given view is attached to.
	 */
	public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
