/*
 * Shows a report card editor as a list. Position 0 is a header of popup selectors for class,
 * template, subject and cycle, and the following positions are the card's display list: groups,
 * students, value rows and release switches. A choice in the header changes the shared
 * DEReportCardParameters and calls reloadReportCard. That method reuses a card cached in
 * loadedData under the parameters' hash, or starts a DEReportCardLoader. setReportCard caches an
 * arriving card under the hash of the parameters current at that moment, so setParameters must
 * come first for the key to match.
 */
package com.zalrato.school.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEPopupSelect;
import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEReportCardLoader;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEReportCard;
import com.zalrato.school.models.DEReportCardCycle;
import com.zalrato.school.models.DEReportCardGroup;
import com.zalrato.school.models.DEReportCardParameters;
import com.zalrato.school.models.DEReportCardStudentGroup;
import com.zalrato.school.models.DEReportCardSubject;
import com.zalrato.school.models.DEReportCardTemplate;
import com.zalrato.school.models.DEReportCardValue;
import com.zalrato.school.models.DEReportCardValueTextWatcher;
import com.zalrato.school.models.DEStudent;

import java.util.HashMap;

public class DEReportCardAdapter extends BaseAdapter {
    /**
     * Shared with the header's selectors, which change it in place; its getHash() is the cache
     * key.
     */
    DEReportCardParameters parameters = new DEReportCardParameters();
    DEReportCard reportCard = new DEReportCard();
    /**
     * Cards already seen, keyed by parameter hash. This class never removes entries, so the map
     * grows with each new combination.
     */
    HashMap<String, DEReportCard> loadedData = new HashMap<String, DEReportCard>();
    /**
     * Value field that has focus, or null; the focus listener in prepareItemView sets and clears
     * it.
     */
    DEEditText currentInput = null;

    public DEEditText getCurrentInput() {
        return currentInput;
    }

    public void setReportCard(DEReportCard reportCard) {
        this.reportCard = reportCard;
        // Cached under the current parameters' hash, so a later reloadReportCard with the same
        // choices needs no load.
        loadedData.put(parameters.getHash(), reportCard);
        notifyDataSetInvalidated();
    }

    public void setParameters(DEReportCardParameters parameters) {
        this.parameters = parameters;
        notifyDataSetInvalidated();
    }

    public DEReportCardParameters getParameters() {
        return parameters;
    }

    public DEReportCard getReportCard() {
        return reportCard;
    }

    @Override
    public int getCount() {
        // One extra row for the parameters header at position 0.
        return reportCard.getDisplayList().size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // The header has no model, so a fresh placeholder Object is returned. Positions from 1 map
        // to display list index i-1; for example, position 3 is element 2.
        if (i == 0)
            return new Object();

        return reportCard.getDisplayList().get(i-1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the six layouts inflated in getView.
        return 6;
    }

    @Override
    public int getItemViewType(int i){
        if (i == 0)
            return 0;

        Object obj = getItem(i);

        if(obj instanceof  DEReportCardGroup)
            return 1;

        if(obj instanceof DEStudent)
            return 2;

        if(obj instanceof  DEReportCardValue){
            // Value rows use the simple or extended layout depending on their item's isExtended
            // flag.
            if(!((DEReportCardValue)obj).getItem().isExtended())
                return 3;
            else
                return 4;
        }

        if(obj instanceof DEReportCardStudentGroup)
            return 5;

        // Any other display-list object also gets type 0 and is drawn as a parameters header.
        return 0; // parameters
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final Context context = viewGroup.getContext();
        // A recycled view already has the layout for this type because getItemViewType keeps types
        // apart; in that case only the binding below runs.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            switch(getItemViewType(i)){
                case 0:
                    view = vi.inflate(R.layout.row_report_card_params, viewGroup, false);
                    break;
                case 1:
                    view = vi.inflate(R.layout.row_report_card_group, viewGroup, false);
                    break;
                case 2:
                    view = vi.inflate(R.layout.row_report_card_student, viewGroup, false);
                    break;
                case 3:
                    view = vi.inflate(R.layout.row_report_card_item_simple, viewGroup, false);
                    break;
                case 4:
                    view = vi.inflate(R.layout.row_report_card_item_extended, viewGroup, false);
                    break;
                case 5:
                    view = vi.inflate(R.layout.row_report_card_release, viewGroup, false);
                    break;
                }
        }

        switch(getItemViewType(i)){
            case 0: prepareParametersView(view); break;
            case 1: prepareGroupView(view, i); break;
            case 2: prepareStudentView(view, i); break;
            case 3: prepareItemView(view, i); break;
            case 4: prepareItemView(view, i); break;
            case 5: prepareReleaseView(view, i); break;
        }

        return view;
    }

    private void prepareReleaseView(View view, int position) {
        DEReportCardStudentGroup group = (DEReportCardStudentGroup) getItem(position);
        Switch releaseSwitch = (Switch) view.findViewById(R.id.release_switch);
        // The tag is set before setChecked. If a listener from an earlier binding fires on
        // setChecked, it reads this group from the tag and writes the group's own state back, so
        // no other group changes.
        releaseSwitch.setTag(group);
        releaseSwitch.setChecked(group.isReleased());
        final ImageView statusImage = (ImageView) view.findViewById(R.id.status_image);
        group.putStatusInImageView(statusImage);
        // Stores the user's choice in the group and refreshes the status icon with it.
        releaseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DEReportCardStudentGroup g = (DEReportCardStudentGroup) compoundButton.getTag();
                g.setReleased(b);
                g.putStatusInImageView(statusImage);
            }
        });
    }

    private void prepareItemView(View view, int position){
        DEReportCardValue v = (DEReportCardValue) getItem(position);
        DETextView itemName = (DETextView) view.findViewById(R.id.itemName);
        itemName.setText(v.getItem().getName());
        ImageView statusImage = (ImageView) view.findViewById(R.id.status_image);
        v.putStatusInImageView(statusImage);
        DEEditText itemValue = (DEEditText) view.findViewById(R.id.itemValue);
        // A recycled field keeps its watcher in the tag. The watcher is rebound to this value and
        // icon instead of a second one being added, so each field has exactly one.
        DEReportCardValueTextWatcher watcher = (DEReportCardValueTextWatcher) itemValue.getTag();
        if(watcher != null)
            watcher.setValue(v, statusImage);
        else{
            watcher = new DEReportCardValueTextWatcher(v, statusImage);
            itemValue.setTag(watcher);
            itemValue.addTextChangedListener(watcher);
        }
        itemValue.setSelectAllOnFocus(true);
        // On focus loss, currentInput is cleared only if the leaving field is the one recorded, so
        // a move between two fields cannot wipe the newly focused one.
        itemValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b)
                    currentInput = (DEEditText) view;
                else
                    if(currentInput == view)
                        currentInput = null;
            }
        });
        // setText runs after the watcher is rebound, so any text-change callback it causes reaches
        // the watcher holding this row's value. clearFocus then drops focus the recycled field may
        // still hold.
        itemValue.setText(v.getValue());
        itemValue.clearFocus();
        View separator = view.findViewById(R.id.separator);

        // Layouts without a separator are skipped; an item whose isFirstItem is true shows none.
        if(separator != null)
            separator.setVisibility(v.getItem().isFirstItem() ? View.GONE : View.VISIBLE);
    }

    private void prepareStudentView(View view, int position){
        DEStudent student = (DEStudent) getItem(position);
        DETextView studentName =(DETextView) view.findViewById(R.id.studentName);
        studentName.setText(student.getName());
        ImageView studentImage = (ImageView) view.findViewById(R.id.studentImage);
        student.putInImageView(studentImage);
    }

    private void prepareGroupView(View view, int position){
        DEReportCardGroup v = (DEReportCardGroup) getItem(position);
        DETextView groupName = (DETextView) view.findViewById(R.id.groupName);
        groupName.setText(v.getName());
    }

    private void prepareParametersView(final View view) {
        Resources r = view.getResources();
        // Each selector writes its choice into parameters and reloads; the view's context must be
        // an Activity for the cast.
        final DEPopupSelect selectCycle = (DEPopupSelect) view.findViewById(R.id.select_cycle);
        selectCycle.setTittle(r.getString(R.string.select_report_card_cycle));
        selectCycle.setListener(new DEPopupSelect.SelectItemListener() {
            @Override
            public void OnSelectItem(int i) {
                if(parameters != null){
                    parameters.setSelectedCycle((DEReportCardCycle) selectCycle.getSelectedItem());
                    reloadReportCard((Activity)view.getContext());
                }
            }
        });

        final DEPopupSelect selectClass = (DEPopupSelect) view.findViewById(R.id.select_class);
        selectClass.setTittle(r.getString(R.string.select_class));
        selectClass.setListener(new DEPopupSelect.SelectItemListener() {
            @Override
            public void OnSelectItem(int i) {
                if(parameters != null){
                    parameters.setSelectedClass((DEClass) selectClass.getSelectedItem());
                    reloadReportCard((Activity)view.getContext());
                }
            }
        });

        final DEPopupSelect selectSubject = (DEPopupSelect) view.findViewById(R.id.select_subject);
        selectSubject.setTittle(r.getString(R.string.select_subject));
        selectSubject.setListener(new DEPopupSelect.SelectItemListener() {
            @Override
            public void OnSelectItem(int i) {
                // Subjects belong to the selected template, so nothing happens while no template
                // is selected.
                if(parameters != null && parameters.getSelectedTemplate() != null){
                    parameters.getSelectedTemplate().setSelectedSubject((DEReportCardSubject) selectSubject.getSelectedItem());
                    reloadReportCard((Activity)view.getContext());
                }
            }
        });

        final DEPopupSelect selectTemplate = (DEPopupSelect) view.findViewById(R.id.select_template);
        selectTemplate.setTittle(r.getString(R.string.select_report_card_template));
        selectTemplate.setListener(new DEPopupSelect.SelectItemListener() {
            @Override
            public void OnSelectItem(int i) {
                if(parameters != null){
                    DEReportCardTemplate currentTemplate = (DEReportCardTemplate) selectTemplate.getSelectedItem();
                    parameters.setSelectedTemplate(currentTemplate);

                    // A new template replaces the subject list with its own subjects and its
                    // stored subject choice before reloading.
                    selectSubject.setItems(currentTemplate.getSubjects());
                    selectSubject.setSelectedItem(currentTemplate.getSelectedSubject());

                    reloadReportCard((Activity)view.getContext());
                }
            }
        });

        // Lists and current choices are refreshed from parameters every time the header is bound.
        selectClass.setItems(parameters.getClasses());
        selectClass.setSelectedItem(parameters.getSelectedClass());

        selectTemplate.setItems(parameters.getTemplates());
        selectTemplate.setSelectedItem(parameters.getSelectedTemplate());

        selectCycle.setItems(parameters.getCycles());
        selectCycle.setSelectedItem(parameters.getSelectedCycle());

        // The subject selector is filled from the template shown as selected, if any; otherwise it
        // keeps what it held.
        DEReportCardTemplate currentTemplate = (DEReportCardTemplate) selectTemplate.getSelectedItem();
        if(currentTemplate != null) {
            selectSubject.setItems(currentTemplate.getSubjects());
            selectSubject.setSelectedItem(currentTemplate.getSelectedSubject());
        }
    }
    public void reloadReportCard(Activity activity) {
        String hash = parameters.getHash();
        // A cached card is shown at once. On a miss, a DEReportCardLoader is started for these
        // parameters and the current card stays displayed.
        DEReportCard rc = loadedData.get(hash);
        if(rc != null){
            reportCard = rc;
            notifyDataSetInvalidated();
        }
        else {
            new DEReportCardLoader(activity, parameters).doExecute();
        }
    }
}
