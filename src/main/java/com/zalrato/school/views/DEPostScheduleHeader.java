/*
 * Provides a header for scheduling a post. It inflates row_post_schedule into itself, shows the
 * chosen destination timelines as removable tokens, and reports date, time and timeline changes to
 * a listener. Timelines are picked in a dialog that pages publishable timelines through
 * DETimelinesToPublishLoader into the shared holder. The isLoading flag, set by the loader
 * callbacks, blocks picks and new loads while a request runs. Controls are wired only when the
 * context is an Activity, because the loader and the dialog cast the context to Activity.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEButton;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DETimelineAdapter;
import com.zalrato.school.adapters.DETokensAdapter;
import com.zalrato.school.controlers.DETimelinesToPublishLoader;
import com.zalrato.school.models.DETimeline;
import com.zalrato.school.models.DETimelineHolder;
import com.zalrato.school.models.StatusArrayList;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class DEPostScheduleHeader extends LinearLayout
{
	/**
	 * Set only by the callbacks that getLoader installs, and checked before selections and new
	 * requests in the dialog.
	 */
	public boolean isLoading = false;
	
	FlowLayout destinationTokens;
	
	DEPostScheduleHeaderListener listener = null;
	
	private DETokensAdapter destinationsAdapter;
	
	/**
	 * The selected destinations. The token adapter reads this list by position, so every change
	 * must be followed by fillDestinationTokens to redraw.
	 */
	ArrayList<DETimeline> timelines = new ArrayList<DETimeline>();
	/**
	 * Receives the pages fetched by every loader; the dialog adapter reads its publish list
	 * directly.
	 */
	private DETimelineHolder holder = new DETimelineHolder();

	public DEPostScheduleHeader(Context context)
	{
		super(context);
	}

	public DEPostScheduleHeader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DEPostScheduleHeader(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setListener(DEPostScheduleHeaderListener listener)
	{
		this.listener = listener;
	}
	
	ArrayList<DETimeline> getTimelines()
	{
		return timelines;
	}
	
	String getPostTimestamp()
	{
		DEDateSelectButton dateButton = (DEDateSelectButton)findViewById(R.id.date);
		DETimeSelectButton timeButton = (DETimeSelectButton)findViewById(R.id.time);
		
		// Merges the chosen date with the chosen time into a single timestamp string.
		return dateButton.getDate().getTimestamp(timeButton.getTime());
	}

	public boolean validateTimelines()
	{
		DEButton addDestination = (DEButton)findViewById(R.id.add_destination);
		
		// An empty selection shows a toast and fails. The add button's error is cleared only on
		// success.
		if (timelines.isEmpty())
		{
			Toast.makeText(getContext(), R.string.fill_post_destinations, Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		addDestination.setError(null);
		
		return true;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		Context context = getContext();

		if (context != null)
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (vi != null)
			{
				vi.inflate(R.layout.row_post_schedule, this);
				
				// With a non-Activity context, destinationTokens and destinationsAdapter stay
				// null, so fillDestinationTokens and the add button are not usable.
				if (context instanceof Activity)
					doInitControls();	
			}
		}
	}

	private void initDestinations()
	{
		// The adapter holds no copy; it reads timelines on every call.
		destinationsAdapter = new DETokensAdapter()
		{
			@Override
			public String getTokenName(int position)
			{
				return timelines.get(position).getDescription();
			}
			@Override
			public void onRemoveToken(int position)
			{
				// Remove the timeline, redraw the tokens, then tell the listener, in that order,
				// so the listener sees the updated list.
				timelines.remove(position);
				
				fillDestinationTokens();
				
				if (listener != null)
					listener.onChangeTimelines(timelines);
			}
			@Override
			public int getCount()
			{
				return timelines.size();
			}
			@Override
			public Object getItem(int position)
			{
				return timelines.get(position);
			}
		};
		
		DEButton btnAddDestination = (DEButton)findViewById(R.id.add_destination);
		
		btnAddDestination.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSelectTimelineDialog();
			}
		});
	}

	void fillDestinationTokens()
	{
		// Every token is rebuilt from the adapter on each call, so removals shift the positions
		// correctly.
		destinationTokens.removeAllViews();
		
		for (int i = 0; i < destinationsAdapter.getCount(); i++)
		{
			View v = destinationsAdapter.getView(i, null, destinationTokens);

			destinationTokens.addView(v);
		}
	}
	
	private void doInitControls()
	{
		destinationTokens = (FlowLayout)findViewById(R.id.destination_tokens);
		
		initDateTimeListeners();
		
		initDestinations();
	}

	private void initDateTimeListeners()
	{
		final DEDateSelectButton dateSelect = (DEDateSelectButton)findViewById(R.id.date);
		final DETimeSelectButton timeSelect = (DETimeSelectButton)findViewById(R.id.time);

		dateSelect.setDateSelectListener(new DEDateSelectButton.DEDateSelectListener()
		{
			@Override
			public void onDateSelect(DEDate date)
			{
				// Each change reports both values, pairing the new date with whatever time is
				// currently selected and vice versa below.
				if (listener != null)
					listener.onChangeDateTime(date, timeSelect.getTime());
			}
		});

		timeSelect.setTimeSelectListener(new DETimeSelectButton.DETimeSelectListener()
		{
			@Override
			public void onTimeSelect(DETime time, DETimeSelectButton sender)
			{
				if (listener != null)
					listener.onChangeDateTime(dateSelect.getDate(), time);
			}
		});
	}

	private DETimelinesToPublishLoader getLoader(String search, int pageIndex, final DETimelineAdapter forAdapter)
	{
		// Each loader fills the shared holder with page pageIndex of the timelines matching
		// search.
		DETimelinesToPublishLoader loader = new DETimelinesToPublishLoader((Activity)getContext(), holder, search, DETimelinesToPublishLoader.TIMELINES_DEFAULT_PAGE_SIZE, pageIndex);
		loader.setServiceCallback(new DEServiceFragment.ServiceCallback()
		{
			@Override
			public void onServiceStart(DEServiceCaller caller)
			{
				isLoading = true;
			}
			
			@Override
			public void onServiceFinish(DEServiceCaller caller)
			{
				// The flag is cleared before the refresh, and the adapter is notified on the UI
				// thread.
				isLoading = false;
				
				((Activity)getContext()).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						forAdapter.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onServiceCancel(DEServiceCaller caller)
			{
				isLoading = false;
			}
		});
		
		return loader;
	}
	
	private void showSelectTimelineDialog()
	{
		final Activity context = (Activity)getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = context.getLayoutInflater();
		final View view = inflater.inflate(R.layout.view_timeline_list, null);

		builder.setTitle(getResources().getString(R.string.choose_timeline));
		builder.setView(view);

		final AlertDialog dialog = builder.create();
		
		final DETimelineAdapter selectTimelineAdapter = new DETimelineAdapter()
		{
			@Override
			public StatusArrayList<DETimeline> getTimelineList()
			{
				return holder.getPublishTimelines();
			}

			@Override
			public void onTimelineSelected(DETimeline timeline)
			{
				// Taps made while a page is loading are ignored.
				if (!isLoading)
				{
					boolean alreadySelected = false;
					
					// Duplicates are detected by timeline id. Picking an already-chosen timeline
					// leaves the dialog open and changes nothing.
					for (DETimeline t : timelines)
					{
						if (t.getIdTimeline() == timeline.getIdTimeline())
						{
							alreadySelected = true;
							break;
						}
					}
					
					if (!alreadySelected)
					{
						timelines.add(timeline);

						if (dialog != null) 
						{
							dialog.dismiss(); 
							dialog.hide();
						}
						
						fillDestinationTokens();
						
						if (listener != null)
							listener.onChangeTimelines(timelines);
					}
				}
			}
		};

		final DESearchButton timelineSearch = (DESearchButton)view.findViewById(R.id.search_timeline_button);
		timelineSearch.setSearchListener(new DESearchButton.SearchListener()
		{
			@Override
			public void onCancelSearch()
			{
				if (!isLoading)
				{
					DETimelinesToPublishLoader loader = getLoader(null, 0, selectTimelineAdapter);
					// The old results are cleared and shown as empty before the first page is
					// requested, so the new results replace rather than append.
					holder.getPublishTimelines().clear();
					selectTimelineAdapter.notifyDataSetChanged();
					loader.doExecute();
				}
			}

			@Override
			public void onActivateSearch()
			{
			}

			@Override
			public void onDeactivateSearch()
			{
			}

			@Override
			public void onSearch(String searchText)
			{
				if (!isLoading)
				{
					// The query comes from the button's current text, not from the callback
					// parameter.
					DETimelinesToPublishLoader loader = getLoader(timelineSearch.getSearchText(), 0, selectTimelineAdapter);
					holder.getPublishTimelines().clear();
					selectTimelineAdapter.notifyDataSetChanged();
					loader.doExecute();
				}
			}
		});

		ListView list = (ListView)view.findViewById(R.id.timeline_list);

		list.setAdapter(selectTimelineAdapter);

		list.setOnScrollListener(new DEProgressiveLoadScrollHandler()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (!isLoading)
				{
					// More is requested only when the row count is a whole number of pages, since
					// a short last page means nothing remains. With P rows per page, 2P rows
					// triggers a request and 2P−3 does not; zero rows also passes this test.
					if (totalItemCount % DETimelinesToPublishLoader.TIMELINES_DEFAULT_PAGE_SIZE == 0)
					{
						if (firstVisibleItem + visibleItemCount >= totalItemCount)
							onReachBottom();
					}
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			protected void onReachTop()
			{
			}
			
			@Override
			protected void onReachBottom()
			{
				// For size n and page size P, the index is n/P + 1, plus 1 more if there is a
				// remainder. For example, n = P gives 2 and n = 2P gives 3. The first page is
				// requested with index 0.
				int pageIndex = 	(holder.getPublishTimelines().size() / DETimelinesToPublishLoader.TIMELINES_DEFAULT_PAGE_SIZE) + 1 +
									(holder.getPublishTimelines().size() % DETimelinesToPublishLoader.TIMELINES_DEFAULT_PAGE_SIZE <= 0 ? 0 : 1);
				
				DETimelinesToPublishLoader loader = getLoader(timelineSearch.getSearchText(), pageIndex, selectTimelineAdapter);
				// This method itself does not check isLoading; only the onScroll path above guards
				// it.
				loader.doExecute();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				
			}
		});

		// The dialog is shown first, and then the first page is loaded with no search.
		dialog.show();

		DETimelinesToPublishLoader loader = getLoader(null, 0, selectTimelineAdapter);
		loader.doExecute();
	}

	/**
	 * onChangeTimelines receives the live timelines list itself, not a copy.
	 */
	public interface DEPostScheduleHeaderListener
	{
		public void onChangeTimelines(ArrayList<DETimeline> timelines);
		public void onChangeDateTime(DEDate date, DETime time);
	}
}
