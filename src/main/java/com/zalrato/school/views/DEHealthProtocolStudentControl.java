/*
 * Shows a health-protocol questionnaire for one class or one student, chosen in a filter dialog
 * each time the screen resumes. The pick is stored in target, and fillServiceParameters sends it,
 * with any chosen time, as the forStudentOrClass object. loadProtocolData turns the "data" reply
 * into adapter rows: each student is followed by one measurement row per question. An optional
 * "apply to all" pseudo student and an external link row may also be added. The history times from
 * the reply drive the change-time menu, and picking one reloads with that time.
 */
package com.zalrato.school.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEProtocolBatch;
import com.zalrato.school.models.DEProtocolLink;
import com.zalrato.school.models.DEProtocolMeasurement;
import com.zalrato.school.models.DEProtocolQuestion;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEHealthProtocolStudentControl extends DEHealthProtocolQuestionnaire{
    /**
     * Taken from the inflated menu in onCreateOptionsMenu; loadProtocolData shows it only when the
     * reply holds at least one history time.
     */
    MenuItem menuItemChangeTime;
    /**
     * Holds the first item picked in the filter dialog, either a DEClass or a DEStudent; while it
     * is null, nothing is added to the request parameters.
     */
    Object target;
    /**
     * Times from the last reply, in server order; showChangeTime relies on this order to map a
     * clicked row back to its time.
     */
    ArrayList<String> historyItems = new ArrayList<>();
    /**
     * An empty string means no time was picked, so no "onTime" key is sent. It is not reset when a
     * new target is picked, so a time chosen earlier stays with the next target.
     */
    String onTime = "";

    @Override
    protected boolean validateItems() {
        // Returns true as soon as any measurement row has a non-empty value; student, link and
        // other rows are skipped. With all values empty, or with no rows, it returns false.
        for (Object item : adapter.items){
            if (item instanceof DEProtocolMeasurement)
            {
                DEProtocolMeasurement protocolMeasurement = (DEProtocolMeasurement)item;
                if (!protocolMeasurement.getValue().isEmpty())
                    return true;
            }
        }

        return false;
    }

    private void showClassOrStudentFilter()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The inflated layout must have a DEFilterView as its root, or this cast throws.
        DEFilterView filterView = (DEFilterView)getLayoutInflater().inflate(R.layout.view_select_class_or_student,null);
        builder.setTitle(getResources().getString(R.string.select_class_or_student));
        builder.setView(filterView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The listener is attached after show(); it takes only the first selected item, so a
        // multi-selection keeps just items.get(0).
        filterView.setListener(new DEFilterView.Listener() {
            @Override
            public void onSelectChange(ArrayList<iDEFilterItem> items) {
                // An empty selection only closes the dialog, leaving the previous target and rows
                // in place.
                if (items.size() > 0)
                {
                    target = items.get(0);
                    loadProtocol(0);
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void fillServiceParameters(JSONObject parameters) throws JSONException {
        // A target that is neither a DEClass nor a DEStudent adds nothing, just like a null
        // target.
        if (target != null)
        {
            JSONObject jsTarget = new JSONObject();
            if (target instanceof DEClass)
            {
                jsTarget.put("idClass",((DEClass)target).getClassId());
                if (!onTime.isEmpty())
                    jsTarget.put("onTime",onTime);

                parameters.put("forStudentOrClass",jsTarget);
            }
            else
            if (target instanceof DEStudent)
            {
                jsTarget.put("idReference",((DEStudent)target).getIdReference());
                if (!onTime.isEmpty())
                    jsTarget.put("onTime",onTime);

                parameters.put("forStudentOrClass",jsTarget);
            }
        }
    }

    @Override
    protected String getLoadMethod() {
        return "getSudentControlProtocol";
    }

    /**
     * Returns false; loading is instead started from the filter dialog's selection.
     */
    protected boolean shouldLoadOnCreate()
    {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen always asks for a class or student
        // again.
        showClassOrStudentFilter();
    }


    @Override
    protected void loadProtocolData(JSONObject jsonData) throws JSONException {
        JSONObject jsonDataInfo = jsonData.getJSONObject("data");
        canReportOthers = true;
        JSONArray jsonHistory = jsonDataInfo.getJSONArray("historyItems");
        historyItems.clear();
        for (int index = 0; index < jsonHistory.length(); index++) {
            historyItems.add(jsonHistory.getString( index));
        }
        // Requires onCreateOptionsMenu to have run first, since menuItemChangeTime is read here
        // without a null check.
        menuItemChangeTime.setVisible(historyItems.size() > 0);

        JSONArray jsonStudents = jsonDataInfo.getJSONArray("items");
        // A missing "enableApplyToAll" key counts as false.
        boolean applyToAll = jsonDataInfo.has("enableApplyToAll") && jsonDataInfo.getBoolean("enableApplyToAll");
        String externalLink = "";
        for (int index = 0; index < jsonStudents.length(); index++)
        {
            JSONObject jsonStudentInfo = jsonStudents.getJSONObject(index);
            // Pseudo student entry whose answers are applied to every student
            if (applyToAll && index == 0 && jsonStudents.length() > 1) {
                DEStudent applyStudent = new DEStudent();
                applyStudent.setName(getString(R.string.apply_to_all));
                // Integer.MAX_VALUE keeps this pseudo student's reference apart from the server's
                // real idReference values.
                applyStudent.setIdReference(Integer.MAX_VALUE);
                adapter.items.add(applyStudent);
                // The pseudo student copies the first student's questions and measurement ids, but
                // its values start empty.
                JSONArray jsonQuestions = jsonStudentInfo.getJSONArray("questions");
                for (int idx = 0; idx < jsonQuestions.length(); idx++) {
                    JSONObject jsQuestion = jsonQuestions.getJSONObject(idx);
                    DEProtocolQuestion protocolQuestion = new DEProtocolQuestion();
                    protocolQuestion.load(jsQuestion);
                    DEProtocolMeasurement measurement = new DEProtocolMeasurement(applyStudent,protocolQuestion);
                    measurement.setIdMeasurement(jsQuestion.getInt("idMeasurement"));
                    measurement.setValue("");
                    adapter.items.add(measurement);
                }
            }

            DEStudent student = new DEStudent();
            student.setIdReference(jsonStudentInfo.getInt("idReference"));
            student.setName(jsonStudentInfo.getString("name"));
            student.setGender(jsonStudentInfo.getString("gender"));
            student.setThumbnailURL(jsonStudentInfo.getString("thumbnailURL"));
            student.getImage().setIdMedia(jsonStudentInfo.getInt("idMedia"));
            // When several students carry "externalLink", the last one read wins; a single link
            // row is added after all students.
            if (jsonStudentInfo.has("externalLink"))
                externalLink = jsonStudentInfo.getString("externalLink");
            adapter.items.add(student);

            JSONArray jsonQuestions = jsonStudentInfo.getJSONArray("questions");
            for (int idx = 0; idx < jsonQuestions.length(); idx++)
            {
                JSONObject jsQuestion = jsonQuestions.getJSONObject(idx);
                DEProtocolQuestion protocolQuestion = new DEProtocolQuestion();
                protocolQuestion.load(jsQuestion);
                DEProtocolMeasurement measurement = new DEProtocolMeasurement(student,protocolQuestion);
                measurement.setIdMeasurement(jsQuestion.getInt("idMeasurement"));
                measurement.setValue(jsQuestion.getString("value"));
                // Both a JSON null and the literal text "null" count as no batch, so neither
                // creates a DEProtocolBatch.
                if (!jsQuestion.isNull("batch")) {
                    if (!jsQuestion.getString("batch").equals("null")) {
                        DEProtocolBatch batch = new DEProtocolBatch();
                        batch.setName(jsQuestion.getString("batch"));
                        measurement.setBatch(batch);
                    }
                }
                adapter.items.add(measurement);
            }
        }

        if (!externalLink.isEmpty()) {
            DEProtocolLink protocolLink = new DEProtocolLink();
            protocolLink.url = externalLink;
            adapter.items.add(protocolLink);
        }
        adapter.notifyDataSetChanged();
    }

    private void showChangeTime()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DEActionsAdapter actionsAdapter = new DEActionsAdapter();

        actionsAdapter.clearActions();
        // Each history time becomes one row, in list order, so the clicked index "which" matches
        // historyItems.get(which).
        for (String historyItem : historyItems) {
            actionsAdapter.addAction(historyItem, R.drawable.ic_alarm_on_white_24dp);
        }
        builder.setTitle(getResources().getString(R.string.choose_option));
        builder.setAdapter(actionsAdapter,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen time stays set for later reloads, including after a new class or
                // student is picked.
                onTime = historyItems.get(which);
                loadProtocol(0);
            }
        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Unmatched item ids fall through and the method still returns true, marking the event
            // as handled.
            switch (item.getItemId()) {
                case android.R.id.home:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.menu_accept:
                    saveProtocol();
                    break;
                case R.id.menu_change_student:
                    showClassOrStudentFilter();
                    break;
                case R.id.menu_change_time:
                    showChangeTime();
                    break;
            }
        }catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"onOptionsItemSelected",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_health_student_control, menu);
            menuItemChangeTime = menu.findItem(R.id.menu_change_time);
        }catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"onCreateOptionsMenu",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
        return true;
    }

}
