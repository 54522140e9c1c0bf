/*
 * Edits or removes one nursery record built from the nurseryJson intent extra, on top of the
 * shared protocol questionnaire screen. loadProtocol puts the student at adapter.items index 0,
 * followed by one measurement per question. A record with no student reference first opens a
 * picker, and the chosen student replaces that entry everywhere. Validation rejects empty answers
 * and stamps a timestamp batch on measurements that have none; removal marks each measurement
 * inactive and saves.
 */
package com.zalrato.school.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.models.DEProtocolBatch;
import com.zalrato.school.models.DEProtocolMeasurement;
import com.zalrato.school.models.DEProtocolQuestion;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.iDEFilterItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEHealthNurseryDetailView extends DEHealthProtocolQuestionnaire {

    @Override
    protected String getLoadMethod() {
        // No service load method; the data comes from the intent extra in loadProtocol instead.
        return null;
    }

    @Override
    protected void loadProtocol(int forProfessionalId) {
        // Without extras nothing is added and the list stays empty.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            JSONObject protocolJson;
            try {
                protocolJson = new JSONObject(b.getString("nurseryJson"));
                DEStudent student = new DEStudent();
                student.setSourceJSON(protocolJson);
                student.setIdReference(protocolJson.getInt("idReference"));
                student.setName(protocolJson.getString("name"));
                student.setGender(protocolJson.getString("gender"));
                student.setThumbnailURL(protocolJson.getString("thumbnailURL"));
                // The student must stay at index 0, because the picker below replaces that slot.
                adapter.items.add(student);

                //process questions and answers
                JSONArray jsonQuestions = protocolJson.getJSONArray("questions");

                DEProtocolBatch batch = new DEProtocolBatch();
                String batchName = protocolJson.getString("batch");
                // An empty batch name means the record has no batch yet, so its measurements carry
                // null and validateItems assigns one later.
                if (!batchName.isEmpty())
                    batch.setName(batchName);
                else
                    batch = null;

                for (int x = 0; x < jsonQuestions.length(); x++) {
                    JSONObject json = jsonQuestions.getJSONObject(x);
                    DEProtocolQuestion question = new DEProtocolQuestion();
                    question.load(json);
                    DEProtocolMeasurement measurement = new DEProtocolMeasurement(student, question);
                    // Carrying idMeasurement and the stored value from the question JSON lets an
                    // existing answer be edited rather than created anew.
                    measurement.setIdMeasurement(json.getInt("idMeasurement"));
                    measurement.setValue(json.getString("value"));
                    measurement.setBatch(batch);
                    adapter.items.add(measurement);
                }

                adapter.notifyDataSetChanged();

                // A reference of 0 marks a record with no student chosen, so the user is asked to
                // pick one right away.
                if (student.getIdReference() == 0)
                    showSelectStudentDialog();

            } catch (JSONException e) {
                // A JSON error leaves any rows added before it in the list, with no redraw.
                e.printStackTrace();
            }
        }
    }

    private void showSelectStudentDialog() {
        final LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(DEHealthNurseryDetailView.this);

        final DEHealthNurseryStudentFilterView filterView =
                (DEHealthNurseryStudentFilterView) factory.inflate(R.layout.view_filter_nursery_students, null);
        builder.setTitle(getResources().getString(R.string.select_student));
        builder.setView(filterView);
        final AlertDialog dialog = builder.create();

        filterView.setListener(new DEFilterView.Listener() {
            @Override
            void onSelectChange(ArrayList<iDEFilterItem> selection) {
                // Only the first selection is used: it replaces the student at index 0 and is set
                // on every measurement. An empty selection just closes the dialog.
                if (selection.size() > 0) {
                    DEStudent student = (DEStudent) selection.get(0);
                    adapter.items.set(0, selection.get(0));
                    for (Object item : adapter.items) {
                        if (item instanceof DEProtocolMeasurement) {
                            DEProtocolMeasurement m = (DEProtocolMeasurement) item;
                            m.setStudent(student);
                        }
                    }
                }
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        });

        dialog.show();
    }

    @Override
    protected void onSaveComplete() {
        // Closes the screen once the questionnaire reports that the save is complete.
        finish();
    }

    @Override
    protected boolean validateItems() {
        // The pattern gives the local date and time to the second, so saves within the same second
        // share a batch name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String batchName = sdf.format(new Date());
        DEProtocolBatch batch = new DEProtocolBatch();
        batch.setName(batchName);

        for (Object item : adapter.items) {

            if (item instanceof DEProtocolMeasurement) {
                DEProtocolMeasurement measurement = (DEProtocolMeasurement) item;
                // Any empty answer blocks the save; measurements checked before it may already
                // hold the new batch.
                if (measurement.isEmpty())
                    return false;
                // Batches loaded with the record are kept; only measurements without one get the
                // timestamp batch.
                if (measurement.getBatch() == null)
                    measurement.setBatch(batch);
            }

        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_nursery_detail, menu);

            final MenuItem remove = menu.findItem(R.id.menu_remove);

            Bundle b = this.getIntent().getExtras();

            if (b != null) {
                try {
                    JSONObject protocolJson = new JSONObject(b.getString("nurseryJson"));
                    // Remove is offered only for a record that already has a student reference. A
                    // JSON error hides it, and with no extras it keeps the visibility set by the
                    // menu resource.
                    remove.setVisible(protocolJson.getInt("idReference") > 0);
                } catch (JSONException e) {
                    remove.setVisible(false);
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return true;
    }

    private void removeMeasurements() {
        for (Object item : adapter.items) {
            if (item instanceof DEProtocolMeasurement) {
                DEProtocolMeasurement dpm = (DEProtocolMeasurement) item;
                // Measurements stay in the list but are flagged inactive, and the inherited save
                // then sends that state.
                dpm.setActive(false);
            }

        }
        saveProtocol();
    }

    private void showConfirmRemove() {

        String title = getResources().getString(R.string.confirm_remove);
        String msg = getResources().getString(R.string.msg_confirm_remove_nursery);
        String cancel = getResources().getString(R.string.action_cancel);
        DEWindowHelper.showDialog(
                this,
                title,
                msg,
                getResources().getString(R.string.remove),
                cancel,
                R.id.action_icon,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button removes anything; the cancel listener below does
                        // nothing.
                        removeMeasurements();
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Leaving by the home button reports RESULT_CANCELED without saving.
                    this.setResult(RESULT_CANCELED);
                    this.finish();
                    break;
                case R.id.menu_confirm:
                    saveProtocol();
                    break;
                case R.id.menu_remove:
                    showConfirmRemove();
                    break;
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return true;
    }

}
