/*
 * Builds and fills the rows of a list for grading one evaluation item. buildDisplayList flattens
 * the item into a list of mixed objects: a tab row, a header for the item, an "apply to all"
 * pseudo-student pair, then a student and evaluation pair for each active entry. getView inflates
 * and fills a layout chosen from each object's type. Edits in a row write straight into the
 * DEEvaluationItemStudent it shows, and edits on the apply-to-all row are copied onto every entry
 * of the item. The add and remove dialogs change the item's students or isActive flags, then
 * rebuild the list and call notifyDataSetChanged; buildDisplayList must run first, because getView
 * and the dialogs read evaluationItem.
 */
package com.zalrato.school.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEEvaluationItem;
import com.zalrato.school.models.DEEvaluationItemStudent;
import com.zalrato.school.models.DEEvaluationLevel;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.iDEFilterItem;
import com.zalrato.school.views.DEClassDiaryDetailView;
import com.zalrato.school.views.DEStudentsSelectFilterView;

import java.util.ArrayList;

public class DEClassDiaryEvaluationItemAdapter extends DEClassDiaryTabsAdapter {
    /**
     * Row type ids 0 to 3, matching the count of 4 returned by getViewTypeCount.
     */
    private final static int VIEW_TABS                  = 0;
    private final static int VIEW_EVALUATION_STUDENT    = 1;
    private final static int VIEW_EVALUATION_STUDENT_ITEM = 2;
    private final static int VIEW_EVALUATION              = 3;

    /**
     * Item set by buildDisplayList and read by getView, the row listeners and both dialogs.
     */
    DEEvaluationItem evaluationItem;
    /**
     * Mixed rows in a fixed order: placeholder at 0, the item at 1, the apply-to-all student and
     * its entry at 2 and 3, then student and entry pairs.
     */
    private ArrayList<Object> displayList = new ArrayList<>();

    public DEClassDiaryEvaluationItemAdapter(){
        super();
    }

    public void buildDisplayList(DEEvaluationItem evaluationItem){
        this.evaluationItem = evaluationItem;
        displayList.clear();
        // A bare Object matches none of the instanceof checks in getItemViewType, so it renders as
        // the tab row.
        displayList.add(new Object());
        displayList.add(evaluationItem);
        // Pseudo-student flagged isAllStudents; its entry is added to this list only, never to the
        // item's students.
        DEStudent applyToAll = new DEStudent();
        applyToAll.setIsAllStudents(true);
        DEEvaluationItemStudent evalApplyToAll = new DEEvaluationItemStudent();
        evalApplyToAll.setStudent(applyToAll);
        evalApplyToAll.setEvaluationItem(evaluationItem);

        displayList.add(applyToAll);
        displayList.add(evalApplyToAll);
        // Inactive entries are skipped, so an item with three students, one of them at isActive 0,
        // gives 4 + 2*2 = 8 rows.
        for(DEEvaluationItemStudent estudent : evaluationItem.getStudents()){
            if(estudent.getIsActive() == 1) {
                displayList.add(estudent.getStudent());
                displayList.add(estudent);
            }
        }

    }

    /**
     * Shows a student picker for the class. The neutral button adds every listed student and the
     * positive button adds only the selected ones; cancel changes nothing. Each student is looked
     * up with getEvalStudent first, so an existing entry is reactivated and no duplicate is added.
     */
    public void showDestinationsFilter(final Context context, DEClassDiaryClassSubject classSubject){
        LayoutInflater factory = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final DEStudentsSelectFilterView myView = (DEStudentsSelectFilterView) factory.inflate(R.layout.view_filter_class_diary_event_students, null);
        myView.setIdClass(classSubject.getIdClass());

        builder.setTitle(context.getResources().getString(R.string.select_calendar_destination));
        builder.setView(myView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {}
                })
                .setNeutralButton(R.string.select_all_students, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        ArrayList<iDEFilterItem> items = myView.getItems();
                        for (int i = 0; i < items.size(); i++) {
                            // The cast needs every item in the filter view to be a DEStudent.
                            DEStudent student = (DEStudent) items.get(i);
                            DEEvaluationItemStudent evalStudent = evaluationItem.getEvalStudent(student);
                            if (evalStudent == null) {
                                DEEvaluationItemStudent newEvalStudent = new DEEvaluationItemStudent();
                                newEvalStudent.setStudent(student);
                                newEvalStudent.setEvaluationItem(evaluationItem);
                                evaluationItem.getStudents().add(newEvalStudent);
                            }else{
                                evalStudent.setIsActive(1);
                            }
                        }
                        // Rebuilding before the notify makes the newly added or reactivated
                        // students appear as rows.
                        buildDisplayList(evaluationItem);
                        notifyDataSetChanged();

                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        ArrayList<iDEFilterItem> selectedItems = myView.getSelectedItems();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            DEStudent student = (DEStudent) selectedItems.get(i);
                            DEEvaluationItemStudent evalStudent = evaluationItem.getEvalStudent(student);
                            if (evalStudent == null) {
                                DEEvaluationItemStudent newEvalStudent = new DEEvaluationItemStudent();
                                newEvalStudent.setStudent(student);
                                newEvalStudent.setEvaluationItem(evaluationItem);
                                evaluationItem.getStudents().add(newEvalStudent);
                            }else{
                                evalStudent.setIsActive(1);
                            }
                        }
                        buildDisplayList(evaluationItem);
                        notifyDataSetChanged();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public int getCount() {
        return this.displayList.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift whenever the list is rebuilt.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }
    @Override
    public Object getItem(int i) {
        return displayList.get(i);
    }

    @Override
    public int getItemViewType(int i) {
        // DEStudent is tested first and anything unmatched falls back to the tab row.
        Object item = getItem(i);
        if(item instanceof DEStudent) {
            return VIEW_EVALUATION_STUDENT;
        }else if(item instanceof DEEvaluationItemStudent){
            return VIEW_EVALUATION_STUDENT_ITEM;
        }else if(item instanceof DEEvaluationItem){
            return VIEW_EVALUATION;
        }else{
            return VIEW_TABS;
        }
    }

    /**
     * convertView is ignored and a fresh row is inflated on each call, so listeners from an
     * earlier row never stay on a reused view. The first switch picks the layout and the second
     * fills it; the same levels test appears in both so the layout and its filler match.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        final Object item = getItem(position);
        final int type = getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch(type) {
            case VIEW_TABS:
            default:
                rowView = inflater.inflate(R.layout.row_class_diary_tabs, parent, false);
                break;
            case VIEW_EVALUATION_STUDENT:
                rowView = inflater.inflate(R.layout.row_class_diary_evaluation_student_header, parent, false);
                break;
            case VIEW_EVALUATION_STUDENT_ITEM:
                // A category with no levels gets a numeric text field, and one with levels gets a
                // seek bar over the levels.
                if(evaluationItem.getEvaluationCategory().getLevels().size() == 0)
                    rowView = inflater.inflate(R.layout.row_class_diary_evaluation_item, parent, false);
                else
                    rowView = inflater.inflate(R.layout.row_class_diary_evaluation_item_bar, parent, false);
                break;
            case VIEW_EVALUATION:
                rowView = inflater.inflate(R.layout.row_class_diary_evaluation_detail_header, parent, false);
                break;
        }
        switch(type) {
            case VIEW_TABS:
            default:
                prepareTabs(rowView, inflater);
                break;
            case VIEW_EVALUATION_STUDENT:
                prepareEvaluationStudent(rowView,(DEStudent)item);
                break;
            case VIEW_EVALUATION_STUDENT_ITEM:
                if(evaluationItem.getEvaluationCategory().getLevels().size() == 0)
                    prepareEvaluationItem(rowView,(DEEvaluationItemStudent)item);
                else
                    prepareEvaluationItemBar(rowView,(DEEvaluationItemStudent)item);
                break;
            case VIEW_EVALUATION:
                prepareEvaluation(rowView, (DEEvaluationItem) item);
                break;
        }
        return rowView;
    }

    /**
     * Resolves a drawable by name in the app's package; getIdentifier returns 0 when no drawable
     * has that name.
     */
    protected int getResourceIdFromIconName(Context context, String IconName) {
        String resourceName = "".concat(IconName);
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Maps the stored value to the index of the level with an equal value, keeping the last match,
     * or index 0 when none matches. With level values 0, 5 and 10, a value of 5 gives progress 1,
     * while 7 gives progress 0 and shows the first level's name.
     */
    private void prepareEvaluationItemBar(final View itemView, final DEEvaluationItemStudent evalStudent) {
        if(evalStudent.getStudent().isAllStudents()) {
            itemView.setBackgroundResource(R.color.classdiary_listitem_background);
        }else{
            itemView.setBackgroundResource(R.color.classdiary_listitem_weak);
        }
        SeekBar bar = (SeekBar)itemView.findViewById(R.id.itemProgress);
        final ArrayList levels = evaluationItem.getEvaluationCategory().getLevels();
        // With max set to size - 1, each progress step indexes one level directly.
        bar.setMax(levels.size() - 1);
        int higher = 0;
        for(int i = 0; i < levels.size(); i++){
            // Exact double equality, so a value that differs even slightly from every level falls
            // back to index 0.
            if(((DEEvaluationLevel)levels.get(i)).getValue() == evalStudent.getValue()){
                higher = i;
            }
        }
        bar.setProgress(higher);
        DEEvaluationLevel evalLevel = (DEEvaluationLevel)levels.get(higher);
        ((DETextView) itemView.findViewById(R.id.itemText)).setText(evalLevel.getName());
        ImageView imageView = (ImageView) itemView.findViewById(R.id.itemImage);
        if(!evalLevel.getIcon().isEmpty() ) {
            imageView.setVisibility(View.VISIBLE);
            int imgResourceId = getResourceIdFromIconName(itemView.getContext(), evalLevel.getIcon());
            imageView.setImageResource(imgResourceId);
        }else{
            imageView.setVisibility(View.GONE);
        }

        // The listener is attached after setProgress, so filling the row does not write back into
        // the entry. Each progress change stores the level's value. On the apply-to-all row it
        // also copies the value onto every entry in getStudents, inactive ones included. Text and
        // icon update in place while dragging.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                               DEEvaluationLevel evalLevel = (DEEvaluationLevel)levels.get(progress);
                                               evalStudent.setValue(evalLevel.getValue());
                                               if(evalStudent.getStudent().isAllStudents()){
                                                   for(DEEvaluationItemStudent eval : evaluationItem.getStudents()){
                                                       eval.setValue(evalLevel.getValue());
                                                   }
                                               }
                                               ((DETextView) itemView.findViewById(R.id.itemText)).setText(evalLevel.getName());
                                               ImageView imageView = (ImageView) itemView.findViewById(R.id.itemImage);
                                               if(!evalLevel.getIcon().isEmpty() ) {
                                                   imageView.setVisibility(View.VISIBLE);
                                                   int imgResourceId = getResourceIdFromIconName(itemView.getContext(), evalLevel.getIcon());
                                                   imageView.setImageResource(imgResourceId);
                                               }else{
                                                   imageView.setVisibility(View.GONE);
                                               }
                                           }

                                           public void onStartTrackingTouch(SeekBar seekBar) {
                                           }

                                           public void onStopTrackingTouch(SeekBar seekBar) {
                                               // The full refresh waits until the drag is released,
                                               // so student rows show a copied apply-to-all value
                                               // only then.
                                               notifyDataSetChanged();
                                           }
                                       }
        );
    }

    private void prepareEvaluation(View itemView, final DEEvaluationItem evaluationItem) {
        DETextView text = (DETextView)itemView.findViewById(R.id.headerText);
        // Header reads as category name, a colon, then the item name.
        String headerText = String.format("%s: %s", evaluationItem.getEvaluationCategory().getName(), evaluationItem.getName());
        text.setText(headerText);
    }

    /**
     * Numeric editor for categories without levels. The value is shown with two decimals in the
     * device locale, so 7.5 shows as "7,50" where the decimal mark is a comma.
     */
    private void prepareEvaluationItem(View itemView, final DEEvaluationItemStudent evalStudent) {
        if(evalStudent.getStudent().isAllStudents()) {
            itemView.setBackgroundResource(R.color.classdiary_listitem_background);
        }else{
            itemView.setBackgroundResource(R.color.classdiary_listitem_weak);
        }
        ((DETextView)itemView.findViewById(R.id.itemText)).setText(evalStudent.getEvaluationItem().getName());
        DEEditText value = (DEEditText)itemView.findViewById(R.id.editValue);
        // Text is set before the TextWatcher is added, so filling the field does not write back
        // into the entry.
        value.setText(String.format(itemView.getContext().getResources().getConfiguration().locale, "%.2f", evalStudent.getValue()));
        value.setImeOptions(EditorInfo.IME_ACTION_DONE);

        value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Refreshing on Done lets student rows show a value copied from the apply-to-all
                // field; returning false keeps the default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    notifyDataSetChanged();
                }
                return false;
            }
        });
        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replacing commas lets Double.parseDouble read locale-formatted text, so "7,50"
                // becomes 7.5. Empty text leaves the stored value unchanged.
                String val = s.toString().replace(',','.');
                if(!val.isEmpty()) {
                    // Text that does not parse, such as "-" or "1.2.3", is ignored and the last
                    // valid value stays. On the apply-to-all row a valid value is copied onto
                    // every entry, inactive ones included.
                    try {
                        evalStudent.setValue(Double.parseDouble(val));
                        if(evalStudent.getStudent().isAllStudents()){
                            for(DEEvaluationItemStudent eval : evaluationItem.getStudents()){
                                eval.setValue(Double.parseDouble(val));
                            }
                        }
                    }catch(java.lang.NumberFormatException ex){

                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Header row for one student; the apply-to-all pseudo-student gets the "apply to all" label
     * and no remove button.
     */
    private void prepareEvaluationStudent(final View itemView, final DEStudent student) {
        DETextView nameTextView = (DETextView)itemView.findViewById(R.id.student_name);
        ImageView removeButton = (ImageView)itemView.findViewById(R.id.remove_button);
        if(student.isAllStudents()) {
            itemView.setBackgroundResource(R.color.classdiary_listitem_background);
            nameTextView.setText(R.string.apply_to_all);
            removeButton.setVisibility(View.GONE);
        }else{
            itemView.setBackgroundResource(R.color.classdiary_listitem_default);
            nameTextView.setText(student.getName());
            removeButton.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when the button is hidden, so only visibility keeps the
        // pseudo-student from being removed.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemoveEvaluationStudent(student, itemView.getContext());
            }
        });
    }

    /**
     * Compares by reference, so it finds only the exact DEStudent instance held by an entry; the
     * rows hold those same instances because buildDisplayList adds estudent.getStudent().
     */
    private DEEvaluationItemStudent getEvalForStudent(DEStudent student){
        for(DEEvaluationItemStudent estudent : evaluationItem.getStudents()){
            if(estudent.getStudent() == student){
                return estudent;
            }
        }
        return null;
    }

    /**
     * Removal after confirmation only sets isActive to 0, so the entry stays in the item's
     * students and a later add from the picker reactivates it.
     */
    private void confirmRemoveEvaluationStudent(final DEStudent student, Context context){
        DEWindowHelper.showDialogConfirm(context, context.getResources().getString(R.string.msg_confirm_item_remove),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        DEEvaluationItemStudent estudent = getEvalForStudent(student);
                        estudent.setIsActive(0);
                        // Rebuilding drops the deactivated student's pair of rows before the
                        // refresh.
                        buildDisplayList(evaluationItem);
                        notifyDataSetChanged();


                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                }
        );
    }

    /**
     * Adds four tab options to a cleared layout. The row's context is cast to
     * DEClassDiaryDetailView, so the list must live in that view's context or the cast fails. Each
     * option's click switches the main view to its section.
     */
    private void prepareTabs(View rowView, LayoutInflater inflater){
        LinearLayout options_layout = (LinearLayout)rowView.findViewById(R.id.options_layout);
        clearViewChildren(options_layout);
        final DEClassDiaryDetailView mainView = (DEClassDiaryDetailView)rowView.getContext();

        addTabOption(inflater, options_layout, R.string.tab_presence, R.drawable.ic_frequency, false, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainView.toPresenceView();
                    }
                }
        );

        addTabOption(inflater, options_layout, R.string.tab_program, R.drawable.ic_contents, false, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainView.toProgramView();
                    }
                }
        );

        addTabOption(inflater, options_layout, R.string.tab_events, R.drawable.ic_event, false, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainView.toEventsView();
                    }
                }
        );

        // The evaluation tab passes true, false where the other three pass false, true.
        addTabOption(inflater, options_layout, R.string.tab_evaluation, R.drawable.ic_evaluation, true, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainView.toEvaluationView();
                    }
                }
        );
    }
}
