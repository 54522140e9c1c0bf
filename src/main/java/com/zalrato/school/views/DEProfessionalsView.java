/*
 * Shows a school's professionals in a list and lets the user edit, create and remove them through
 * a detail form. In portrait the list sits in a sliding pane; in landscape it sits beside the
 * form. On a fresh start a loader service fetches the school; otherwise the professionals are
 * rebuilt from JSON kept in the saved state. Every service caller reports back through the
 * ServiceCallback methods, which pick a finish or error handler by the caller's type. The
 * adapter's selected index decides which professional the form shows. When unsaved edits would be
 * lost, the requested step is stored in nextAction and nextIndex and runs later through
 * executeNextAction, either after the save succeeds or at once if the user discards.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEProfessionalsListAdapter;
import com.zalrato.school.controlers.DEProfessionalCreator;
import com.zalrato.school.controlers.DEProfessionalRecorder;
import com.zalrato.school.controlers.DEProfessionalRemover;
import com.zalrato.school.controlers.DEProfessionalsLoader;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DESchool;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that joins the list adapter, the edit form and the create, record, remove and load
 * services; it receives their callbacks and image-pick results.
 */
public class DEProfessionalsView extends DEImagePickActivity implements DEServiceFragment.ServiceCallback {
    private ListView professionalsList = null;
    /**
     * Holds both the school and the selected index; currentProfessional and every save or select
     * path read the selection from here and nowhere else.
     */
    private DEProfessionalsListAdapter professionalsAdapter = new DEProfessionalsListAdapter();
    /**
     * Null until the loader finishes or saved state is restored; most methods below dereference it
     * without a check, so they expect loading to be done.
     */
    private DESchool school = null;
    private DECustomPane slidingPane = null;

    private ImageView professionalImage = null;
    private EditText professionalName = null;
    private EditText professionalCPF = null;
    private EditText professionalRole = null;
    private DEListInputDataComponent professionalEmails = null;
    private DEListInputDataComponent professionalTelephones = null;
    private DEProfessionalClassesComponent professionalClasses = null;
    private EditText professionalRegisterCode = null;
    private EditText professionalInitialPassword = null;
    private EditText professionalConfirmPassword = null;
    private LinearLayout initialPasswordLayout = null;
    private Button resetPass = null;

    private EditText professionalGender = null;

    /**
     * List position to select once a pending ACTION_SELECT runs; it is only read in that case.
     */
    private int nextIndex = 0;
    /**
     * Step postponed while the confirm-save dialog or a save request is pending; executeNextAction
     * reads it once and resets it.
     */
    private int nextAction = ACTION_NONE;

    private ProgressDialog progressDialog;

    /**
     * Codes stored in nextAction and handled by the switch in executeNextAction.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_CREATE = 1;
    private static final int ACTION_REMOVE = 2;
    private static final int ACTION_SELECT = 3;
    private static final int ACTION_QUIT = 4;

    @Override
    protected void onPickedImage(DEImage image) {
        DEProfessional professional = currentProfessional();
        /* Atualiza as imagens */
        if (professional != null) {
            DEImage currentImage = professional.getImage();
            if (currentImage != null) {
                currentImage.setIdMedia(0);
                currentImage.setBitmapImage(image.getBitmapImage());
                currentImage.setChanged(true);

            }
            professionalImage.setImageBitmap(image.getBitmapImage());
            professionalsAdapter.notifyDataSetChanged();
        }
        // Runs even when nothing is selected, so the picked picture still appears in the form.
        professionalImage.setImageBitmap(image.getBitmapImage());
    }


    @Override
    protected void onPickedVideo(DEVideo video) {
        // nao faz nada
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        if (caller instanceof DEProfessionalsLoader) {
            try {
                progressDialog.setMessage(getString(R.string.msg_professionals_loading));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception exception) {
                new DEBug(getClass().getSimpleName(), "onServiceStart", exception).doReportBug();
            }
        }
    }

    /**
     * Shared error path for cancelled calls and non-OK responses. The caller may be null, and then
     * the response and error stay null. It closes the progress dialog first and then branches on
     * the caller's type. A load error with a mapped message leaves the screen after the alert; any
     * other load error offers a retry.
     */
    private void onServiceResponseError(DEServiceCaller caller) {
        DEServiceResponse response = null;
        if (caller != null)
            response = caller.getServiceResponse();
        DEServiceError serviceError = null;
        if (response != null)
            serviceError = response.getServiceError();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (caller instanceof DEProfessionalsLoader) {
            if (serviceError != null && serviceError.isErrorMapped()) {
                DEWindowHelper.showDialogAlert(this, serviceError.getMappedErrorMessage(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DEProfessionalsView.this.setResult(DEProfessionalsView.this.RESULT_OK);
                                DEProfessionalsView.this.finish();
                            }
                        });
            } else {
                retryLoadData();
            }
        } else if (caller instanceof DEServiceCallerURLImageGet) {
            // Handled as in the success path: the image is stored at high or thumbnail resolution
            // by its flag, then the list and form are redrawn.
            DEImage image = ((DEServiceCallerURLImageGet) caller).getImage();
            if (image.isShowHighResImage()) {
                image.saveImage();
            } else {
                image.saveImageThumbnail();
            }
            professionalsAdapter.notifyDataSetChanged();
            putOnScreen();

        } else if (caller instanceof DEProfessionalRemover) {
            // This one code is checked before the mapped-message branch so it always gets its own
            // fixed message.
            if (serviceError != null && serviceError.getCode().equals("ER39")) {
                DEWindowHelper.showDialogAlert(this, getString(R.string.msg_err_dont_remove_principal), null);
            } else if (serviceError != null && serviceError.isErrorMapped()) {
                DEWindowHelper.showDialogAlert(this, serviceError.getMappedErrorMessage(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            } else {
                retryService(getResources().getString(R.string.msg_err_save_data), caller);

            }
        } else if (caller instanceof DEProfessionalRecorder ||
                caller instanceof DEProfessionalCreator) {
            // A mapped save error is only shown, so the form keeps the user's edits; an unmapped
            // one goes to the retry dialog.
            if (serviceError != null && serviceError.isErrorMapped()) {
                DEWindowHelper.showDialogAlert(this, serviceError.getMappedErrorMessage(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            } else {
                retryService(getResources().getString(R.string.msg_err_save_data), caller);
            }
        }
    }

    /**
     * Confirm dialog: yes runs doExecute again on the same caller object; no closes the activity
     * with RESULT_OK, even for a failed save, so unsaved form edits are dropped.
     */
    private void retryService(String error, final DEServiceCaller tmpCaller) {
        DEWindowHelper.showDialogConfirm(this, error,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tmpCaller.doExecute();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        DEProfessionalsView.this
                                .setResult(DEProfessionalsView.this.RESULT_OK);
                        DEProfessionalsView.this.finish();
                    }
                });
    }

    /**
     * Retries through the loader field, which onCreate sets only when no saved state was restored.
     */
    private void retryLoadData() {
        retryService(getResources().getString(R.string.msg_err_professionals_data_load),
                loader);
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        onServiceResponseError(caller);
    }

    /**
     * nextAction is read and reset before the switch, so each postponed step runs at most once and
     * a step it triggers can store a new one. It returns true when a step ran, which the finish
     * handlers use. Example: with unsaved edits the user taps row 3; nextIndex becomes 3 and
     * nextAction ACTION_SELECT; after the save ends, this selects index 3 and redraws.
     */
    private Boolean executeNextAction() {
        int action = nextAction;
        nextAction = ACTION_NONE;
        switch (action) {
            case ACTION_CREATE:
                createProfessional();
                return true;
            case ACTION_REMOVE:
                deleteProfessional();
                return true;
            case ACTION_SELECT:
                professionalsAdapter.setSelectedIndex(nextIndex);
                professionalsAdapter.notifyDataSetChanged();
                putOnScreen();
                return true;
            // Follows the same rule as onBackPressed: leave in landscape or when the list pane is
            // already open; otherwise open the pane first.
            case ACTION_QUIT:
                if (isLandscape() || slidingPane.isOpen()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    slidingPane.openPane();
                }
                return true;
            default:
                nextAction = ACTION_NONE;
        }
        return false;
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        if (caller.getServiceResponse().isResponseOk()) {
            if (caller instanceof DEProfessionalsLoader) {
                finishLoadingProfessionals(caller);
            } else if (caller instanceof DEProfessionalRecorder) {
                finishRecordingProfessional(caller);
            } else if (caller instanceof DEProfessionalRemover) {
                finishRemovingProfessional();
            } else if (caller instanceof DEProfessionalCreator) {
                finishCreatingProfessional(caller);
            } else if (caller instanceof DEServiceCallerURLImageGet) {
                DEImage image = ((DEServiceCallerURLImageGet) caller).getImage();
                if (image.isShowHighResImage()) {
                    image.saveImage();
                } else {
                    image.saveImageThumbnail();
                }
                professionalsAdapter.notifyDataSetChanged();
                putOnScreen();
            }
        } else {
            onServiceResponseError(caller);
        }
    }

    /**
     * Runs after a new professional is stored: closes the dialog, shows a toast and clears the
     * image's changed flag.
     */
    private void finishCreatingProfessional(DEServiceCaller caller) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(DEProfessionalsView.this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
        DEProfessionalCreator creator = ((DEProfessionalCreator) caller);

        creator.getImage().setChanged(false);
        // Re-sorting can move the professional, so the selection is fixed before anything reads
        // currentProfessional.
        reselectProfessional();
        // When no postponed step ran, the form is refreshed only if the created professional is
        // still the selected one; the list is redrawn in either case.
        if (!executeNextAction()) {
            // So colocar na tela caso o professional seja o mesmo da criacao.
            if (currentProfessional() == creator.getProfessional()) {
                putOnScreen();
            }
            professionalsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The selection is reset to -1 first, so selectProfessional sees no current professional and
     * skips the unsaved-changes check. The comparison treats the list as already shortened.
     * Example: with five entries and index 4 removed, size is 4, so index 3 is chosen. Removing
     * index 2 selects index 2, the entry that moved up. If the list is now empty, -1 is passed and
     * the form stays unchanged.
     */
    private void finishRemovingProfessional() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(DEProfessionalsView.this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
        int selectedIndex = professionalsAdapter.getSelectedIndex();
        professionalsAdapter.setSelectedIndex(-1);
        if (selectedIndex < school.getProfessionals().size()) {
            selectProfessional(selectedIndex);
        } else {
            --selectedIndex;
            selectProfessional(selectedIndex);
        }
    }

    /**
     * Runs after an existing professional is saved. It marks the professional as no longer new and
     * clears the image flag, so isDataChanged stops reporting them. It updates the stored password
     * if needed and re-sorts. It refreshes the form only if the saved one is still selected, then
     * runs any postponed step.
     */
    private void finishRecordingProfessional(DEServiceCaller caller) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(DEProfessionalsView.this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
        DEProfessionalRecorder recorderCaller = ((DEProfessionalRecorder) caller);
        recorderCaller.getProfessional().setIsNew(false);
        recorderCaller.getImage().setChanged(false);
        handleChangeCurrentUserPassword(recorderCaller);
        reselectProfessional();
        if (recorderCaller.getProfessional() == currentProfessional()) {
            putOnScreen();
        }
        professionalsAdapter.notifyDataSetChanged();
        executeNextAction();
    }

    /**
     * Stores the loaded school in the field and the adapter, then selects the first professional
     * if there is one.
     */
    private void finishLoadingProfessionals(DEServiceCaller caller) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        school = ((DEProfessionalsLoader) caller).getSchool();
        professionalsAdapter.setSchool(school);
        if (school.getProfessionals().size() > 0) {
            selectProfessional(0);
        }
    }

    /**
     * If the saved professional has the same register code as the one in user preferences, a
     * non-empty password entered in the form replaces the stored password; an empty one leaves it
     * as it is.
     */
    private void handleChangeCurrentUserPassword(DEProfessionalRecorder recorderCaller) {
        String registerCode = recorderCaller.getProfessional().getRegisterCode();
        String password = recorderCaller.getProfessional().getInitialPassword();
        if (registerCode.equals(DEUserPreferences.getRegisterCode(this))) {
            if (!password.isEmpty()) {
                DEUserPreferences.setPassword(this, password);
            }
        }
    }

    /**
     * Sorts with DEProfessional's natural ordering, then finds the previous selection again with
     * indexOf, which uses DEProfessional.equals. If it is not found, the index becomes -1 and
     * nothing is selected.
     */
    private void reselectProfessional() {
        DEProfessional current = currentProfessional();
        /* Ordena a lista de novo */
        Collections.sort(school.getProfessionals());
        /* Acha a antiga colocacao do cara */
        if (current != null) {
            /*
             * Precisa achar a posicao dela porque ela agora esta em outro lugar depois de
             * ordenada
             */
            int newIndex = school.getProfessionals().indexOf(current);
            /*
             * Altera o Adapter para que seja selecionado na nova posicao do professional.
             */
            professionalsAdapter.setSelectedIndex(newIndex);
        }
    }

    /**
     * Set only in onCreate on a fresh start; retryLoadData reuses this same instance.
     */
    DEProfessionalsLoader loader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.view_professionals);
        DEFileManager.setContext(this);
        doInitControls();
        if (savedInstanceState != null && savedInstanceState.getString("jsonProfessionalsData") != null) {
            String jsonData = savedInstanceState.getString("jsonProfessionalsData");
            int selectedIndex = savedInstanceState.getInt("selectedProfessional");
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonData);
                school = new DESchool();
                school.loadProfessionals(jsonObject);
                professionalsAdapter.setSchool(school);
                professionalsAdapter.setSelectedIndex(selectedIndex);
                putOnScreen();
            } catch (JSONException exception) {
                new DEBug(getClass().getSimpleName(), "onCreate", exception).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(DEProfessionalsView.this, exception);
            }
        } else {
            loader = new DEProfessionalsLoader(this);
            loader.doExecute();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (school != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                school.saveProfessionals(jsonObject);
                outState.putString("jsonProfessionalsData", jsonObject.toString());
                outState.putInt("selectedProfessional", professionalsAdapter.getSelectedIndex());
            } catch (Exception exception) {
                new DEBug(getClass().getSimpleName(), "onSaveInstanceState", exception).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(DEProfessionalsView.this, exception);
            }
        }
    }

    private boolean isLandscape() {
        return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Sets up the action bar, pane, progress dialog and every form view with its listeners;
     * onCreate runs it before any data arrives.
     */
    private void doInitControls() {
        ActionBar actionBar = DEProfessionalsView.this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // In portrait the logo replaces the up arrow; onOptionsItemSelected then makes the home
        // item open or close the pane instead of going back.
        if (!isLandscape()) {
            actionBar.setLogo(R.drawable.ic_action_pane_toolbar);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // The custom pane is built from the ids of the sliding layout and its left and right
        // panels.
        slidingPane = new DECustomPane(this, R.id.professionals_sliding_panel,
                R.id.left_panel, R.id.right_panel);

        progressDialog = new ProgressDialog(this);
        // The user cannot cancel the dialog; only the finish and error handlers close it.
        progressDialog.setCancelable(false);

        professionalsList = (ListView) findViewById(R.id.professionals_list);
        professionalsList.setAdapter(professionalsAdapter);
        professionalsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Selects the tapped row, which may first open the confirm-save dialog. In portrait
            // the open pane is closed either way so the form becomes visible.
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                selectProfessional(position);
                if (!isLandscape() && slidingPane.isOpen()) {
                    slidingPane.closePane();
                }
            }
        });

        professionalImage = (ImageView) findViewById(R.id.professional_image);
        professionalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPickImage("com.zalrato.school.fundamental");
            }
        });

        professionalName = (EditText) findViewById(R.id.professional_name);
        professionalName.requestFocus();

        professionalCPF = (EditText) findViewById(R.id.professional_cpf);

        professionalGender = (EditText) findViewById(R.id.professional_gender);
        professionalGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderSelect();
            }
        });

        professionalRole = (EditText) findViewById(R.id.professional_role);
        professionalRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoleSelect();
            }
        });

        professionalTelephones = (DEListInputDataComponent) findViewById(R.id.professional_telephones);
        professionalEmails = (DEListInputDataComponent) findViewById(R.id.professional_emails);
        try {
            professionalTelephones.hideTitle();
            professionalEmails.hideTitle();
            professionalTelephones.doInitComponent("telephones", "",
                    getResources().getString(R.string.add_telephone),
                    getResources().getString(R.string.telephone),
                    DEListInputDataComponent.ListInputType.PHONE);
            professionalEmails.doInitComponent("emails", "",
                    getResources().getString(R.string.add_email),
                    getResources().getString(R.string.email_hint),
                    DEListInputDataComponent.ListInputType.EMAIL);
        } catch (Exception e) {}

        professionalClasses = (DEProfessionalClassesComponent) findViewById(R.id.professional_classes);
        professionalClasses.setAddButtonText(R.string.add_class);
        professionalRegisterCode = (EditText) findViewById(R.id.professional_register_code);

        professionalInitialPassword = (EditText) findViewById(R.id.professional_initial_password);
        professionalConfirmPassword = (EditText) findViewById(R.id.professional_confirm_password);
        initialPasswordLayout = (LinearLayout) findViewById(R.id.initial_password_layout);
        resetPass = (Button) findViewById(R.id.reset_password);

        // Lets an existing professional get a new initial password: the password fields appear and
        // the button hides. putOnScreen reverses this when another saved professional is shown.
        resetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialPasswordLayout.setVisibility(View.VISIBLE);
                resetPass.setVisibility(View.GONE);
                professionalInitialPassword.requestFocus();
            }
        });
    }

    /**
     * The dialog index maps to a label: 0 means male and anything else female. genderFromScreen
     * later turns the label back into "M" or "F".
     */
    protected void showGenderSelect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] genders = {getResources().getString(R.string.gender_male),
                getResources().getString(R.string.gender_female)};
        builder.setTitle(R.string.select_gender)
                .setItems(genders, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        professionalGender.setText((which == 0) ? R.string.gender_male
                                : R.string.gender_female);
                    }
                });
        builder.show();
    }

    /**
     * Reads the school's roles as a map from role id to name: position i in the dialog shows
     * valueAt(i) and picks keyAt(i). The chosen id is written straight to the model, not read from
     * the form in screenToProfessional. No dialog appears when the school has no roles.
     */
    private void showRoleSelect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int rolesCount = school.getProfessionalRoles().size();

        if (rolesCount > 0) {
            String[] roles = new String[rolesCount];
            for (int i = 0; i < rolesCount; ++i) {
                roles[i] = school.getProfessionalRoles().valueAt(i);
            }

            builder.setTitle(R.string.select_profile).setItems(roles, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DEProfessional prof = currentProfessional();
                    prof.setIdProfessionalRole(school.getProfessionalRoles().keyAt(which));
                    professionalRole.setText(school
                            .getProfessionalRoles()
                            .get(prof.getIdProfessionalRole()));
                }
            });
            builder.show();
        }
    }

    /**
     * Returns null when the selection is -1 or outside the list, for example after the last entry
     * is removed.
     */
    public DEProfessional currentProfessional() {
        int position = professionalsAdapter.getSelectedIndex();
        if (position >= 0 && position < school.getProfessionals().size()) {
            return school.getProfessionals().get(position);
        } else {
            return null;
        }
    }

    private void clearErrors() {
        professionalName.setError(null);
        professionalInitialPassword.setError(null);
        professionalConfirmPassword.setError(null);
    }

    /**
     * Copies the selected professional into the form and clears old field errors; with no
     * selection it leaves the form as it was. Any gender other than "M" shows as female. Both
     * password fields get the same placeholder text, so they match unless the user edits one.
     */
    private void putOnScreen() {
        DEProfessional prof = currentProfessional();
        if (prof != null) {
            clearErrors();
            prof.putHighResInImageView(professionalImage);
            professionalName.setText(prof.getName());
            professionalCPF.setText(prof.getCPF());

            if (prof.getGender().equals("M")) {
                professionalGender.setText(R.string.gender_male);
            } else {
                professionalGender.setText(R.string.gender_female);
            }

            professionalRole.setText(school.getProfessionalRoles().get(prof.getIdProfessionalRole()));
            // While getNoCommit is set, a fixed placeholder is shown instead of the real register
            // code.
            if (DEUserPreferences.getNoCommit(this)) {
                professionalRegisterCode.setText("XXX0000");
            } else {
                professionalRegisterCode.setText(prof.getRegisterCode());
            }
            professionalInitialPassword.setText(R.string.none);
            professionalConfirmPassword.setText(R.string.none);

            // Only a new professional shows the password fields at once; existing ones show the
            // reset button.
            if (prof.isNew()) {
                initialPasswordLayout.setVisibility(View.VISIBLE);
                resetPass.setVisibility(View.GONE);
            } else {
                initialPasswordLayout.setVisibility(View.GONE);
                resetPass.setVisibility(View.VISIBLE);
            }
            try {
                professionalEmails.setInitialValues(prof.getEmails());
                professionalTelephones.setInitialValues(prof.getTelephones());
                professionalClasses.setValues(prof.getClasses());
            } catch (Exception exception) {
                new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", exception).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(this, exception);
            }
        }
    }

    /**
     * Switches directly when nothing is selected, or when the current professional is saved and
     * unchanged. Otherwise it stores the target in nextIndex and asks whether to save first.
     */
    private void selectProfessional(int positionSelected) {
        DEProfessional current = currentProfessional();
        if (current == null || (!isDataChanged() && !current.isNew())) {
            professionalsAdapter.setSelectedIndex(positionSelected);
            professionalsAdapter.notifyDataSetChanged();
            putOnScreen();
        } else {
            nextIndex = positionSelected;
            showConfirmSave(ACTION_SELECT);
        }
    }

    /**
     * Checks the form in order: a name is required; a new professional needs a non-empty password
     * that equals the confirmation. Example: password "abc" with confirmation "abd" marks the
     * password field and returns false with nothing copied. For existing professionals the
     * password text is copied without checks. It returns true only after every setter succeeds.
     */
    private Boolean screenToProfessional(DEProfessional prof) {
        String name = professionalName.getText().toString();
        String initialPassword = professionalInitialPassword.getText().toString();
        String passwordConfirm = professionalConfirmPassword.getText().toString();

        clearErrors();

        if (name.isEmpty()) {
            professionalName.setError(getResources()
                    .getString(R.string.msg_err_no_name_professional));
            professionalName.requestFocus();
        } else {
            if (prof.isNew() && initialPassword.isEmpty()) {
                professionalInitialPassword.setError(getResources().getString(
                        R.string.msg_err_no_password));
                professionalInitialPassword.requestFocus();
            } else {
                if (!prof.isNew() || initialPassword.equals(passwordConfirm)) {
                    prof.setInitialPassword(professionalInitialPassword.getText().toString());
                    try {
                        prof.setName(name);
                        prof.setCPF(professionalCPF.getText().toString());
                        prof.setEmails(professionalEmails.getValues());
                        prof.setTelephones(professionalTelephones.getValues());
                        prof.setClasses(professionalClasses.getValues());
                        prof.setGender(genderFromScreen());
                        return true;
                    } catch (Exception exception) {
                        new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", exception).doReportBug();
                        DEWindowHelper.showDialogUnexpectedError(this, exception);
                    }
                } else {
                    professionalInitialPassword.setError(getResources().getString(R.string.msg_err_password));
                    professionalInitialPassword.requestFocus();
                }
            }
        }
        return false;
    }

    /**
     * Saves the selected professional, if the selection is inside the list.
     */
    private void saveProfessional() {
        int index = professionalsAdapter.getSelectedIndex();
        if (index >= 0 && index < school.getProfessionals().size()) {
            saveProfessional(school.getProfessionals().get(index));
        }
    }

    /**
     * Does nothing while a request for this professional is already running. It sends a creator
     * for new professionals and a recorder for existing ones, then shows the progress dialog. The
     * return value tells showConfirmSave whether a request actually started.
     */
    private boolean saveProfessional(DEProfessional prof) {
        if (prof != null && prof.getServiceStatus() != DEServiceStatus.EXCECUTING) {
            if (screenToProfessional(prof)) {
                if (!prof.isNew()) {
                    new DEProfessionalRecorder(this, prof).doExecute();
                } else {
                    new DEProfessionalCreator(this, prof).doExecute();
                }
                showSaveProgress();
                return true;
            }
        }
        return false;
    }

    /**
     * Asks whether to save before doing actionAfter. Save: the step is stored only if the save
     * started, so failed validation drops it and leaves the errors on screen. Discard: it runs the
     * step at once. Example: discarding an unsaved new professional at index 5, with ACTION_SELECT
     * and nextIndex 2, removes it, clears the selection and then selects index 2.
     */
    private void showConfirmSave(final int actionAfter) {
        String confirmSaveChanges = getResources().getString(R.string.msg_confirm_save_changes);
        String confirmProfessionalSaves =
                getResources().getString(R.string.msg_confirm_professional_save_changes);
        String exitWithoutSaving = getResources().getString(R.string.report_card_exit_without_save);
        String saveAndExit = getResources().getString(R.string.report_card_save_and_exit);

        DEWindowHelper.showDialog(
                this,
                confirmSaveChanges,
                confirmProfessionalSaves,
                saveAndExit,
                exitWithoutSaving,
                R.id.action_icon,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (saveProfessional(currentProfessional())) {
                            nextAction = actionAfter;
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Puts the model's values back over the discarded edits before the
                        // selection changes.
                        putOnScreen();
                        DEProfessional current = currentProfessional();
                        if (current != null && current.isNew()) {
                            school.getProfessionals().remove(current);
                            professionalsAdapter.setSelectedIndex(-1);
                        }
                        nextAction = actionAfter;
                        executeNextAction();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_professionals, menu);
        } catch (Exception exception) {
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", exception).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, exception);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, handled or not; an exception from any action is reported and
     * shown in a dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.menu_new:
                    createProfessional();
                    break;
                case R.id.menu_remove:
                    confirmDeleteProfessional();
                    break;
                case R.id.menu_confirm:
                    saveProfessional(currentProfessional());
                    break;
                // In landscape home acts as back, including the unsaved-changes check; in portrait
                // it opens or closes the list pane.
                case android.R.id.home:
                    if (isLandscape()) {
                        onBackPressed();
                    } else {
                        if (slidingPane.isOpen()) {
                            slidingPane.closePane();
                        } else {
                            slidingPane.openPane();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", exception).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, exception);
        }
        return true;
    }

    /**
     * Only the confirm button deletes; the other button just closes the dialog.
     */
    private void confirmDeleteProfessional() {
        DEWindowHelper.showDialogConfirm(this,
                getResources().getString(R.string.msg_confirm_professional_remove),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        deleteProfessional();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
    }

    /**
     * Ignores the request when nothing is selected or a request for this professional is running.
     * A professional that was never saved is removed only from the local list, and the next index
     * is chosen as in finishRemovingProfessional. Example: removing index 3 of 4 selects index 2.
     * A saved professional is removed through the service, and the result arrives in
     * onServiceFinish.
     */
    private void deleteProfessional() {
        int index;
        DEProfessional professional = currentProfessional();
        if (professional != null && professional.getServiceStatus() != DEServiceStatus.EXCECUTING) {
            if (professional.isNew()) {
                index = professionalsAdapter.getSelectedIndex();
                school.getProfessionals().remove(professional);
                if (index < school.getProfessionals().size()) {
                    selectProfessional(index);
                } else {
                    --index;
                    selectProfessional(index);
                }
            } else {
                new DEProfessionalRemover(this, professional, school).doExecute();
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    }

    /**
     * Unsaved edits first go through the confirm dialog with ACTION_CREATE. Otherwise a new
     * professional is added at the end of the list and selected, using the role at position 1 of
     * the school's role list, so at least two roles are expected.
     */
    private void createProfessional() {

        DEProfessional current = currentProfessional();
        if (current == null || (!isDataChanged() && !current.isNew())) {
            DEProfessional prof = new DEProfessional();
            prof.setIsNew(true);
            prof.setIdProfessionalRole(school.getProfessionalRoles().keyAt(1));
            school.getProfessionals().add(prof);
            selectProfessional(school.getProfessionals().size() - 1);
            if (!isLandscape() && slidingPane.isOpen()) {
                slidingPane.closePane();
            }
        } else {
            showConfirmSave(ACTION_CREATE);
        }
    }

    /**
     * Equal when the sizes match and each pair is the same reference (both null included) or the
     * first element equals the second. Example: [a, null] and [a, null] are equal; [null] and [a]
     * are not, because a null first element never counts as equal to a non-null one.
     */
    private Boolean arrayListEquals(ArrayList<?> l1, ArrayList<?> l2) {
        if (l1.size() == l2.size()) {
            for (int i = 0; i < l1.size(); ++i) {
                if ((l1.get(i) != l2.get(i)) &&
                        !(l1.get(i) != null && l1.get(i).equals(l2.get(i)))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A new professional always counts as changed. Otherwise it compares, in order: gender, name,
     * CPF, emails, telephones and classes with the model, then the classes component's own flag
     * and the image flag. It stops at the first difference.
     */
    private Boolean isDataChanged() {
        DEProfessional professional;
        int index = professionalsAdapter.getSelectedIndex();
        if (index >= 0 && index < school.getProfessionals().size()) {
            professional = school.getProfessionals().get(
                    professionalsAdapter.getSelectedIndex());
            if (professional.isNew()) {
                return true;
            }
            try {
                if (!genderFromScreen().equals(professional.getGender())) {
                    return true;
                }
                if (!professionalName.getText().toString().equals(professional.getName())) {
                    return true;
                }
                if (!professionalCPF.getText().toString().equals(professional.getCPF())) {
                    return true;
                }
                if (!arrayListEquals(professional.getEmails(), professionalEmails.getValues())) {
                    return true;
                }
                if (!arrayListEquals(professional.getTelephones(), professionalTelephones.getValues())) {
                    return true;
                }
                if (!arrayListEquals(professional.getClasses(), professionalClasses.getValues())) {
                    return true;
                }
                if (professionalClasses.isDataChanged()) {
                    return true;
                }
                if (professional.getImage().isChanged()) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only text equal to the male label gives "M"; any other text, including empty, gives "F".
     */
    private String genderFromScreen() {
       return professionalGender.getText().toString().equals(getResources().getString(
                R.string.gender_male)) ? "M" : "F";
       }

    @Override
    public void onBackPressed() {
        if (isDataChanged()) {
            try {
                showConfirmSave(ACTION_QUIT);
            } catch (Exception exception) {
                new DEBug(getClass().getSimpleName(), "onServiceStart", exception).doReportBug();
            }
        } else if (!slidingPane.isPortrait() || slidingPane.isOpen()) {
            setResult(RESULT_OK);
            finish();
        } else {
            slidingPane.openPane();
        }
    }

    /**
     * Sets the saving message on the progress dialog the loader also uses; a save finish or error
     * handler closes it.
     */
    private void showSaveProgress() {
        progressDialog.setMessage(getString(R.string.msg_data_saving));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Null until the professionals have been loaded or restored.
     */
    public DESchool getSchool() {
        return school;
    }
}
