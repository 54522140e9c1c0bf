/*
 * Shows one chosen timeline as a tappable row (description text plus image) and lets the user pick
 * another from a dialog list. setDataAndListener fills the shared holder from a JSON array,
 * selects the first entry and reports it to the listener. Tapping the row opens a dialog whose
 * adapter reads that same holder list, and getSaveData turns the holder back into JSON. Searching,
 * clearing a search and scrolling to the list bottom each run a loader on the holder and then
 * refresh the adapter. showSelectedTimeline looks up the row's child views, so it depends on
 * onFinishInflate having inflated the row layout.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DETimelineAdapter;
import com.zalrato.school.controlers.DETimelinesLoader;
import com.zalrato.school.controlers.DETimelinesToPublishLoader;
import com.zalrato.school.models.DETimeline;
import com.zalrato.school.models.DETimelineHolder;
import com.zalrato.school.models.StatusArrayList;

import org.json.JSONArray;

public class DESelectTimeline extends RelativeLayout {
  /**
   * Told of the chosen timeline both for the default pick in setDataAndListener and for each pick
   * made in the dialog.
   */
  interface SelectTimelineListener {
    void onSelectTimeline(DETimeline selectedTimeline);
  }

  /**
   * Timeline shown in the row; while null the text is cleared and the image made transparent.
   */
  private DETimeline selectedTimeline;

  /**
   * Single store of the publishable timelines: the dialog adapter reads it, the loaders fill it
   * and getSaveData serializes it.
   */
  private DETimelineHolder holder = new DETimelineHolder();


  public DETimelineHolder getHolder() {
    return holder;
  }

  private SelectTimelineListener listener = null;


  public DESelectTimeline(Context context) {
    super(context);
  }

  public DESelectTimeline(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DESelectTimeline(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  /**
   * The listener is stored before loading, so later dialog picks reach it even when the array is
   * empty. An empty list leaves the current selection and row untouched, and any exception is
   * printed and swallowed.
   */
  public void setDataAndListener(JSONArray data, SelectTimelineListener listener) {
    try {
      this.listener = listener;
      holder.loadPublishTimelines(data);
      // With entries present the first one becomes the default; for example, three loaded
      // timelines select index 0.
      if (holder.getPublishTimelines().size() > 0) {
        this.selectedTimeline = holder.getPublishTimelines().get(0);
        if (listener != null) {
          listener.onSelectTimeline(selectedTimeline);
        }
        this.showSelectedTimeline();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // depois que a view eh inflated buscar os componentes da tela
    Context c = this.getContext();
    if (c != null) {
      LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (inflater != null) {
        inflater.inflate(R.layout.row_select_timeline, this);
        // Controls are wired only for an Activity context because the chooser dialog casts the
        // context to Activity.
        if (c instanceof Activity) {
          doInitControls();
        }
      }
    }
  }

  private void doInitControls() {
    this.showSelectedTimeline();
    this.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showSelectTimelineDialog();
      }
    });
  }

  /**
   * Also calls notifyDataSetChanged on the dialog adapter, if one exists, so its rows are redrawn
   * after a selection change.
   */
  public void showSelectedTimeline() {
    DETextView view = (DETextView) this.findViewById(R.id.timeline_name);
    ImageView imageView = (ImageView) this.findViewById(R.id.timeline_image);
    if (this.selectedTimeline != null) {
      view.setText(this.selectedTimeline.getDescription());
      this.selectedTimeline.putTimelineImageInView(imageView);
    } else {
      view.setText("");
      imageView.setImageResource(android.R.color.transparent);
    }
    if (timelineAdapter != null) {
      timelineAdapter.notifyDataSetChanged();
    }
  }


  public JSONArray getSaveData() {
    try {
      return holder.savePublishTimelines();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Adapter of the latest dialog; null before the first dialog opens and again after a dialog is
   * cancelled.
   */
  private DETimelineAdapter timelineAdapter;

  private void showSelectTimelineDialog() {
    final Activity activity = (Activity) (this.getContext());
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.view_timeline_list, null);
    builder.setTitle(this.getResources().getString(R.string.choose_timeline));
    builder.setView(view);
    final AlertDialog dialog = builder.create();
    // Returns the holder's list each time it is asked, so timelines the loaders add appear after
    // notifyDataSetChanged.
    timelineAdapter = new DETimelineAdapter() {
      @Override
      public StatusArrayList<DETimeline> getTimelineList() {
        return holder.getPublishTimelines();
      }

      @Override
      public void onTimelineSelected(DETimeline timeline) {
        // A pick updates the field, informs the listener, redraws the row and closes the dialog,
        // in that order.
        selectedTimeline = timeline;
        if (listener != null) {
          listener.onSelectTimeline(timeline);
        }
        showSelectedTimeline();
        if (dialog != null) {
          dialog.dismiss();
          dialog.hide();
        }
      }
    };
    final DESearchButton timelineSearch = (DESearchButton) view.findViewById(R.id.search_timeline_button);
    timelineSearch.setSearchListener(new DESearchButton.SearchListener() {
      @Override
      public void onActivateSearch() {

      }

      @Override
      public void onDeactivateSearch() {

      }

      @Override
      public void onCancelSearch() {
        // Clearing a search reloads from page 0 with no search text and the initial page size.
        DETimelinesToPublishLoader loader = new DETimelinesToPublishLoader(activity, holder, null,
                DETimelinesLoader.INITIAL_TIMELINE_PAGE_SIZE, 0);
        loader.doExecute();
        timelineAdapter.notifyDataSetChanged();
      }

      @Override
      public void onSearch(String searchString) {
        // Uses the button's current search text and restarts at page 0 with the default page size.
        DETimelinesToPublishLoader loader = new DETimelinesToPublishLoader(activity, holder, timelineSearch.getSearchText(),
                DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE, 0);
        loader.doExecute();
        timelineAdapter.notifyDataSetChanged();
      }
    });
    ListView listView = (ListView) view.findViewById(R.id.timeline_list);
    listView.setAdapter(timelineAdapter);
    listView.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
      @Override
      protected void onReachTop() {

      }

      @Override
      protected void onReachBottom() {
        // The next page number comes from the count already loaded: whole pages plus one, plus one
        // more when a partial page exists. With a page size of 20, 40 loaded gives 2 + 1 + 0 = 3,
        // and 45 loaded gives 2 + 1 + 1 = 4.
        int page = (holder.getPublishTimelines().size() / DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE) + 1 + (holder.getPublishTimelines().size() % DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE > 0 ? 1 : 0);
        DETimelinesToPublishLoader loader = new DETimelinesToPublishLoader(activity, holder, timelineSearch.getSearchText(),
                DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE, page);
        loader.doExecute();
        timelineAdapter.notifyDataSetChanged();
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        // Drops the adapter so showSelectedTimeline stops notifying a cancelled dialog's list.
        timelineAdapter = null;
      }
    });
    dialog.show();
  }

}
