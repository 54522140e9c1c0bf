/*
 * Feeds a list of mixed rows (class headers, batch headers, student or professional rows, link
 * rows and question rows) and turns each question row into an editor for its
 * DEProtocolMeasurement. getView picks a layout by the item's class, then a fill method binds it.
 * Question rows show only the widget matching the question type (TIME, YESNO, OPTIONS, TEMPERATURE
 * or TEXT) and write answers straight into the measurement. Answers given on a row whose student
 * has id reference Integer.MAX_VALUE are copied by checkApplyToAll to every measurement with the
 * same question text. currentEditable remembers the focused field so a redraw can give focus back.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DECustomToggleButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DEProtocolBatch;
import com.zalrato.school.models.DEProtocolLink;
import com.zalrato.school.models.DEProtocolMeasurement;
import com.zalrato.school.models.DEProtocolQuestion;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.views.DEHealthProtocolQuestionnaire;
import com.zalrato.school.views.DETimeSelectButton;

import java.util.ArrayList;

public class DEProtocolQuestionsAdapter extends BaseAdapter {

    /**
     * Mixed row objects in display order. Any object that is not a DEClass, DEProtocolBatch,
     * DEStudent, DEProfessional or DEProtocolLink is cast to DEProtocolMeasurement when drawn, so
     * nothing else may be put here.
     */
    public ArrayList<Object> items = new ArrayList<Object>();
    public boolean isValidating = false;
    /**
     * Last edit field that gained focus through the listener set in fillQuestion. fillQuestion
     * compares it with a row's fields to put the cursor back after notifyDataSetChanged rebuilds
     * the rows.
     */
    View currentEditable = null;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids shift when items are inserted or removed.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay in step with getItemViewType and the layouts chosen in getView, so the list
        // only hands back a recycled view of the same layout.
        return 5;
    }

    @Override
    public int getItemViewType(int i) {
        Object item = items.get(i);
        if (item instanceof DEClass)
            return 0;

        if (item instanceof DEProtocolBatch)
            return 1;

        // Students and professionals share type 2 and the row_checkin_student layout, so a
        // recycled row may carry the other kind's click listener and menu visibility; fillStudent
        // and fillProfessional reset both.
        if (item instanceof DEStudent || item instanceof DEProfessional)
            return 2;

        if (item instanceof DEProtocolLink)
            return 3;

        return 4;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Object item = items.get(i);
        final Context context = viewGroup.getContext();

        // A recycled view is reused as it is; because getItemViewType keeps the layouts apart, the
        // fill methods below can rely on the ids they look up.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (item instanceof DEClass) {
                view = vi.inflate(R.layout.row_protocol_class, viewGroup, false);
            } else if (item instanceof DEProtocolBatch) {
                view = vi.inflate(R.layout.row_protocol_batch, viewGroup, false);
            } else if (item instanceof DEStudent || item instanceof DEProfessional) {
                view = vi.inflate(R.layout.row_checkin_student, viewGroup, false);
            } else if (item instanceof DEProtocolLink) {
                view = vi.inflate(R.layout.row_protocol_link, viewGroup, false);
            } else {
                if (currentEditable == null || view == null || currentEditable.getParent() != view) {
                    view = vi.inflate(R.layout.row_protocol_question, viewGroup, false);
                }
            }
        }

        if (item instanceof DEClass) {
            fillClass(view, (DEClass) item);
        } else if (item instanceof DEProtocolBatch) {
            fillBatch(view, (DEProtocolBatch) item);
        } else if (item instanceof DEProfessional) {
            fillProfessional(view, (DEProfessional) item);
        } else if (item instanceof DEStudent) {
            fillStudent(view, (DEStudent) item);
        } else if(item instanceof DEProtocolLink){
            final DEProtocolLink link = (DEProtocolLink) item;
            // Tapping a link row asks the system to open link.url with ACTION_VIEW, started from
            // the list's context.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url));
                    context.startActivity(i);
                }
            });
        } else {
            // Every remaining item is treated as a measurement; an object of another class here
            // throws ClassCastException.
            fillQuestion(view, (DEProtocolMeasurement) item);
        }

        return view;
    }

    private void fillBatch(final View view, DEProtocolBatch batch) {
        DETextView text = (DETextView) view.findViewById(R.id.batchName);
        text.setText(batch.getName());

    }

    private void fillClass(final View view, DEClass clas){
        DETextView className = (DETextView) view.findViewById(R.id.class_name);
        className.setText(clas.getName());
    }

    private void fillProfessional(final View view, DEProfessional professional){
        ImageView img = (ImageView) view.findViewById(R.id.studentImage);

        professional.putInImageView(img, true);

        // The row's context must be a DEHealthProtocolQuestionnaire or this cast throws; tapping
        // the row opens that screen's professional chooser.
        final DEHealthProtocolQuestionnaire activity = (DEHealthProtocolQuestionnaire) view.getContext();
        DETextView name = (DETextView) view.findViewById(R.id.studentName);
        name.setText(professional.getName());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showSelectProfessionalDialog();
            }
        });
        ImageView moreOptions = (ImageView) view.findViewById(R.id.moreOptions);

        if(moreOptions != null) {
            // The layout's own visibility of the menu icon is saved once in a tag, before it is
            // changed, so fillStudent can restore it when this view is recycled for a student.
            if(moreOptions.getTag(R.id.moreOptions) == null) moreOptions.setTag(R.id.moreOptions, moreOptions.getVisibility());
            moreOptions.setVisibility(activity.isCanReportOthers() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void fillStudent(View view, DEStudent student){
        ImageView img = (ImageView) view.findViewById(R.id.studentImage);
        // Integer.MAX_VALUE marks the row whose answers checkApplyToAll copies to the other rows;
        // it shows a fixed icon instead of a photo.
        if(student.getIdReference() != Integer.MAX_VALUE) {
            student.putInImageView(img);
        } else {
            img.setImageResource(R.drawable.ic_class_action);
        }
        DETextView name = (DETextView) view.findViewById(R.id.studentName);
        name.setText(student.getName());
        // Removes any click handler a professional binding left on this recycled view.
        view.setOnClickListener(null);
        view.setClickable(false);
        ImageView moreOptions = (ImageView) view.findViewById(R.id.moreOptions);
        // The tag only exists if this view was bound to a professional before; in that case the
        // saved original visibility is put back.
        if(moreOptions != null && moreOptions.getTag(R.id.moreOptions) != null) {
            moreOptions.setVisibility((Integer) moreOptions.getTag(R.id.moreOptions));
        }

    }

    private void checkApplyToAll(DEProtocolMeasurement measurement){
        // Only answers given on the Integer.MAX_VALUE row spread. Matching is by question text, so
        // every measurement whose question has the same text gets the value, the source included.
        // Answers on other rows are never copied.
        if(measurement.getStudent() != null && measurement.getStudent().getIdReference() == Integer.MAX_VALUE){
            for (Object x:items){
                if(x instanceof DEProtocolMeasurement){
                    DEProtocolMeasurement tst =(DEProtocolMeasurement) x;
                    if(tst.getQuestion().getText().equals(measurement.getQuestion().getText())){
                        tst.setValue(measurement.getValue());
                    }
                }
            }
        }
    }

    private void fillQuestion(final View view, final DEProtocolMeasurement measurement){
        DEProtocolQuestion q = measurement.getQuestion();
        DETextView questionText = (DETextView) view.findViewById(R.id.questionText);
        questionText.setText(q.getText());

        DETimeSelectButton selectTime = (DETimeSelectButton) view.findViewById(R.id.selectTime);
        // For TIME, an empty answer is filled at once with a default DETime's text, so the stored
        // value is not empty after the row is drawn; otherwise the stored text is parsed back into
        // a DETime.
        if(q.getType().equals("TIME")){
            selectTime.setVisibility(View.VISIBLE);
            DETime time = new DETime();
            if(measurement.getValue().isEmpty()) {
                measurement.setValue(time.toString());
            } else {
                time = new DETime(measurement.getValue());
            }

            selectTime.setTime(time);
            // The listener reads the measurement from the button's tag, which is reset at every
            // binding of this recycled view. Picked times are stored without checkApplyToAll, so
            // they are not copied to other rows.
            selectTime.setTag(measurement);
            selectTime.setTimeSelectListener(new DETimeSelectButton.DETimeSelectListener() {
                @Override
                public void onTimeSelect(DETime time, DETimeSelectButton button) {
                    DEProtocolMeasurement x = (DEProtocolMeasurement) button.getTag();
                    x.setValue(time.toString());
                }
            });
        } else {
            selectTime.setVisibility(View.GONE);
        }

        LinearLayout yesno = (LinearLayout) view.findViewById(R.id.yesNoFrame);
        DECustomToggleButton toggleYes = (DECustomToggleButton) view.findViewById(R.id.yesButton);
        DECustomToggleButton toggleNo = (DECustomToggleButton) view.findViewById(R.id.noButton);
        if(q.getType().equals("YESNO")){
            yesno.setVisibility(View.VISIBLE);
            toggleYes.setTag(measurement);
            // Checked state comes only from the stored text being exactly "Yes" or "No"; any other
            // value leaves both toggles off.
            toggleYes.setChecked(measurement.getValue().equals("Yes"));
            toggleYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DEProtocolMeasurement x = (DEProtocolMeasurement) view.getTag();
                    x.setValue("Yes");
                    checkApplyToAll(x);
                    // Redraws every row so both toggles reflect the new value and any copies made
                    // by checkApplyToAll appear.
                    notifyDataSetChanged();
                }
            });

            toggleNo.setTag(measurement);
            toggleNo.setChecked(measurement.getValue().equals("No"));
            toggleNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DEProtocolMeasurement x = (DEProtocolMeasurement) view.getTag();
                    x.setValue("No");
                    checkApplyToAll(x);
                    notifyDataSetChanged();
                }
            });
        } else {
            yesno.setVisibility(View.GONE);
        }

        Spinner options = (Spinner) view.findViewById(R.id.options);
        options.setVisibility(q.getType().equals("OPTIONS") ? View.VISIBLE : View.GONE);
        if(q.getType().equals("OPTIONS")){
            // A new ArrayAdapter is built at every binding from q.getOptions(), and options are
            // compared with the answer by their String.valueOf text.
            ArrayAdapter<Object> dataSource = new ArrayAdapter<Object>(view.getContext(), android.R.layout.simple_spinner_item);
            dataSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataSource.addAll(q.getOptions());
            options.setAdapter(dataSource);
            // Shows the stored answer, if any, as the current choice.
            for(int k=0;k<dataSource.getCount();k++){
                if(String.valueOf(dataSource.getItem(k)).equals(measurement.getValue())){
                    options.setSelection(k);
                    break;
                }
            }
            options.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    String value = String.valueOf(parent.getItemAtPosition(position));
                    // Equal values are ignored, so a re-bound row does not rewrite or copy its
                    // answer. No redraw follows here, so copied values show only at the next one.
                    if(!value.equals(measurement.getValue())){
                        // The first callback only records the option shown by default; later
                        // choices are copied like other answers.
                        boolean wasEmpty = measurement.getValue().isEmpty();
                        measurement.setValue(value);
                        if(!wasEmpty){
                            checkApplyToAll(measurement);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Shared by both edit fields: whichever gains focus becomes currentEditable.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    currentEditable = view;
                }
            }
        };

        final DEEditText editTemperature = (DEEditText) view.findViewById(R.id.textTemperature);
        // Pressing Done redraws the list so values copied by the watcher appear in other rows;
        // returning false leaves the action to default handling as well.
        editTemperature.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    notifyDataSetChanged();
                }
                return false;
            }
        });
        // One watcher per field is kept under the R.id.textTemperature tag key, so recycling
        // reuses it. It finds its measurement through the plain tag, which changes with each
        // binding.
        TextWatcher watcherTemp = (TextWatcher) editTemperature.getTag(R.id.textTemperature);
        if(watcherTemp == null) watcherTemp = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Normalize the typed digits into the "##.#" format
                String value = "";
                // Keeps at most two characters before a dot and one after, and drops any dot the
                // user types. For example "365" and "36.5" give "36.5", "3.6" gives "36" and then
                // "36.0", "36.57" gives "36.5", and "3" stays "3". Only the stored value is
                // normalised; the field keeps the text as typed.
                for(int x=0;x<charSequence.length();x++){
                    if((value.length() == 2 || value.length() >= 3) || charSequence.charAt(x) == '.'){
                        if(value.length() == 2 && charSequence.charAt(x) != '.'){
                            value += ".";
                            value += charSequence.charAt(x);
                        }
                    }else {
                        value += charSequence.charAt(x);
                    }
                }

                // Two characters means whole degrees, so "37" is stored as "37.0".
                if(value.length() == 2)
                    value+=".0";


                // A null tag means the field is being filled by code or shows another question
                // type, so the change is not stored.
                DEProtocolMeasurement m = (DEProtocolMeasurement) editTemperature.getTag();
                if(m != null) {
                    m.setValue(value);
                    checkApplyToAll(m);
                    if(value != null && !value.isEmpty()){
                        // Any non-empty result clears an error shown on the field.
                        editTemperature.setError(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        editTemperature.setTag(R.id.textTemperature, watcherTemp);
        editTemperature.setVisibility(q.getType().equals("TEMPERATURE") ? View.VISIBLE : View.GONE);
        if(q.getType().equals("TEMPERATURE")){
            // The tag is cleared before setText, so a watcher still attached from an earlier
            // binding ignores this code-driven change instead of writing it into a measurement.
            // The measurement is attached only afterwards.
            editTemperature.setTag(null);
            editTemperature.setText(measurement.getValue());
            editTemperature.setHint("##.#");
            editTemperature.setTag(measurement);
            // Removing before adding keeps exactly one registration of the watcher.
            editTemperature.removeTextChangedListener(watcherTemp);
            editTemperature.addTextChangedListener(watcherTemp);
        }else{
            // Other question types detach the watcher and clear the tag, so typing cannot reach a
            // measurement.
            editTemperature.removeTextChangedListener(watcherTemp);
            editTemperature.setTag(null);
        }
        // If this field was focused before a redraw, focus and selection are restored.
        // currentEditable is only set through focusListener, so the field already carries one.
        if(currentEditable == editTemperature && q.getType().equals("TEMPERATURE")){
            editTemperature.selectAll();
            editTemperature.requestFocus();
        }else{
            editTemperature.setOnFocusChangeListener(focusListener);
        }

        final DEEditText editAnswer = (DEEditText) view.findViewById(R.id.textAnswer);
        editAnswer.setVisibility(q.getType().equals("TEXT") ? View.VISIBLE : View.GONE);
        // Same single-watcher scheme as the temperature field, under the R.id.textAnswer key; the
        // raw text is stored without reformatting.
        TextWatcher watcherAnswer = (TextWatcher) editAnswer.getTag(R.id.textAnswer);
        if(watcherAnswer == null) watcherAnswer = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String value = charSequence.toString();

                DEProtocolMeasurement m = (DEProtocolMeasurement) editAnswer.getTag();

                if(m != null) {
                    m.setValue(value);
                    checkApplyToAll(m);
                    if(value != null && !value.isEmpty()){
                        editAnswer.setError(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        editAnswer.setTag(R.id.textAnswer, watcherAnswer);

        if(q.getType().equals("TEXT")){
            editAnswer.setTag(null);
            editAnswer.setText(measurement.getValue());
            editAnswer.setTag(measurement);
            editAnswer.removeTextChangedListener(watcherAnswer);
            editAnswer.addTextChangedListener(watcherAnswer);
        }else{
            // Unlike the temperature field, the watcher stays attached here, but with a null tag
            // its changes are ignored.
            editAnswer.setTag(null);
        }
        if(currentEditable == editAnswer && q.getType().equals("TEXT")){
            editAnswer.selectAll();
            editAnswer.requestFocus();
        }else{
            editAnswer.setOnFocusChangeListener(focusListener);
        }


    }
}
