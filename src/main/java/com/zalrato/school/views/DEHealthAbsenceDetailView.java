/*
 * Creates or edits an absence record. onCreate reads the absence reasons and an optional existing
 * absence from intent extras as JSON and sets the edit mode when the absence parses. Every form
 * control's change handler copies the whole form into the shared DEAbsence model, and
 * absenceToScreen pushes the model back into the controls. The confirm menu validates and then
 * saves through a backend service call that closes the screen on success. Remove marks the absence
 * inactive and goes through the same save. In create mode, a person picker dialog opens on resume
 * until a person is chosen.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEPopupSelect;
import com.zalrato.common.views.DESwitch;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEAbsence;
import com.zalrato.school.models.DEAbsenceReason;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEHealthAbsenceDetailView extends Activity implements DEServiceFragment.ServiceCallback {

    ImageView personImage;
    /**
     * Filled from the reasonsJson extra in order. The reason popup's selected index is read back
     * from this same list.
     */
    ArrayList<DEAbsenceReason> reasons = new ArrayList<DEAbsenceReason>();




    DETextView personName;


    DEEditText description;
    DEDateSelectButton startDate;
    DEDateSelectButton endDate;
    DETimeSelectButton startTime ;
    DETimeSelectButton endTime;
    DESwitch replicateAbsence;

    DEPopupSelect selectReason;


    /**
     * Linear search that returns the first reason with a matching id. It returns null when the
     * absence refers to a reason missing from the list.
     */
    public DEAbsenceReason reasonById(int idReason){
        for (final DEAbsenceReason reason : this.reasons) {
            if (reason.getIdReason() == idReason) {
                return reason;
            }
        }
        return null;

    }
    private final int MODE_CREATE = 0;
    private final int MODE_EDIT = 1;
    /**
     * The model that the form edits. In create mode it starts empty, apart from the default
     * reason.
     */
    DEAbsence absence = new DEAbsence();

    private int currentMode = MODE_CREATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {


            // A JSONException forces create mode. Reasons parsed before the failure stay in the
            // list, and the absence may already be partly loaded.
            try {

                if (extras.containsKey("reasonsJson")) {

                    String reasonsJson =  extras.getString("reasonsJson");

                    JSONArray jsonReasons = new JSONArray(reasonsJson);

                    for (int index = 0; index < jsonReasons.length(); index++) {
                        DEAbsenceReason reason = new DEAbsenceReason();
                        reason.load(jsonReasons.getJSONObject(index));
                        this.reasons.add(reason);
                    }

                }


                if (extras.containsKey("absenceJson")) {
                    JSONObject absenceJson = new JSONObject(extras.getString("absenceJson"));
                    this.absence.load(absenceJson);
                    // The reason is resolved only after load, so it depends on reasons having been
                    // parsed first from the other extra.
                    int idReason = absenceJson.getInt("FK_idAbsenceReason");
                    this.absence.setReason(reasonById(idReason));

                    this.currentMode = MODE_EDIT;
                } else {
                    // A new absence defaults to the first reason, or to none when the list is
                    // empty.
                    if (reasons.size() > 0){
                        absence.setReason(this.reasons.get(0));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.currentMode = MODE_CREATE;

            }

        }


        // The layout must be set before any findViewById call below.
        this.setContentView(R.layout.view_absence_detail);

        // Tapping either the person's image or name reopens the person picker.
        View.OnClickListener personClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfessionalOrStudentFilter();
            }
        };

        personImage = (ImageView) this.findViewById(R.id.personImage);
        personImage.setOnClickListener(personClickHandler);

        personName = (DETextView) this.findViewById(R.id.personName);
        personName.setOnClickListener(personClickHandler);


        description = (DEEditText) this.findViewById(R.id.description);
        // Each keystroke copies the whole form, not just the description, into the absence.
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                screenToAbsence();

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        this.startDate = (DEDateSelectButton) this.findViewById(R.id.start_date);
        this.endDate = (DEDateSelectButton) this.findViewById(R.id.end_date);

        this.startTime = (DETimeSelectButton) this.findViewById(R.id.start_time);
        this.endTime = (DETimeSelectButton) this.findViewById(R.id.end_time);
        this.selectReason = (DEPopupSelect) this.findViewById(R.id.selectReason);
        this.selectReason.setItems(this.reasons);
        this.selectReason.setListener(new DEPopupSelect.SelectItemListener() {
            @Override
            public void OnSelectItem(int index) {
                // The index refers to the same reasons list given to setItems. The form is then
                // redrawn from the model.
                absence.setReason(reasons.get(index));
                absenceToScreen();

            }
        });
        this.startDate.setDateSelectListener(new DEDateSelectButton.DEDateSelectListener() {


            @Override
            public void onDateSelect(DEDate date) {
                screenToAbsence();
            }
        });
        this.endDate.setDateSelectListener(new DEDateSelectButton.DEDateSelectListener() {


            @Override
            public void onDateSelect(DEDate date) {
                screenToAbsence();

            }
        });
        this.startTime.setTimeSelectListener(new DETimeSelectButton.DETimeSelectListener() {
            @Override
            public void onTimeSelect(DETime time, DETimeSelectButton DETimeSelectButton) {
                screenToAbsence();

            }


        });
        this.endTime.setTimeSelectListener(new DETimeSelectButton.DETimeSelectListener() {
            @Override
            public void onTimeSelect(DETime time, DETimeSelectButton DETimeSelectButton) {
                screenToAbsence();

            }


        });

        // Shown only when creating. Its state is sent as propagateForRelatives when saving.
        replicateAbsence = (DESwitch) this.findViewById(R.id.replicateAbsence);
        replicateAbsence.setChecked(false);
        replicateAbsence.setVisibility(currentMode == MODE_CREATE?View.VISIBLE:View.GONE);

        // Fills the controls from whatever onCreate loaded or defaulted.
        absenceToScreen();

    }

    /**
     * Copies all five editable fields each time, so any single change handler keeps the whole
     * model current.
     */
    private void screenToAbsence() {
        this.absence.setStartDate(this.startDate.getDate());
        this.absence.setStartTime(this.startTime.getTime());

        this.absence.setEndDate(this.endDate.getDate());
        this.absence.setEndTime(this.endTime.getTime());

        this.absence.setDescription(this.description.getText().toString());

    }

    /**
     * The person's image and name are touched only once a person is set. The remaining fields are
     * always written.
     */
    private void absenceToScreen() {
        if (this.absence.getPerson() != null) {
            this.absence.getPerson().putInImageView(personImage, this);
            this.personName.setText(absence.getPerson().getName());
        }
        this.startDate.setDate(this.absence.getStartDate());
        this.endDate.setDate(this.absence.getEndDate());

        this.startTime.setTime(this.absence.getStartTime());
        this.endTime.setTime(this.absence.getEndTime());

        this.description.setText(this.absence.getDescription());

        this.selectReason.setSelectedItem(absence.getReason());
    }


    /**
     * Syncs the form first, then runs three checks in order. The first failure shows a toast and
     * returns false. For example, if the start and end date and time are identical, their
     * getSaveDateTime values are equal and saving is refused.
     */
    private boolean validate (){
        this.screenToAbsence();






        // A student whose reference id equals Integer.MAX_VALUE counts as no person chosen yet.
        if (this.absence.getPerson() instanceof DEStudent && ((DEStudent) this.absence.getPerson()).getIdReference() == Integer.MAX_VALUE){
            Toast.makeText(this,R.string.msg_absence_select_person,Toast.LENGTH_SHORT).show();
            return false;
        }

        // Compares combined date-time values rather than dates alone, so the same day with
        // different times passes.
        if (this.absence.getSaveDateTime(this.absence.getStartDate(),this.absence.getStartTime()).equals(this.absence.getSaveDateTime(this.absence.getEndDate(),this.absence.getEndTime()))){
            Toast.makeText(this,R.string.msg_absence_provide_diferent_dates,Toast.LENGTH_SHORT).show();
            return false;
        }

        if (this.absence.getDescription().isEmpty()){
            Toast.makeText(this,R.string.msg_absence_provide_description,Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;


    }
    /**
     * Runs on every resume, so the picker keeps reappearing in create mode until a person is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ((this.absence.getPerson() == null) && (this.currentMode == this.MODE_CREATE)){
            showProfessionalOrStudentFilter();
        }
    }

    /**
     * The inflated layout's root must be a DEFilterView, or the cast fails. Any selection change
     * closes the dialog, and the first selected item, if any, becomes the absence's person.
     */
    private void showProfessionalOrStudentFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

// Get the layout inflater

        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final DEFilterView dialogView = (DEFilterView) inflater.inflate(R.layout.view_select_professional_or_student, null);
        builder.setTitle(this.getResources().getString(R.string.select_class_or_student));
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();
        dialogView.setListener(new DEFilterView.Listener() {
            @Override
            void onSelectChange(ArrayList<iDEFilterItem> selectedItems) {
                if (selectedItems.size() > 0){
                    absence.setPerson(selectedItems.get(0));
                    absenceToScreen();
                }
                dialog.dismiss();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            this.getMenuInflater().inflate(R.menu.menu_absence_detail, menu);
            // Removing only makes sense for an existing absence, so the item is hidden in create
            // mode.
            menu.findItem(R.id.menu_remove).setVisible(this.currentMode == this.MODE_EDIT );
        } catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);

        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the progress bar, then runs the save service. The result callbacks update views
     * through runOnUiThread: an error hides the progress, and success also confirms with a toast
     * and closes the screen.
     */
    void saveAbsence() {
        final ProgressBar progress = (ProgressBar) findViewById(R.id.recordProgress);
        progress.setVisibility(View.VISIBLE);


        DEServiceGenericSchool service = new DEServiceGenericSchool(this) {
            @Override
            public void onResponseError(DEServiceError serviceError) {
                super.onResponseError(serviceError);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponseOk(JSONObject serviceResult) throws JSONException {
                    runOnUiThread(new Runnable() {
                @Override
                public void run() {
                progress.setVisibility(View.GONE);
                Toast.makeText(DEHealthAbsenceDetailView.this,R.string.msg_data_saved,Toast.LENGTH_SHORT).show();
                finish();
                         }
                    });


            }

            @Override
            public void fillServiceParameters() throws JSONException {
                // Parameters are built when the service runs, so they reflect the absence and
                // switch state at that moment.
                serviceAddress = "https://school-backend.example/services/healthProtocol/healthProtocolService.php";
                serviceClassName = "healthProtocolService";
                serviceMethodName = "saveAbsence";
                JSONObject absenceJson = absence.getSaveJson();
                this.serviceParameters.put("absence",absenceJson);
                this.serviceParameters.put("propagateForRelatives",replicateAbsence.isChecked());

            }
        };

        // The request is sent only when a person is set.
        if (this.absence.getPerson() != null) {
            service.doExecute();
        }
    }
    /**
     * Confirm dialog for deleting the absence. The remove button saves the absence as inactive and
     * skips validate.
     */
    private void showConfirmRemove(){
        String title = this.getResources().getString(R.string.confirm_remove);
        String msg = this.getResources().getString(R.string.msg_confirm_remove_absence);

        String cancelText = this.getResources().getString(R.string.action_cancel);
        String removeText = this.getResources().getString(R.string.remove);
        DEWindowHelper.showDialog(this,title,msg,removeText,cancelText,R.id.action_icon,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                absence.setActive(false);
                saveAbsence();
            }
        },new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {

                case R.id.menu_remove:
                    showConfirmRemove();
                    break;

                // Saving happens only after validate passes. Validate also syncs the form into the
                // model.
                case R.id.menu_confirm:

                    if (validate()){
                        saveAbsence();
                    }

                    break;

                // The up button leaves without saving and reports RESULT_CANCELED.
                case android.R.id.home:

                    this.setResult(RESULT_CANCELED);
                    this.finish();
                    break;

            }
        } catch (Exception ex) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);

        }
        // Always returns true, so the event counts as handled even for ids not listed above.
        return true;
    }

    /**
     * These callbacks do nothing. Save outcomes are handled inside saveAbsence's service
     * overrides.
     */
    @Override
    public void onServiceCancel(DEServiceCaller caller) {

    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {

    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {

    }
}
