/*
 * Turns the questionnaire into a per-class room checklist that loads through the
 * getRoomChecklistProtocol service method. The list is laid out as the class row, then each batch
 * followed by its measurements, then at most one link row. A class picker in the options menu
 * stores the chosen id in forClassId and reloads; the overridden fillServiceParameters sends that
 * id once and then resets it. Validation always passes, so accept sends every measurement.
 */
package com.zalrato.school.views;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEProtocolBatch;
import com.zalrato.school.models.DEProtocolLink;
import com.zalrato.school.models.DEProtocolMeasurement;
import com.zalrato.school.models.DEProtocolQuestion;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEHealthProtocolRoomChecklist extends DEHealthProtocolQuestionnaire {

    /**
     * 0 means no class has been picked, so no forClassId parameter is sent.
     */
    protected int forClassId = 0;

    /**
     * Only the first selected item is used, cast to DEClass; an empty selection just closes the
     * dialog without reloading.
     */
    private void showClassesFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DEFilterView view = (DEFilterView) getLayoutInflater().inflate(
                R.layout.view_filter_classes, null);

        builder.setTitle(getResources().getString(R.string.select_classes));
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();
        view.setListener(new DEFilterView.Listener() {
            @Override
            public void onSelectChange(ArrayList<iDEFilterItem> itemsSelect) {
                if (itemsSelect.size() > 0) {
                    forClassId = ((DEClass)itemsSelect.get(0)).getClassId();
                    loadProtocol(0);
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void fillServiceParameters(JSONObject serviceParameters) throws JSONException {
        // The selected class applies only to the next load
        if (forClassId > 0) {
            serviceParameters.put("forClassId", forClassId);
            // After the reset, later loads send no forClassId until another class is picked.
            forClassId = 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                // Adds the class picker to the parent's menu handling; up and accept behave as in
                // the parent.
                case R.id.menu_change_class:
                    showClassesFilter();
                    break;
                case R.id.menu_accept:
                    saveProtocol();
                    break;
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_room_checklist, menu);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // Unlike the parent, returns true directly instead of calling super.
        return true;
    }

    @Override
    protected boolean validateItems() {
        return true;
    }

    @Override
    protected void loadProtocolData(JSONObject jsonResult) throws JSONException {
        JSONObject data = jsonResult.getJSONObject("data");
        JSONObject classInfo = data.getJSONObject("currentClass");
        DEClass classValue = new DEClass();
        classValue.setClassId(classInfo.getInt("idClass"));
        classValue.setName(classInfo.getString("name"));
        adapter.items.add(classValue);
        JSONArray array = classInfo.getJSONArray("batches");
        // Overwritten by each batch that carries externalLink, so the last such batch wins and one
        // link row follows all batches.
        String externalLink = "";
        for (int batchIndex = 0; batchIndex < array.length(); batchIndex++) {
            JSONObject jsonBatch = array.getJSONObject(batchIndex);
            DEProtocolBatch batch = new DEProtocolBatch();
            batch.setName(jsonBatch.getString("batch"));
            if (jsonBatch.has("externalLink")) {
                externalLink = jsonBatch.getString("externalLink");
            }
            adapter.items.add(batch);
            JSONArray jsonQuestions = jsonBatch.getJSONArray("questions");
            for (int questionIndex = 0; questionIndex < jsonQuestions.length(); questionIndex++) {
                JSONObject question = jsonQuestions.getJSONObject(questionIndex);
                DEProtocolQuestion protocolQuestion = new DEProtocolQuestion();
                protocolQuestion.load(question);
                DEProtocolMeasurement measurement = new DEProtocolMeasurement(classValue,
                        protocolQuestion);
                measurement.setIdMeasurement(question.getInt("idMeasurement"));
                measurement.setValue(question.getString("value"));
                // The batch is set at load time here, while the parent sets batches only from a
                // save reply.
                measurement.setBatch(batch);
                adapter.items.add(measurement);
            }
        }
        if (!externalLink.isEmpty()) {
            DEProtocolLink link = new DEProtocolLink();
            link.url = externalLink;
            adapter.items.add(link);
        }
        adapter.notifyDataSetChanged();
        if (canReportOthers && adapter.items.size() == 0) {
            showSelectProfessionalDialog();
        }
    }

    @Override
    protected String getLoadMethod() {
        // Service method that loadProtocol sends for this screen.
        return "getRoomChecklistProtocol";
    }
}
