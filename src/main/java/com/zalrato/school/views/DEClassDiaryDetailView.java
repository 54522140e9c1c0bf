/*
 * Shows one class and subject diary for a chosen date in a single ListView whose adapter changes
 * to switch between the presence, program, events, evaluation, evaluation-editing and
 * evaluation-item screens. Every adapter except the item adapter shares one
 * DEClassDiaryClassSubject. The intent extras and DEClassDiaryDetailsLoader fill that object, and
 * onServiceFinish refreshes the adapters. Each screen switch calls invalidateOptionsMenu so that
 * onPrepareOptionsMenu can show search and add buttons that suit the adapter now attached, which
 * it finds by identity comparison. Saving through DEClassDiaryDetailsRecorder, removing an event,
 * or picking a new date all lead to a fresh load. Back navigation steps from the evaluation
 * sub-screens back to the evaluation list.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEClassDiaryEvaluationAdapter;
import com.zalrato.school.adapters.DEClassDiaryEvaluationItemAdapter;
import com.zalrato.school.adapters.DEClassDiaryEventsAdapter;
import com.zalrato.school.adapters.DEClassDiaryMaintainEvaluationAdapter;
import com.zalrato.school.adapters.DEClassDiaryPresenceAdapter;
import com.zalrato.school.adapters.DEClassDiaryProgramAdapter;
import com.zalrato.school.controlers.DEClassDiaryDetailsLoader;
import com.zalrato.school.controlers.DEClassDiaryDetailsRecorder;
import com.zalrato.school.controlers.DEClassDiaryEventRemover;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEEvaluationItem;
import com.zalrato.school.models.DEEvaluationItemStudent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEClassDiaryDetailView extends Activity implements
        DEServiceFragment.ServiceCallback {

    /**
     * Set in onCreateOptionsMenu and retitled when a new date is picked; it stays null until the
     * menu has been created.
     */
    MenuItem itmDate;
    DESearchButton searchButton;
    ListView detailsList;
    ProgressBar loadingProgress;

    /**
     * Must stay above the adapter fields, because field initializers run in textual order and
     * adapters declared earlier would receive null. The adapters keep this same instance, so a
     * refresh shows whatever the loaders and setters have written into it.
     */
    DEClassDiaryClassSubject classSubject = new DEClassDiaryClassSubject();

    // Adapters
    DEClassDiaryPresenceAdapter presenceAdapter = new DEClassDiaryPresenceAdapter(
            classSubject);
    DEClassDiaryProgramAdapter programAdapter = new DEClassDiaryProgramAdapter(
            classSubject);
    DEClassDiaryEventsAdapter eventsAdapter = new DEClassDiaryEventsAdapter(
            classSubject);
    DEClassDiaryEvaluationAdapter evaluationAdapter = new DEClassDiaryEvaluationAdapter(
            classSubject);
    DEClassDiaryMaintainEvaluationAdapter evaluationMaintainAdapter = new DEClassDiaryMaintainEvaluationAdapter(
            classSubject);
    /**
     * Does not take the shared model; its content comes from the DEEvaluationItem passed to
     * buildDisplayList in toEvaluationItemView.
     */
    DEClassDiaryEvaluationItemAdapter evaluationItemAdapter = new DEClassDiaryEvaluationItemAdapter();

    // Methods to change views
    public void toPresenceView() {
        detailsList.setAdapter(presenceAdapter);
        // Invalidating the menu makes onPrepareOptionsMenu run again for the newly attached
        // adapter. Every to...View method ends this way.
        invalidateOptionsMenu();
    }

    public void toProgramView() {
        detailsList.setAdapter(programAdapter);
        invalidateOptionsMenu();
    }

    public void toEventsView() {
        detailsList.setAdapter(eventsAdapter);
        invalidateOptionsMenu();
    }

    public void toEvaluationView() {
        // The display list is rebuilt on every entry rather than once, because
        // confirmRemoveEvaluationItem and back navigation return here after items have changed.
        evaluationAdapter.buildDisplayList();
        detailsList.setAdapter(evaluationAdapter);
        invalidateOptionsMenu();
    }

    public void toEvaluationMaintainView() {
        detailsList.setAdapter(evaluationMaintainAdapter);
        invalidateOptionsMenu();
    }

    public void toEvaluationItemView(DEEvaluationItem item) {
        evaluationItemAdapter.buildDisplayList(item);
        detailsList.setAdapter(evaluationItemAdapter);
        invalidateOptionsMenu();
    }

    public void confirmRemoveEvaluationItem(final DEEvaluationItem item) {
        DEWindowHelper.showDialogConfirm(this,
                getResources().getString(R.string.msg_confirm_item_remove),
                // YES
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removal only sets the item's isActive flag on the device; no service is
                        // called here, and the evaluation screen is then rebuilt.
                        item.setIsActive(0);
                        toEvaluationView();
                    }
                },
                // NO
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Does nothing
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file manager receives this context before any loader runs.
        DEFileManager.setContext(this);
        setContentView(R.layout.view_class_diary_detail);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

        // Extract from intent
        Bundle extras = getIntent().getExtras();
        // The keys must match those that DEClassDiaryListView puts on the intent; getExtras
        // returns null for an intent without extras, so this screen must be started with them.
        classSubject.setIdClass(extras.getInt("idClass"));
        classSubject.setClassName(extras.getString("className"));
        classSubject.setSubjectName(extras.getString("subjectName"));
        classSubject.setIdSubject(extras.getInt("idSubject"));
        // The date arrives as the string from DEDate.toString and is parsed back through the
        // DEDate(String) constructor.
        classSubject.setDate(new DEDate(extras.getString("currentDate")));
        // Loader
        DEClassDiaryDetailsLoader detailsLoader = new DEClassDiaryDetailsLoader(
                this, classSubject);
        // The load starts before the list is attached; its results reach the adapters through
        // onServiceFinish.
        detailsLoader.doExecute();
        // Presence listview
        detailsList = (ListView) findViewById(R.id.details_list);
        // Presence is the first screen shown, so the menu starts with search visible and add
        // hidden.
        detailsList.setAdapter(presenceAdapter);

        // SEARCH BUTTON OPTION
        searchButton = (DESearchButton) findViewById(R.id.search_button);
        searchButton.setSearchListener(new DESearchButton.SearchListener() {
            @Override
            public void onSearch(String text) {
                // The filter is stored on the shared model, and only the presence adapter is
                // refreshed. Cancelling resets the filter to an empty string, which clears it.
                classSubject.setSearchFilter(text);
                presenceAdapter.refresh();
            }

            @Override
            public void onCancelSearch() {
                classSubject.setSearchFilter("");
                presenceAdapter.refresh();
            }

            @Override
            public void onDeactivateSearch() {
            }

            @Override
            public void onActivateSearch() {
            }
        });

        // ACTION BAR
        // Set the fields in the action bar
        ViewGroup v = (ViewGroup) (getLayoutInflater()).inflate(
                R.layout.row_class_diary_actionbar, null);
        // The inflated row is reused twice to fill both the class name and the subject name, then
        // becomes the action bar's custom view in place of the hidden title.
        DETextView dtv = (DETextView) v.findViewById(R.id.class_name_text);
        dtv.setText(this.classSubject.getClassName());
        dtv = (DETextView) v.findViewById(R.id.subject_name_text);
        dtv.setText(this.classSubject.getSubjectName());
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(v);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu p_menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_classdiary_presence, p_menu);
            // The date button shows the diary date in its short format; the null check covers a
            // menu resource that lacks this item.
            String strDate = classSubject.getDate().getDateFormatTiny();
            itmDate = p_menu.findItem(R.id.menu_change_date);
            if (itmDate != null) {
                itmDate.setTitle(strDate);
            }
        } catch (Exception e) {
            DEBug bug = new DEBug(getClass().getSimpleName(),
                    "onCreateOptionsMenu", e);
            bug.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onCreateOptionsMenu(p_menu);
    }

    /**
     * A hidden bar is made visible and activated; a visible bar first has its search cancelled and
     * is then hidden.
     */
    private void toggleSearchBar() {
        if (searchButton.getVisibility() == View.GONE) {
            searchButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            searchButton.activateSearch();
        } else {
            searchButton.cancelSearch();
            searchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a new evaluation item through an anonymous DEServiceGenericSchool.
     * fillServiceParameters builds the request body, and onResponseOk is empty, so a successful
     * save changes nothing on screen.
     */
    public void saveEvaluationItem(final DEEvaluationItem item) {

        new DEServiceGenericSchool(this) {
            @Override
            public void onResponseOk(JSONObject p_jsonResponse)
                    throws JSONException {

            }

            public void onResponseError(DEServiceError err) {
                super.onResponseError(err);
            };

            @Override
            public void fillServiceParameters() throws JSONException {
                // Url of the service
                this.serviceAddress =
                        "https://diary-service.example/services/classDiary/classDiaryService.php";
                // Together with the address above, the class and method names select the remote
                // operation that the generic service calls.
                this.serviceClassName = "classDiaryService";
                this.serviceMethodName = "saveClassDiaryEvaluationItem";

                JSONObject json = new JSONObject();
                // The item's date is the moment of saving, while dueDate comes from the item
                // itself.
                DEDate now = new DEDate();
                // General data, datasets and collections
                json.put("idClassDiaryEvaluationItem", 0);
                json.put("idClassDiary", classSubject.getIdClassDiary());
                json.put("idEvaluationCategory", item.getEvaluationCategory()
                        .getIdEvaluationCategory());
                json.put("idTimeFrameItem", item.getTimeFrameItem()
                        .getIdTimeFrameItem());
                json.put("date", now.toString());
                json.put("dueDate", item.getDueDate().toString());
                json.put("name", item.getName());
                json.put("description", item.getName());
                json.put("isVisibleToStudent", 0);
                json.put("isConsideredToFinalGrade", 1);
                json.put("isClassWork", 0);
                json.put("isHomework", 0);
                json.put("status", "PUBLISHED");
                json.put("value", 100);
                // Items
                JSONArray jsonItens = new JSONArray();
                // Each student adds one object with the status DRAFT, so an item with no students
                // sends an empty array.
                for (DEEvaluationItemStudent jsonItem : item.getStudents()) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("idEvaluationStudent",
                            jsonItem.getIdEvaluationItemStudent());
                    jsonObj.put("idStudent", jsonItem.getStudent().getId());
                    jsonObj.put("status", "DRAFT");
                    jsonObj.put("value", jsonItem.getValue());
                    jsonItens.put(jsonObj);
                }
                json.put("students", jsonItens);
                // Everything is nested under the single "data" key of the service parameters.
                serviceParameters.put("data", json);
            }
        }.doExecute();
    }

    /**
     * The evaluation-editing and item screens return to the evaluation list, and any other screen
     * leaves the activity. The Home button is sent here as well.
     */
    @Override
    public void onBackPressed() {
        // Handle the back navigation in the page levels of Evaluation
        if ((detailsList.getAdapter() == evaluationMaintainAdapter)
                || (detailsList.getAdapter() == evaluationItemAdapter)) {
            toEvaluationView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                toggleSearchBar();
                break;
            case R.id.menu_ok:
                // Saves the whole shared model. onServiceFinish then reloads it and shows
                // msg_data_saved.
                DEClassDiaryDetailsRecorder recorder = new DEClassDiaryDetailsRecorder(
                        this, classSubject);
                recorder.doExecute();
                break;
            case R.id.menu_change_view:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.view_diary_by).setItems(
                        R.array.view_classdiary_options,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The index chosen in the dialog is stored as the view type, and
                                // only the presence adapter is refreshed to apply it.
                                classSubject.setViewType(which);
                                presenceAdapter.refresh();
                            }
                        });
                builder.show();
                break;
            case R.id.menu_add:
                // Show or hide options in current adapter
                if (detailsList.getAdapter() == evaluationAdapter) {
                    if (!evaluationMaintainAdapter.newEvaluationItem()) {
                        Toast.makeText(this,
                                R.string.msg_missing_class_diary_config,
                                Toast.LENGTH_LONG).show();
                    } else {
                        toEvaluationMaintainView();
                    }
                } else if (detailsList.getAdapter() == evaluationItemAdapter) {
                    evaluationItemAdapter.showDestinationsFilter(this,
                            classSubject);
                } else {
                    // Ignore
                }
                break;
            case R.id.menu_change_date:
                // Calendario
                final DEDate diaryDate = classSubject.getDate();
                DatePickerDialog dialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                DEDate newDate = new DEDate(view);
                                if (!newDate.toString().equals(
                                        diaryDate.toString())) {
                                    classSubject.setDate(newDate);
                                    DEClassDiaryDetailsLoader detailsLoader = new DEClassDiaryDetailsLoader(
                                            DEClassDiaryDetailView.this,
                                            classSubject);
                                    detailsLoader.doExecute();
                                    // Atualiza item do menu com a nova data
                                    itmDate.setTitle(newDate.getDateFormatTiny());
                                }
                            }
                        }, diaryDate.getYear(), diaryDate.getMonth(),
                        diaryDate.getDay());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                dialog.show();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so none is passed on to the base class.
        return true;
    }

    @Override
    public void onServiceStart(DEServiceCaller p_caller) {
        loadingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceCancel(DEServiceCaller p_caller) {
        loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onServiceFinish(DEServiceCaller p_caller) {
        // Every finished call refreshes the presence, program and events adapters. The recorder
        // and remover branches then start a new load, whose own finish matches neither branch, so
        // the reload does not repeat.
        loadingProgress.setVisibility(View.GONE);
        presenceAdapter.refresh();
        programAdapter.notifyDataSetChanged();
        eventsAdapter.notifyDataSetChanged();
        if (p_caller instanceof DEClassDiaryDetailsRecorder) {
            DEClassDiaryDetailsLoader detailsLoader = new DEClassDiaryDetailsLoader(
                    this, classSubject);
            detailsLoader.doExecute();
            Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_LONG)
                    .show();
        } else if (p_caller instanceof DEClassDiaryEventRemover) {
            DEClassDiaryDetailsLoader detailsLoader = new DEClassDiaryDetailsLoader(
                    this, classSubject);
            detailsLoader.doExecute();
            Toast.makeText(this, R.string.msg_class_diary_event_removed,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Visibility follows the attached adapter: search shows only on presence, and add shows on the
     * evaluation list and the item screen. The evaluation-editing adapter falls into the last
     * branch and hides both. Both menu items are expected to exist in the inflated menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu p_menu) {
        // Hide/show items based on the screen currently visible
        MenuItem mSearch = p_menu.findItem(R.id.menu_search);
        MenuItem mAdd = p_menu.findItem(R.id.menu_add);
        if (detailsList.getAdapter() == presenceAdapter) {
            mAdd.setVisible(false);
            mSearch.setVisible(true);
        } else if (detailsList.getAdapter() == programAdapter) {
            mAdd.setVisible(false);
            mSearch.setVisible(false);
        } else if (detailsList.getAdapter() == eventsAdapter) {
            mAdd.setVisible(false);
            mSearch.setVisible(false);
        } else if (detailsList.getAdapter() == evaluationAdapter) {
            mAdd.setVisible(true);
            mSearch.setVisible(false);
        } else if (detailsList.getAdapter() == evaluationItemAdapter) {
            mAdd.setVisible(true);
            mSearch.setVisible(false);
        } else {
            mAdd.setVisible(false);
            mSearch.setVisible(false);
        }
        return super.onPrepareOptionsMenu(p_menu);
    }

}
