/*
 * Runs a screen for browsing, editing, creating and removing a school's responsibles, with a
 * sliding list pane on one side and an edit form on the other. Asynchronous service callers load
 * responsibles and students and record or remove a responsible, and they report back through
 * onServiceStart, onServiceFinish and onServiceCancel. A shared DESchool holds the loaded data,
 * and both list adapters read from it. A pending action (select, create, remove or quit) is stored
 * in nextAction when unsaved edits must be saved first. It runs only after a recorder reports
 * success, or at once when the user discards the edits.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DEListInputDataComponent;
import com.zalrato.common.views.DEMaskType;
import com.zalrato.common.views.DEMaskUtil;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEResponsiblesLeftListAdapter;
import com.zalrato.school.adapters.DESearchAndLoadAdapter;
import com.zalrato.school.adapters.DEStudentsLeftListAdapter;
import com.zalrato.school.controlers.DEResponsibleRecorder;
import com.zalrato.school.controlers.DEResponsibleRemover;
import com.zalrato.school.controlers.DEResponsiblesLoader;
import com.zalrato.school.controlers.DEStudentRecorder;
import com.zalrato.school.controlers.DEStudentsLoader;
import com.zalrato.school.models.DEKinship;
import com.zalrato.school.models.DEResponsible;
import com.zalrato.school.models.DESchool;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form and list activity that fills the responsible editor from the selected list entry, writes
 * the editor back to the model, and also acts as the search holder for both list adapters.
 */
public class DEResponsiblesView extends DEImagePickActivity implements DEServiceFragment.ServiceCallback, DESearchAndLoadAdapter.DESearchHolder {

    /**
     * Codes for the step deferred in nextAction until a save finishes or the edits are discarded;
     * ACTION_NONE means nothing is pending.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_CREATE = 1;
    private static final int ACTION_REMOVE = 2;
    private static final int ACTION_SELECT = 3;
    private static final int ACTION_QUIT = 4;

    /**
     * Shared data model for both adapters; it is replaced wholesale when a responsibles load
     * finishes or when state is restored.
     */
    private DESchool school = new DESchool();

    private ListView responsiblesList = null;
    private ListView studentsList = null;
    private DEStudentsLeftListAdapter studentsAdapter = new DEStudentsLeftListAdapter(R.layout.row_student_select_black);
    private DEResponsiblesLeftListAdapter responsiblesAdapter = new DEResponsiblesLeftListAdapter();

    private ImageView responsibleImage;
    private EditText responsibleName;
    private EditText responsibleGender;
    private Switch isPaymentAlertSwitch;
    private EditText responsibleCpf;
    private EditText responsibleExternalReference;
    private DEStudentKinshipPick responsibleStudents;
    private EditText responsibleRegisterCode;
    private EditText responsibleComments;
    private ProgressDialog progressDialog;

    /**
     * Sliding container for the list and the form; its open state changes back and home behaviour
     * in portrait.
     */
    private DECustomPane slidingPane = null;

    private DEListInputDataComponent responsibleTelephones = null;
    private DEListInputDataComponent responsibleEmails = null;

    /**
     * Panels switched by showPannel: index 0 is the responsible form and index 1 is the student
     * picker used to fill a kinship.
     */
    private ArrayList<View> pannels = new ArrayList<View>();

    /**
     * Target list index kept for ACTION_SELECT while a save confirmation is pending.
     */
    private int nextIndex = 0;
    private int nextAction = ACTION_NONE;
    /**
     * Kinship being filled by the student picker panel; selectStudent writes the chosen student
     * into it.
     */
    private DEKinship studentKinship = null;
    /**
     * Image currently shown in the form; isDataChanged and screenToResponsible compare it by
     * identity with the responsible's own image.
     */
    private DEImage currentImage = null;

    @Override
    protected void onPickedImage(DEImage image) {
        // The image is only kept here and shown; it reaches the model when screenToResponsible
        // runs.
        currentImage = image;
        responsibleImage.setImageBitmap(image.getBitmapImage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Views must be inflated before doInitControls looks them up.
        setContentView(R.layout.view_responsibles);

        DEFileManager.setContext(this);
        this.doInitControls();

        // After a restart, the school is rebuilt from the JSON stored by onSaveInstanceState and
        // the saved selection is shown again. Without saved state, the first page of responsibles
        // is loaded from the service.
        if(savedInstanceState != null){
            String jsonStudents = savedInstanceState.getString("jsonStudents");
            try {
                JSONObject jsonObject = new JSONObject(jsonStudents);
                school = new DESchool();
                school.loadStudents(jsonObject);
                studentsAdapter.setSchool(school);
                responsiblesAdapter.setSchool(school);
                selectResponsible(savedInstanceState.getInt("selectedResponsible"));
            } catch (JSONException e) {
                // On a bad saved JSON the bug is reported and an error dialog shown; the adapters
                // keep whatever school they already had.
                new DEBug(this.getClass().getSimpleName(), "onCreate", e).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(this, e);
            }
        } else {
            loadNextResponsibles();
        }

        super.onCreate(savedInstanceState);
    }

    private boolean isLandscape(){
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void doInitControls(){

        // In landscape the action bar shows the up arrow. In portrait it shows a pane logo
        // instead, and the home item toggles the sliding pane (see onOptionsItemSelected).
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        if(!isLandscape()){
            mActionBar.setLogo(R.drawable.ic_action_pane_toolbar);
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }

        slidingPane = new DECustomPane(this, R.id.responsibles_sliding_panel, R.id.left_panel, R.id.right_panel);

        isPaymentAlertSwitch = (Switch)findViewById(R.id.payment_alert);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot leave the save dialog up mid-request; it is dismissed
        // in onServiceFinish or onServiceCancel.
        progressDialog.setCancelable(false);

        studentsList = (ListView)findViewById(R.id.students_list);
        studentsList.setAdapter(studentsAdapter);
        studentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is shifted down by one before it is used as an index, so row
                // position 1 picks student 0.
                selectStudent(position - 1);
            }
        });

        // Scrolling to the bottom requests the next page of students; reaching the top does
        // nothing.
        studentsList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
            @Override
            protected void onReachBottom() {
                loadNextStudents();
            }

            @Override
            protected void onReachTop() {
            }
        });

        responsibleImage = (ImageView)findViewById(R.id.responsible_image);
        responsibleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPickImage("com.zalrato.school.fundamental");
            }
        });

        responsibleName = (EditText)findViewById(R.id.responsible_name);
        responsibleName.requestFocus();

        responsibleGender = (EditText)findViewById(R.id.responsible_gender);
        responsibleGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderSelect();
            }
        });

        responsibleRegisterCode = (EditText)findViewById(R.id.responsible_register_code);
        responsibleComments = (EditText)findViewById(R.id.responsible_comments);

        responsibleCpf = (EditText)findViewById(R.id.responsible_cpf);
        // The mask listener formats typed digits; screenToResponsible and isDataChanged strip the
        // formatting again with DEMaskUtil.unmask.
        responsibleCpf.addTextChangedListener(DEMaskUtil.insert(responsibleCpf, DEMaskType.CPF));
        responsibleExternalReference = (EditText)findViewById(R.id.responsible_external_reference);

        responsibleEmails = (DEListInputDataComponent)findViewById(R.id.responsible_emails);
        responsibleTelephones = (DEListInputDataComponent)findViewById(R.id.responsible_telephones);
        // Any failure while setting up the phone and email list inputs is reported and shown, and
        // the rest of the setup continues.
        try {
            responsibleTelephones.hideTitle();
            responsibleEmails.hideTitle();
            responsibleTelephones.doInitComponent("telephones", "", getResources().getString(R.string.add_telephone), getResources().getString(R.string.telephone), DEListInputDataComponent.ListInputType.PHONE);
            responsibleEmails.doInitComponent("emails", "", getResources().getString(R.string.add_email), getResources().getString(R.string.email_hint), DEListInputDataComponent.ListInputType.EMAIL);
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }

        responsibleStudents = (DEStudentKinshipPick)findViewById(R.id.responsible_students);
        responsibleStudents.setAddButtonText(R.string.add_student);

        responsiblesList = (ListView)findViewById(R.id.responsibles_list);
        responsiblesList.setAdapter(responsiblesAdapter);
        // When the form holds unsaved edits, the clicked index is parked in nextIndex and the save
        // dialog decides whether to save first or discard. Otherwise the row is shown at once; in
        // portrait the pane then closes so the form becomes visible.
        responsiblesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(isDataChanged()) {
                    nextIndex = position - 1;
                    showConfirmSave(ACTION_SELECT);
                } else {
                    selectResponsible(position - 1);
                }
                if(!isLandscape() && slidingPane.isOpen()) slidingPane.closePane();
            }
        });

        // Same paging rule as the students list, but for responsibles.
        responsiblesList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
            @Override
            protected void onReachBottom() {
                loadNextResponsibles();
            }

            @Override
            protected void onReachTop() {
            }
        });

        pannels.clear();
        pannels.add(findViewById(R.id.responsible_data_panel));
        pannels.add(findViewById(R.id.student_select_panel));
        // Starts on the responsible form, with the student picker hidden.
        showPannel(0);
    }

    /**
     * Offers the two gender labels; choice 0 writes the male label and any other choice the female
     * label, and genderFromScreen later maps the label back to a code.
     */
    private void showGenderSelect(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] genderOptions = new String[] {getResources().getString(R.string.gender_male), getResources().getString(R.string.gender_female)};

        builder.setTitle(R.string.select_gender).setItems(genderOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                responsibleGender.setText(which == 0 ? R.string.gender_male : R.string.gender_female);
            }
        });

        builder.show();
    }

    /**
     * Shows only the panel whose position equals index and hides the rest; an index past the end,
     * such as Integer.MAX_VALUE, hides all of them.
     */
    private void showPannel(int index){
        for(int i=0;i<pannels.size();i++){
            pannels.get(i).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Completes a kinship started by selectStudentForKinship: the chosen student from the adapter
     * list is stored in studentKinship and the kinship views are redrawn. The method then returns
     * to the form; with no pending kinship it only switches panels.
     */
    private void selectStudent(int index) {
        if(studentKinship != null) {
            studentKinship.setStudentReference(studentsAdapter.getStudents().get(index));
            responsibleStudents.refreshViews();
        }
        showPannel(0);
    }

    /**
     * Copies the selected responsible into every form field and clears old validation errors. With
     * no selection it hides both panels and shows a message that there are no responsibles.
     */
    private void putOnScreen(){

        DEResponsible tmpResponsible = currentResponsible();
        if (tmpResponsible != null) {
            clearErrors();
            showPannel(0);
            // currentImage is set to the responsible's own image object, so isDataChanged sees no
            // image change until a new one is picked.
            currentImage = tmpResponsible.getImage();
            tmpResponsible.putHighResInImageView(responsibleImage);
            responsibleComments.setText(tmpResponsible.getComments());
            isPaymentAlertSwitch.setChecked(tmpResponsible.isPaymentAlert());
            responsibleName.setText(tmpResponsible.getName());
            // Only the code "M" shows the male label; any other gender value shows the female
            // label.
            if(tmpResponsible.getGender().equals("M")){
                responsibleGender.setText(R.string.gender_male);
            } else {
                responsibleGender.setText(R.string.gender_female);
            }
            responsibleCpf.setText(null);
            responsibleCpf.setText(tmpResponsible.getCpf());
            responsibleExternalReference.setText(tmpResponsible.getExternalReference());
            // When the user preference returns true, fixed text replaces the real register code in
            // the field.
            if(DEUserPreferences.getNoCommit(this)) responsibleRegisterCode.setText("XXX0000");
            else responsibleRegisterCode.setText(tmpResponsible.getRegisterCode());
            // The list components can throw while taking values; the error is reported and the
            // remaining fields keep what was already set.
            try {
                responsibleEmails.setInitialValues(tmpResponsible.getEmails());
                responsibleTelephones.setInitialValues(tmpResponsible.getTelephones());
                responsibleStudents.setValues(tmpResponsible.getKinships());
            }catch (Exception e){
                new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(this, e);
            }
        } else {
            showPannel(Integer.MAX_VALUE);
            DEWindowHelper.showDialogAlert(this, this.getString(R.string.msg_no_responsibles), null);
        }
    }

    /**
     * Any text other than the male label, including an empty field, maps to "F".
     */
    private String genderFromScreen(){
        if(responsibleGender.getText().toString().equals(getResources().getString(R.string.gender_male))) return "M"; else return "F";
    }

    /**
     * Writes the form into the given responsible and then validates it. Returns true only when the
     * name is non-empty, the CPF is empty or valid, and the list values were read without error.
     * The plain fields are written before validation, so even a failed call leaves the screen
     * values in the model.
     */
    private Boolean screenToResponsible(DEResponsible tmpResponsible){
        Boolean result = false;
        if(tmpResponsible != null){
            tmpResponsible.setName(responsibleName.getText().toString());
            tmpResponsible.setCpf(DEMaskUtil.unmask(responsibleCpf.getText().toString()));
            tmpResponsible.setExternalReference(responsibleExternalReference.getText().toString());
            tmpResponsible.setGender(genderFromScreen());
            tmpResponsible.setPaymentAlert(isPaymentAlertSwitch.isChecked());
            tmpResponsible.setComments(responsibleComments.getText().toString());
            // The image is replaced and flagged as changed only when a different image object was
            // picked; re-showing the same image does not mark it changed.
            if(currentImage != null && currentImage != tmpResponsible.getImage()) {
                currentImage.setChanged(true);
                tmpResponsible.setImage(currentImage);
            }

            clearErrors();
            if(tmpResponsible.getName().isEmpty()){
                responsibleName.setError(this.getString(R.string.msg_err_no_name_responsible));
                return result;
            }

            String tmpCPF = DEMaskUtil.unmask(responsibleCpf.getText().toString());
            // An empty CPF is accepted; only a non-empty value that fails DEMaskUtil.isCPF blocks
            // the save.
            if(!tmpCPF.isEmpty() && !DEMaskUtil.isCPF(tmpCPF)){
                responsibleCpf.setError(this.getString(R.string.msg_err_cpf_invalid));
                return result;
            }

            try {
                tmpResponsible.setEmails(responsibleEmails.getValues());
                tmpResponsible.setTelephones(responsibleTelephones.getValues());
                tmpResponsible.setKinships(responsibleStudents.getValues());
                // Resets the kinship editor's changed flag once its values have been copied into
                // the model.
                responsibleStudents.setDataChanged(false);
            }catch (Exception e){
                new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(this, e);
                return result;
            }

            return true;
        }
        return result;
    }

    /**
     * Selection is kept by the adapter, and putOnScreen reads it back through currentResponsible.
     */
    private void selectResponsible(int index){
        responsiblesAdapter.setSelectedIndex(index);
        putOnScreen();
    }


    /**
     * Returns null when the adapter's selected index is outside 0..count-1, for example -1 after a
     * discarded new entry or a stale index after the list shrank.
     */
    public DEResponsible currentResponsible(){

        int index = responsiblesAdapter.getSelectedIndex();
        if(index >= 0 && index < responsiblesAdapter.getCount()) return responsiblesAdapter.getResponsible(index);

        return null;
    }

    /**
     * Stores what school.saveStudents writes, plus the selected responsible index; onCreate reads
     * both keys back.
     */
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(school != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                school.saveStudents(jsonObject);
                outState.putString("jsonStudents", jsonObject.toString());
                outState.putInt("selectedResponsible", responsiblesAdapter.getSelectedIndex());
            } catch (Exception e) {
                new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(this, e);
            }
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        // Only the responsibles loader shows a loading row at start; the students loading flag is
        // set by loadNextStudents itself.
        if(caller instanceof DEResponsiblesLoader) responsiblesAdapter.setLoading(true);
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        // Clears both loading flags and the progress dialog before the cancel is handled like a
        // failure.
        responsiblesAdapter.setLoading(false);
        studentsAdapter.setLoading(false);
        if(progressDialog.isShowing()) progressDialog.dismiss();
        onServiceError(caller);
    }

    /**
     * Null-safe lookup of the service error. For loaders and recorders an unmapped error offers a
     * retry; otherwise only the mapped message is shown.
     */
    private void onServiceError(DEServiceCaller caller) {
        DEServiceResponse serviceResponse = caller != null ?  caller.getServiceResponse() : null;
        DEServiceError error = serviceResponse != null ? serviceResponse.getServiceError() : null;
        if(caller instanceof DEResponsiblesLoader){
            if(!DEWindowHelper.showMappedErrorMessage(error, this, true)) retryService(getResources().getString(R.string.msg_err_students_load), caller);
        } else if(caller instanceof DEStudentRecorder){
            if(!DEWindowHelper.showMappedErrorMessage(error, this, false)) retryService(getResources().getString(R.string.msg_err_save_data), caller);
        } else if(caller instanceof DEServiceCallerURLImageGet){
            // image download failures are not reported
        } else {
            DEWindowHelper.showMappedErrorMessage(error, this, false);
        }
    }

    /**
     * The positive button re-runs the same caller object. The negative button ends the activity
     * with RESULT_OK.
     */
    private void retryService(String message, final DEServiceCaller tmpCaller){
        DEWindowHelper.showDialogConfirm(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                tmpCaller.doExecute();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {

        // The progress dialog is dismissed whatever the outcome, because any save or remove may
        // have opened it.
        if(progressDialog.isShowing()) progressDialog.dismiss();

        if(caller.getServiceResponse().isResponseOk()) {
            if (caller instanceof DEResponsiblesLoader) {
                responsiblesAdapter.setLoading(false);
                // The loader's school replaces the current one, so both adapters are pointed at
                // the new instance before the selection is redrawn.
                school = ((DEResponsiblesLoader) caller).getSchool();
                studentsAdapter.setSchool(school);
                this.responsiblesAdapter.setSchool(school);
                putOnScreen();
            } else if(caller instanceof DEStudentsLoader){
                studentsAdapter.setLoading(false);
                studentsAdapter.setSchool(school);
            } else if(caller instanceof DEServiceCallerURLImageGet){
                // A finished image download is stored either as the high-resolution image or as a
                // thumbnail, depending on the image's own flag. Every view that may show it is
                // then redrawn.
                DEImage image = ((DEServiceCallerURLImageGet)caller).getImage();
                if(image.isShowHighResImage()) image.saveImage();
                else image.saveImageThumbnail();
                putOnScreen();
                responsibleStudents.refreshViews();
                studentsAdapter.notifyDataSetChanged();
                responsiblesAdapter.notifyDataSetChanged();
            } else if(caller instanceof DEResponsibleRecorder){
                // After a successful save the record is no longer new. The register code is
                // refreshed if the saved record is still the one on screen. The list is rebuilt
                // and the same object is selected again, since its position may have changed. Any
                // deferred action then runs.
                DEResponsibleRecorder recorder = (DEResponsibleRecorder)caller;
                DEResponsible responsible = currentResponsible();
                recorder.getResponsible().setNew(false);
                if(recorder.getResponsible() == responsible) {
                    if (responsible != null) responsibleRegisterCode.setText(responsible.getRegisterCode());
                }
                responsiblesAdapter.refreshInternalList();
                if(responsible != null) responsiblesAdapter.setSelectedResponsible(responsible);
                putOnScreen();
                Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
                executeNextAction();
            } else if(caller instanceof DEResponsibleRemover){
                Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
                // Removal success is reported with the same saved message, then the selection
                // moves to a neighbouring entry.
                refreshResponsiblesListAfterRemoval();
            }
        } else {
            onServiceError(caller);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch(item.getItemId()) {
                case android.R.id.home:
                    // In landscape home acts as back, so unsaved edits still trigger the save
                    // dialog. In portrait it toggles the sliding pane.
                    if(isLandscape()) onBackPressed();
                    else {
                        if(slidingPane.isOpen()) slidingPane.closePane();
                        else slidingPane.openPane();
                    }
                    break;
                case R.id.menu_confirm:
                    saveResponsible();
                    break;
                case R.id.menu_remove:
                    confirmDeleteResponsible();
                    break;
                case R.id.menu_new:
                    if(slidingPane.isOpen()) slidingPane.closePane();
                    createResponsible();
                    break;
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }

        return true;
    }

    /**
     * Does nothing without a selection; otherwise removal starts only after confirmation, and
     * cancelling does nothing.
     */
    private void confirmDeleteResponsible(){
        DEResponsible responsible = currentResponsible();
        if (responsible != null) {
            DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_confirm_responsible_remove), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            deleteResponsible();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                        }
                    }
            );
        }
    }

    private void clearErrors(){
        responsibleName.setError(null);
        responsibleCpf.setError(null);
    }

    /**
     * Re-selects by the old index after the list is rebuilt. Example: with 3 entries and index 2
     * removed, the size becomes 2, so index 2 is out of range and index 1 is chosen. When the list
     * empties, the search is cleared and the first page is reloaded.
     */
    private void refreshResponsiblesListAfterRemoval(){
        int index = responsiblesAdapter.getSelectedIndex();
        responsiblesAdapter.refreshInternalList();
        if(school.getResponsibles().size() > 0) {
            if(index < responsiblesAdapter.getResponsibles().size()) selectResponsible(index);
            else {
                selectResponsible(index - 1);
            }
            if(!slidingPane.isOpen()) slidingPane.openPane();
        } else {
            school.setCurrentSearch("", DESchool.SEARCH_RESPONSIBLE);
            loadNextResponsibles();
            if(!slidingPane.isOpen()) slidingPane.openPane();
        }
    }

    private void deleteResponsible(){
        DEResponsible responsible = currentResponsible();
        // A removal is skipped while the responsible's own service call is still executing.
        if(responsible != null && responsible.getServiceStatus() != DEServiceStatus.EXCECUTING){
            // A record held under the Integer.MAX_VALUE key has never been saved, so it is dropped
            // locally without a service call.
            if(responsible.getId() == Integer.MAX_VALUE) {
                school.getResponsibles().remove(Integer.MAX_VALUE);
                refreshResponsiblesListAfterRemoval();
            } else {
                new DEResponsibleRemover(this, responsible, school).doExecute();
                showSaveProgress();
            }
        }
    }

    /**
     * Saves only when the form differs from the model and passes screenToResponsible. The
     * recorder's success comes back through onServiceFinish. nextAction is reset here, so callers
     * that defer an action must set it after this call returns.
     */
    private void saveResponsible(){
        if(isDataChanged()) {
            DEResponsible responsible = currentResponsible();
            if (responsible != null) {
                if (screenToResponsible(responsible)) {
                    nextAction = ACTION_NONE;
                    new DEResponsibleRecorder(this, responsible, school).doExecute();
                    showSaveProgress();
                }
            }
        }
    }
    private void showSaveProgress(){

        progressDialog.setMessage(getString(R.string.msg_data_saving));
        if(!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * With unsaved edits, creation is deferred: the save starts first and ACTION_CREATE is set
     * after it, so the reset inside saveResponsible does not wipe it. Without edits, a new record
     * is added locally and selected.
     */
    private void createResponsible(){
        if(isDataChanged()){
            saveResponsible();
            this.nextAction = ACTION_CREATE;
        } else {
            DEResponsible responsible = new DEResponsible();
            responsible.setNew(true);
            // unsaved responsibles are kept under the Integer.MAX_VALUE key
            school.getResponsibles().append(Integer.MAX_VALUE, responsible);
            responsiblesAdapter.refreshInternalList();
            // Selects the new record by its position in the rebuilt adapter list, not by its key.
            selectResponsible(responsiblesAdapter.getResponsibles().indexOf(responsible));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_professionals, menu);
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Compares lists by size, then element by element, first by identity and then by equals.
     * Example: [a, null] against [a, null] is equal, while [null] against [x] is unequal, because
     * a null left element is never passed to equals.
     */
    private Boolean arrayListEquals(ArrayList<?> list1, ArrayList<?> list2){
        Boolean result = list1.size() == list2.size();
        if(result) {
            for (int i = 0; i < list1.size(); i++) {
                Boolean tmpRes = list1.get(i) == list2.get(i);
                if (!tmpRes && list1.get(i) != null) {
                    tmpRes = list1.get(i).equals(list2.get(i));
                }
                if (!tmpRes) return tmpRes;
            }
        }
        return result;
    }

    /**
     * Reports whether the form differs from the selected responsible. A new record always counts
     * as changed, and no selection counts as unchanged. Any exception from the list components
     * also ends in false.
     */
    private Boolean isDataChanged() {

        DEResponsible responsible = currentResponsible();
        if(responsible != null) {
            if(responsible.isNew()) return true;
            try {
                // Image change is detected by object identity, matching how onPickedImage and
                // putOnScreen assign currentImage.
                if(currentImage != responsible.getImage()) return true;
                if(!responsibleName.getText().toString().equals(responsible.getName())) return true;
                if(!genderFromScreen().equals(responsible.getGender())) return true;
                if(!DEMaskUtil.unmask(responsibleCpf.getText().toString()).equals(responsible.getCpf())) return true;
                if(!responsibleExternalReference.getText().toString().equals(responsible.getExternalReference())) return true;
                if(!arrayListEquals(responsibleTelephones.getValues(), responsible.getTelephones())) return true;
                if(!arrayListEquals(responsibleEmails.getValues(), responsible.getEmails())) return true;
                if(responsibleStudents.isChanged(responsible.getKinships())) return true;
                if(isPaymentAlertSwitch.isChecked() != responsible.isPaymentAlert()) return true;
                if(!responsibleComments.getText().toString().equals(responsible.getComments())) return true;
                if(!responsibleComments.getText().toString().equals(responsible.getComments())) return true;
            } catch (Exception e){}
        }
        return false;
    }

    /**
     * Runs the step deferred by createResponsible or showConfirmSave, then clears it so it cannot
     * run twice. ACTION_QUIT mirrors onBackPressed: in portrait with the pane closed it opens the
     * pane instead of finishing.
     */
    private void executeNextAction(){
        switch (nextAction){
            case ACTION_CREATE:
                createResponsible();
                break;
            case ACTION_REMOVE:
                deleteResponsible();
                break;
            case ACTION_SELECT:
                selectResponsible(this.nextIndex);
                break;
            case ACTION_QUIT:
                if(slidingPane.isPortrait() && !slidingPane.isOpen()) slidingPane.openPane();
                else {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
        nextAction = ACTION_NONE;
    }

    /**
     * Asks whether to save or discard the pending edits before actionAfter runs. Saving defers the
     * action until the recorder succeeds. Discarding restores the form from the model, drops an
     * unsaved new record, clears the selection and runs the action at once.
     */
    private void showConfirmSave(final int actionAfter){
        String title = getResources().getString(R.string.msg_confirm_save_changes);
        String description = getResources().getString(R.string.msg_confirm_student_save_changes);
        String buttonLeft = getResources().getString(R.string.report_card_save_and_exit);
        String buttonRight = getResources().getString(R.string.report_card_exit_without_save);

        DEWindowHelper.showDialog(this,
                title,
                description,
                buttonLeft,
                buttonRight,
                R.id.action_icon,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveResponsible();
                        // Assigned after saveResponsible, because that call resets nextAction to
                        // none.
                        nextAction = actionAfter;
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        putOnScreen();
                        DEResponsible tmpResponsible = currentResponsible();
                        if(tmpResponsible != null && tmpResponsible.isNew()){
                            // The new record is found by value in the school's collection and
                            // removed, so it no longer appears after the adapter reloads the
                            // school.
                            int index = school.getResponsibles().indexOfValue(tmpResponsible);
                            school.getResponsibles().removeAt(index);
                            responsiblesAdapter.setSelectedIndex(-1);
                            responsiblesAdapter.setSchool(school);
                        }
                        nextAction = actionAfter;
                        executeNextAction();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // While the student picker is shown, back returns to the form and drops the kinship being
        // filled if it is new or still has no student.
        if(pannels.get(1).getVisibility() == View.VISIBLE){
            if(studentKinship.isNew() || studentKinship.getStudentReference() == null) responsibleStudents.removeObject(studentKinship);
            showPannel(0);
        } else if(isDataChanged()) {
            showConfirmSave(ACTION_QUIT);
        } else {
            // With nothing to save, back in portrait first opens the list pane, and only a second
            // back ends the activity.
            if (slidingPane.isPortrait() && !slidingPane.isOpen()) slidingPane.openPane();
            else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    public DESchool getSchool() {
        return school;
    }

    /**
     * Starts picking a student for a kinship: the kinship is remembered, the student collection is
     * cleared and reloaded from the first page, and the picker panel is shown.
     */
    public void selectStudentForKinship(DEKinship kinship){
        studentKinship = kinship;
        studentsList.setSelection(0);
        school.getStudents().clear();
        responsiblesList.setSelection(0);
        loadNextStudents();
        studentsAdapter.setSchool(school);
        showPannel(1);
    }

    /**
     * Each call requests the next page for the shared school; onServiceFinish clears the loading
     * flag.
     */
    private void loadNextStudents(){
        new DEStudentsLoader(this, school).doExecute();
        studentsAdapter.setLoading(true);
    }

    public void loadNextResponsibles(){
        new DEResponsiblesLoader(this, school).doExecute();
        responsiblesAdapter.setLoading(true);
    }

    @Override
    public void search(String searchTerm, DESearchAndLoadAdapter adapter) {
        if(adapter == studentsAdapter) {
            school.getStudents().clear();
            school.setCurrentSearch(searchTerm, DESchool.SEARCH_STUDENT);
            studentsAdapter.setSelectedIndex(-1);
            studentsAdapter.setSchool(school);
            loadNextStudents();
        } else if(adapter == responsiblesAdapter) {
            school.getResponsibles().clear();
            school.setCurrentSearch(searchTerm, DESchool.SEARCH_RESPONSIBLE);
            responsiblesList.setSelection(-1);
            responsiblesAdapter.setSchool(school);
            loadNextResponsibles();
        }
    }

    @Override
    protected void onPickedVideo(DEVideo video) {
    }
}
