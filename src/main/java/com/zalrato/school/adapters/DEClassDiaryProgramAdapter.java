/*
 * A list adapter for the class diary's program tab, using the tab helpers of
 * DEClassDiaryTabsAdapter. getView chooses the row kind from the position. Row 0 becomes a tab bar
 * whose tabs call the hosting DEClassDiaryDetailView to switch lists. Every other row binds one
 * program item to two edit fields. Text watchers write each edit back into the items held by
 * classSubject, so the edited state lives in those model objects and not in the views.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrato.common.views.DEEditText;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEClassDiaryProgramItem;
import com.zalrato.school.views.DEClassDiaryDetailView;

/**
 * Row list for the program tab. Position 0 is the tab bar, and every later position p shows
 * getProgramItems().get(p - 1) with its planned and actual content, edited in place.
 */
public class DEClassDiaryProgramAdapter extends DEClassDiaryTabsAdapter {
    /**
     * Not copied: getCount and getItem read this subject's program item list on every call, so
     * rows follow whatever the list holds at the next redraw.
     */
    DEClassDiaryClassSubject classSubject;

    /**
     * VIEW_TABS is both the view type of the tab bar and its position. getItem and getItemViewType
     * compare the position against it directly.
     */
    private static final int VIEW_TABS = 0;
    private static final int VIEW_PROGRAM = 1;

    public DEClassDiaryProgramAdapter(DEClassDiaryClassSubject classSubject) {
        this.classSubject = classSubject;
    }

    @Override
    public int getCount() {
        // One extra row for the tab bar.
        return (classSubject.getProgramItems().size() + 1);
    }

    @Override
    public Object getItem(int position) {
        // Every position after the tab bar maps one back into the item list. For example, position
        // 3 returns item index 2.
        if (position == VIEW_TABS)
            return (new Object());
        else
            return (classSubject.getProgramItems().get(position - 1));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay above both type values, 0 for VIEW_TABS and 1 for VIEW_PROGRAM, which
        // getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == VIEW_TABS) ? VIEW_TABS : VIEW_PROGRAM;
    }

    /**
     * Builds four tabs in this order: presence, program, events, evaluation. The tab handlers
     * switch views through the detail view.
     */
    private void prepareTabs(View v, LayoutInflater inflater) {
        LinearLayout options_layout = (LinearLayout) v.findViewById(R.id.options_layout);
        // Empties options_layout first so that only the four tabs added below are left in it.
        clearViewChildren(options_layout);

        // The row was inflated with the parent's context, so this cast requires the list to live
        // inside a DEClassDiaryDetailView. Any other host throws ClassCastException.
        final DEClassDiaryDetailView mainView = (DEClassDiaryDetailView) v.getContext();

        addTabOption(inflater, options_layout, R.string.tab_presence, R.drawable.ic_frequency, false, true, new View.OnClickListener() {
            public void onClick(View v) {
                mainView.toPresenceView();
            }
        });

        // The program tab is the current one, so its click does nothing.
        addTabOption(inflater, options_layout, R.string.tab_program, R.drawable.ic_contents, true, true, new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        addTabOption(inflater, options_layout, R.string.tab_events, R.drawable.ic_event, false, true, new View.OnClickListener() {
            public void onClick(View v) {
                mainView.toEventsView();
            }
        });

        // Evaluation is the last tab, so it passes false and no separator trails the bar.
        addTabOption(inflater, options_layout, R.string.tab_evaluation, R.drawable.ic_evaluation, false, false, new View.OnClickListener() {
            public void onClick(View v) {
                mainView.toEvaluationView();
            }
        });
    }

    /**
     * Each edit goes straight into the item, which marks itself changed only when the text
     * differs.
     */
    private void prepareProgramItem(View v, final DEClassDiaryProgramItem item) {
        DEEditText planned = (DEEditText) v.findViewById(R.id.program_planned);
        // The stored text is set before the watcher is added, so loading the row does not call
        // setPlannedContent back with the same value.
        planned.setText(item.getPlannedContent());
        planned.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change writes the whole current text into this row's own item, which the
                // final parameter binds to the watcher.
                item.setPlannedContent(s.toString());
            }
        });

        DEEditText actual = (DEEditText) v.findViewById(R.id.program_actual);
        // Same order as the planned field: the text is set first and the watcher attached after,
        // so binding writes nothing back.
        actual.setText(item.getActualContent());
        actual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                item.setActualContent(s.toString());
            }
        });
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Every call inflates a fresh row, so text watchers from an earlier binding are never
        // carried over.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getItemViewType(position) == VIEW_TABS) {
            v = inflater.inflate(R.layout.row_class_diary_tabs, parent, false);
            prepareTabs(v, inflater);
        } else {
            v = inflater.inflate(R.layout.row_class_diary_program, parent, false);
            // The cast holds because only positions above 0 reach this branch, and getItem returns
            // a program item for them.
            prepareProgramItem(v, (DEClassDiaryProgramItem) getItem(position));
        }

        return v;
    }
}
