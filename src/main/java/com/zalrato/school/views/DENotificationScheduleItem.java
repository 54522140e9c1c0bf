/*
 * Edits one notification schedule held as a JSON object, currentItem. Its date, time and message
 * are copied to the screen widgets by objectToScreen and back by screenToObject, while two token
 * adapters read and change its destination and attachment arrays directly. The schedule is either
 * fetched from the service by the idNotificationSchedule intent extra or built fresh, and its
 * serialized form is kept in originalData so that leaving the screen can detect unsaved edits.
 * Saving runs a fixed chain: checkToSave shows a loading dialog, getUploadUrls requests one upload
 * address per new attachment, nextUpload sends those files one at a time, and
 * saveNotificationSchedule posts the schedule and closes the screen with a result.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEConnectionProgressObserver;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DEDateTime;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DETokensAdapter;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DENotificationContact;
import com.zalrato.school.models.iDEFilterItem;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits doPickFile and the pick callbacks from DEImagePickActivity; of these callbacks only
 * onSelectUri adds attachments here.
 */
public class DENotificationScheduleItem extends DEImagePickActivity {

    DEDateSelectButton  dateSelect;
    DETimeSelectButton timeSelect;
    FlowLayout          destinationTokens;
    private DETokensAdapter destinationsAdapter;
    DEEditText descriptionText;
    FlowLayout    attachmentTokens;
    DEButton addAttachment;
    DEButton addDestination;
    private  DETokensAdapter attachmentsAdapter;
    /**
     * Holds the schedule being edited. Both adapters and every service callback read it on each
     * call, so replacing it, as objectToScreen does, needs no adapter reset. It stays an empty
     * object until a schedule is loaded or created.
     */
    JSONObject currentItem = new JSONObject();
    /**
     * Serialized schedule as last loaded or created; askToSave compares it with the current
     * serialization to decide whether to prompt.
     */
    String originalData = "";
    /**
     * Assigned only by checkToSave; the upload and save callbacks dismiss it, so it must be shown
     * before that chain starts.
     */
    AlertDialog loadingDialog;

    /**
     * Empty override; no attachment is added from this callback.
     */
    @Override
    protected void onPickedImage(DEImage image) {
    }

    /**
     * Empty override; no attachment is added from this callback.
     */
    @Override
    protected void onPickedVideo(DEVideo image) {
    }

    /**
     * Appends a pending attachment for the chosen file. Zero ids and an empty filePath mark it as
     * new, and getUploadUrls later fills filePath. The DEUploadFile under uploadFile marks it as
     * still to send. This throws if currentItem has no attachments array yet.
     */
    @Override
    protected void onSelectUri(Uri uri) throws Exception {
        String mimeType = getMimeType(uri);
        String fileName = getFileName(uri);

        JSONArray list = currentItem.getJSONArray("attachments");
        JSONObject newAttach = new JSONObject();
        newAttach.put("idAttachment", 0);
        newAttach.put("idMedia", 0);
        newAttach.put("originalFileName", fileName);
        newAttach.put("mimeType", mimeType);
        newAttach.put("filePath", "");
        // Stores the live upload object inside the JSON; nextUpload later casts it back to
        // DEUploadFile.
        newAttach.putOpt("uploadFile", new DEUploadFile(uri, mimeType));
        // The URI is also kept as a string so restoreUploadFiles can rebuild the upload object
        // after the state goes through a saved string.
        newAttach.put("uploadUri", uri.toString());
        list.put(newAttach);

        fillAttachmentTokens();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_notification_schedule_item);

        // Views and adapters are set up before any schedule is shown, because objectToScreen fills
        // the token rows through the adapters.
        destinationTokens = (FlowLayout) findViewById(R.id.destination_tokens);
        dateSelect = (DEDateSelectButton) findViewById(R.id.date);
        timeSelect = (DETimeSelectButton) findViewById(R.id.time);
        descriptionText = (DEEditText) findViewById(R.id.messageText);
        attachmentTokens = (FlowLayout) findViewById(R.id.attachment_tokens);

        initDestinations();
        initAttachments();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The "schedule" key exists only when onSaveInstanceState ran with a non-empty schedule.
        // Otherwise, or if the saved JSON fails to parse, the schedule is fetched or created
        // again.
        if (savedInstanceState != null && savedInstanceState.containsKey("schedule")) {
            try {
                currentItem = new JSONObject(savedInstanceState.getString("schedule"));
                // Upload objects are rebuilt before the schedule is shown, so pending attachments
                // can still be sent after a restore.
                restoreUploadFiles();
                objectToScreen(currentItem);
                originalData = savedInstanceState.getString("originalData");
            } catch (JSONException e) {
                e.printStackTrace();
                loadNotificationSchedule();
            }
        } else {
            loadNotificationSchedule();
        }
    }

    /**
     * Nothing is saved while currentItem is still empty, for example while the first load is in
     * flight, so a recreated screen loads again instead of restoring an empty schedule.
     */
    @Override
    protected void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);
        if (currentItem.length() > 0) {
            // Widget values are copied in first so edits not yet in currentItem survive
            // recreation.
            screenToObject();
            toSave.putString("schedule", currentItem.toString());
            toSave.putString("originalData", originalData);
        }
    }

    /**
     * Rebuilds the pending upload objects of a restored schedule from their stored URIs.
     */
    private void restoreUploadFiles() {
        try {
            JSONArray list = currentItem.getJSONArray("attachments");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // Entries that finished uploading lost uploadUri in nextUpload, so only pending
                // ones are rebuilt. nextUpload casts uploadFile to DEUploadFile, which the parsed
                // saved string no longer holds.
                if (item.has("uploadUri")) {
                    item.putOpt("uploadFile", new DEUploadFile(Uri.parse(item.getString("uploadUri")), item.getString("mimeType")));
                    // Clearing filePath makes getUploadUrls assign this entry a fresh upload
                    // address.
                    item.put("filePath", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between fetching and creating by the idNotificationSchedule extra. A positive id
     * loads that schedule. Zero, which Bundle.getInt also returns when the key is missing, starts
     * a new one. With no extras at all nothing happens and currentItem stays empty.
     */
    private void loadNotificationSchedule() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int idNotificationSchedule = extras.getInt("idNotificationSchedule");
                if (idNotificationSchedule > 0) {
                    callLoader(idNotificationSchedule);
                } else {
                    currentItem = newSchedule();
                    originalData = currentItem.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a schedule stamped with the current date and time, with an empty message and empty
     * destination and attachment arrays. It also hides the progress bar and shows the schedule,
     * and objectToScreen already makes it currentItem.
     */
    private JSONObject newSchedule() {
        JSONObject newSchedule = new JSONObject();
        try{
            DEDate now = new DEDate();
            DETime nowTime = new DETime();
            newSchedule.put("idNotificationSchedule", 0);
            newSchedule.put("date", now.toString());
            newSchedule.put("time", nowTime.toString());
            newSchedule.put("scheduleTo", now.getTimestamp(nowTime));
            newSchedule.put("destinations", new JSONArray());
            newSchedule.put("messageText", "");
            newSchedule.put("attachments", new JSONArray());

            findViewById(R.id.loading_progress).setVisibility(View.GONE);
            objectToScreen(newSchedule);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return newSchedule;
    }

    /**
     * Fetches the schedule by id and shows the first element of the response's data array. With no
     * data key or an empty array the screen stays as it was. The progress bar is hidden on both
     * success and error.
     */
    private void callLoader(final int idNotificationSchedule) {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        progressBar.setVisibility(View.VISIBLE);
        new DEServiceGenericSchool(this) {

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = "https://backend.example/services/school/notifications";
                serviceClassName = "notifications";
                serviceMethodName = "getNotificationSchedules";
                serviceParameters.put("idNotificationSchedule", idNotificationSchedule);
            }

            @Override
            public void onResponseOk(JSONObject response) throws JSONException {
                if (response.has("data")) {
                    JSONArray schedules = response.getJSONArray("data");
                    if (schedules.length() > 0) {
                        currentItem = schedules.getJSONObject(0);

                        objectToScreen(currentItem);
                        // originalData is taken after objectToScreen so the change check starts
                        // from the loaded state.
                        originalData = currentItem.toString();
                    }
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                progressBar.setVisibility(View.GONE);
            }

        }.doExecute();
    }

    /**
     * Called for the Up button. Any difference between the current serialization and originalData
     * asks whether to save: yes validates and starts the save chain, and no leaves with status
     * "cancel". Without changes it leaves at once.
     */
    private void askToSave() {
        screenToObject();
        // screenToObject ran first, so widget edits count as changes.
        String copyOriginal = currentItem.toString();
        if (copyOriginal.compareTo(originalData) != 0) {
            DEWindowHelper.showDialogConfirm(this,
                    getResources().getString(R.string.msg_confirm_schedule_save),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (checkToSave()) {
                                enableEdit(false);
                                getUploadUrls();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActiviy("cancel", false);
                        }
                    });
        } else {
            finishActiviy("cancel", false);
        }
    }

    /**
     * Replaces currentItem with the given object, pushes date, time and message into the widgets,
     * then rebuilds both token rows from its arrays. A missing key ends the fill at that point,
     * leaving the later widgets unchanged.
     */
    private void objectToScreen(JSONObject object) {
        currentItem = object;
        try {
            DEDate date = new DEDate(currentItem.getString("date"));
            dateSelect.setDate(date);

            DETime time = new DETime(currentItem.getString("time"));
            timeSelect.setTime(time);

            descriptionText.setText(currentItem.getString("messageText"));
            fillDestinationTokens();
            fillAttachmentTokens();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies back only the widget-backed fields; destinations and attachments need no copy because
     * the adapters edit currentItem directly. scheduleTo is recomputed from the chosen date and
     * time on every call.
     */
    private void screenToObject() {
        try {
            DEDate date = dateSelect.getDate();
            DETime time = timeSelect.getTime();
            currentItem.put("date", date.toString());
            currentItem.put("time", time.toString());
            currentItem.put("scheduleTo", date.getTimestamp(time));
            currentItem.put("messageText", descriptionText.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter over the attachments array, labelled by originalFileName. Each method reads the
     * array afresh and returns an empty name, a zero count or an empty object if the read fails.
     */
    private void initAttachments() {
        attachmentsAdapter = new DETokensAdapter() {

            @Override
            public String getTokenName(int position) {
                try {
                    return currentItem.getJSONArray("attachments").getJSONObject(position).getString("originalFileName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return "";
            }

            @Override
            public int getCount() {
                int retVal = 0;
                try {
                    retVal = currentItem.getJSONArray("attachments").length();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return retVal;
            }

            @Override
            public Object getItem(int position) {
                try {
                    return currentItem.getJSONArray("attachments").get(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return new JSONObject();
            }

            @Override
            public void onRemoveToken(int onRemoveToken) {
                try {
                    // Removes the entry from the JSON array and redraws, since the token row keeps
                    // no state of its own.
                    currentItem.getJSONArray("attachments").remove(onRemoveToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fillAttachmentTokens();
            }

        };

        addAttachment = (DEButton) findViewById(R.id.add_attachment);
        addAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any MIME type is accepted.
                doPickFile("*/*");
            }
        });
    }

    /**
     * Same adapter pattern over the destinations array, with each token labelled by the entry's
     * name.
     */
    private void initDestinations() {
        destinationsAdapter = new DETokensAdapter() {

            @Override
            public String getTokenName(int position) {
                try {
                    return currentItem.getJSONArray("destinations").getJSONObject(position).getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return "";
            }

            @Override
            public int getCount() {
                int retVal = 0;
                try {
                    retVal = currentItem.getJSONArray("destinations").length();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return retVal;
            }

            @Override
            public Object getItem(int position) {
                try {
                    return currentItem.getJSONArray("destinations").get(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return new JSONObject();
            }

            @Override
            public void onRemoveToken(int onRemoveToken) {
                try {
                    currentItem.getJSONArray("destinations").remove(onRemoveToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                fillDestinationTokens();
            }

        };

        addDestination = (DEButton) findViewById(R.id.add_destination);
        addDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDestinationsFilter();
            }
        });
    }

    /**
     * Rebuilds the row from scratch on each call: all views are removed and a new one is made per
     * entry, with no recycling.
     */
    void fillDestinationTokens() {
        destinationTokens.removeAllViews();
        for (int i = 0; i < destinationsAdapter.getCount(); i++) {
            View retVal = destinationsAdapter.getView(i, null, destinationTokens);
            destinationTokens.addView(retVal);
        }
    }

    void fillAttachmentTokens() {
        attachmentTokens.removeAllViews();
        for (int i = 0; i < attachmentsAdapter.getCount(); i++) {
            View retVal = attachmentsAdapter.getView(i, null, attachmentTokens);
            attachmentTokens.addView(retVal);
        }
    }

    /**
     * Shows the contact filter and, on OK, appends each selected contact as a new destination with
     * idDestination 0 and its channel. Selected items are cast to DENotificationContact. No check
     * is made against existing entries, so a contact already listed is appended again.
     */
    private void showDestinationsFilter() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final DEFilterView view = (DEFilterView) getLayoutInflater().inflate(R.layout.view_filter_forward_notification, null);
        dialog.setTitle(getResources().getString(R.string.select_calendar_destination));
        dialog.setView(view);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing to do here;
            }
        });

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    for (iDEFilterItem item : view.getSelectedItems()) {
                        JSONObject newItem = new JSONObject();
                        DENotificationContact contact = (DENotificationContact) item;
                        newItem.put("name", contact.getName());
                        newItem.put("idChannel", contact.getIdChannel());
                        newItem.put("idDestination", 0);
                        currentItem.getJSONArray("destinations").put(newItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                fillDestinationTokens();
            }
        });
        dialog.create().show();
    }

    /**
     * Up goes through askToSave's change check, accept validates and saves without asking, and
     * discard asks before deleting. Any exception is reported and shown as an error dialog, and
     * the event always counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    askToSave();
                    break;

                case R.id.menu_accept:
                    // Widget values are copied in first because checkToSave reads the message from
                    // currentItem.
                    screenToObject();
                    if (checkToSave()) {
                        enableEdit(false);
                        getUploadUrls();
                    }
                    break;

                case R.id.menu_discard:
                    confirmDeleteSchedule();
                    break;
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return true;
    }

    /**
     * After confirmation, a schedule with a positive id is deleted on the service, while an
     * unsaved one with id 0 just closes with status "cancel". With no extras the confirmation does
     * nothing.
     */
    private void confirmDeleteSchedule() {
        DEWindowHelper.showDialogConfirm(this,
                getResources().getString(R.string.msg_confirm_schedule_remove),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle extras = getIntent().getExtras();
                        if (extras != null) {
                            int idNotificationSchedule = extras.getInt("idNotificationSchedule");
                            if (idNotificationSchedule > 0) {
                                removeNotificationSchedule();
                            } else {
                                finishActiviy("cancel", false);
                            }
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Nao importa nada aqui;
                    }
                });
    }

    /**
     * Lists the MIME types of attachments that still hold an upload object, in array order;
     * getUploadUrls relies on this order to pair the returned addresses with entries.
     */
    private JSONArray getNewAttachmentMimeTypes() {
        JSONArray retVal = new JSONArray();
        try {
            JSONArray list = currentItem.getJSONArray("attachments");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (item.has("uploadFile")) {
                    retVal.put(item.getString("mimeType"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns the first attachment that still holds an upload object, or null when all are sent;
     * nextUpload takes null as the signal to save.
     */
    private JSONObject getNextUploadAttachment() {
        JSONObject retVal = null;
        try {
            JSONArray list = currentItem.getJSONArray("attachments");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (item.has("uploadFile")) {
                    retVal = item;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Each attachment counts as 100 units. Entries without an upload object count as done, and
     * amount is added for the file in progress. Example: three attachments with one not pending
     * and the current file at 40 give max 300 and progress 140. The update is posted to the UI
     * thread because it changes views from the upload's progress callback.
     */
    private void showUploadProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
                loadingProgress.setVisibility(View.VISIBLE);
                loadingProgress.setIndeterminate(false);
                int totalMax = 0;
                int doneCount = 0;
                try {
                    JSONArray list = currentItem.getJSONArray("attachments");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        if (!item.has("uploadFile")) {
                            doneCount++;
                        }
                        totalMax++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadingProgress.setMax(100 * totalMax);
                loadingProgress.setProgress((100 * doneCount) + percent);
            }
        });
    }

    /**
     * Sends pending attachments one at a time. Each finished upload clears its markers and calls
     * this method again, so the next pending entry is picked, and when none remain the schedule is
     * saved. A cancelled upload stops the chain, closes the loading dialog and re-enables editing.
     */
    private void nextUpload() {
        try {
            final JSONObject nextAttach = getNextUploadAttachment();
            if (nextAttach != null) {
                final DEUploadFile upload = (DEUploadFile) nextAttach.get("uploadFile");
                DEServiceCallerFileSet uploadFS = new DEServiceCallerFileSet(new DEServiceFragment.ServiceCallback() {
                    @Override
                    public void onServiceStart(DEServiceCaller serviceCaller) {
                        //Nao faco nada aqui
                    }

                    @Override
                    public void onServiceFinish(DEServiceCaller serviceCaller) {
                        // Removing the markers moves the loop forward; without it the same file
                        // would be picked again.
                        nextAttach.remove("uploadFile");
                        nextAttach.remove("uploadUri");
                        nextUpload();
                    }

                    @Override
                    public void onServiceCancel(DEServiceCaller serviceCaller) {
                        loadingDialog.dismiss();
                        enableEdit(true);
                    }
                }, this, upload);
                upload.setProgressObserver(new DEConnectionProgressObserver() {
                    @Override
                    public void onDownloadProgress(int amount) {
                        //Nunca acontece aqui
                    }

                    @Override
                    public void onUploadProgress(int amount) {
                        showUploadProgress(amount);
                    }
                });
                uploadFS.doExecute();
            } else {
                saveNotificationSchedule();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the upload service for one address per pending MIME type, or saves directly when
     * nothing is pending. An error closes the loading dialog and re-enables editing.
     */
    private void getUploadUrls() {
        final JSONArray mimeTypes = getNewAttachmentMimeTypes();
        if (mimeTypes.length() > 0) {
            new DEServiceGenericSchool(this) {

                @Override
                public void fillServiceParameters() throws JSONException {
                    serviceAddress = "https://backend.example/services/uploadService.php";
                    serviceClassName = "uploadService";
                    serviceMethodName = "getUploadURLs";
                    serviceParameters.put("uploadMimeTypes", mimeTypes);
                }

                @Override
                public void onResponseOk(JSONObject response) throws JSONException {
                    if (response.has("data")) {
                        JSONArray uploadAddress = response.getJSONObject("data").getJSONArray("uploadURLs");
                        JSONArray list = currentItem.getJSONArray("attachments");
                        // Each returned entry goes to the first attachment whose filePath is still
                        // empty. Setting filePath takes that attachment out of the next search,
                        // and setting j to the list length ends the inner scan. Example: a stored
                        // file followed by new A and new B receives two entries, the first for A
                        // and the second for B.
                        for (int i = 0; i < uploadAddress.length(); i++) {
                            JSONObject currParam = uploadAddress.getJSONObject(i);
                            for (int j = 0 ; j < list.length(); j++){
                                JSONObject item = list.getJSONObject(j);
                                if (item.getString("filePath").isEmpty()){
                                    DEUploadFile upFile = (DEUploadFile) item.get("uploadFile");
                                    upFile.setUploadAddress(currParam.getString("uploadUrl"));
                                    item.put("filePath", currParam.getString("filePath"));
                                    j = list.length();
                                }
                            }
                        }
                    }
                    // Starts the uploads even when the response has no data key, with whatever
                    // addresses were set.
                    nextUpload();
                }

                @Override
                public void onResponseError(DEServiceError error) {
                    super.onResponseError(error);
                    loadingDialog.dismiss();
                    enableEdit(true);
                }
            }.doExecute();
        } else {
            saveNotificationSchedule();
        }
    }

    /**
     * Deletes the schedule named by the intent extra and disables editing while the call runs.
     * Success closes with status "delete", and errors show a toast.
     */
    private void removeNotificationSchedule() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        progressBar.setVisibility(View.VISIBLE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final int idNotificationSchedule = extras.getInt("idNotificationSchedule");
            enableEdit(false);
            new DEServiceGenericSchool(this) {

                @Override
                public void fillServiceParameters() throws JSONException {
                    serviceAddress = "https://backend.example/services/school/notifications";
                    serviceClassName = "notifications";
                    serviceMethodName = "deleteNotificationSchedule";
                    serviceParameters.put("idNotificationSchedule", idNotificationSchedule);
                }

                @Override
                public void onResponseOk(JSONObject response) throws JSONException {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Agendamento removido com sucesso.", Toast.LENGTH_LONG).show();
                    finishActiviy("delete", false);
                }

                @Override
                public void onResponseError(DEServiceError error) {
                    super.onResponseError(error);
                    progressBar.setVisibility(View.GONE);
                    // This one error code gets its own message; every other error gets the generic
                    // one.
                    if (error.getCode().equals("ER33")) {
                        Toast.makeText(getApplicationContext(), "Usuário não possui permissão para esse serviço.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Erro ao remover o agendamento.", Toast.LENGTH_LONG).show();
                    }

                }
            }.doExecute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_notification_schedule_item, menu);
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Locks or unlocks every input, and is used around the save and delete calls.
     */
    private void enableEdit(boolean toEdit) {
        enableDestinationTokens(toEdit);
        enableAttachmentTokens(toEdit);
        dateSelect.setEnabled(toEdit);
        timeSelect.setEnabled(toEdit);
        descriptionText.setEnabled(toEdit);
        addAttachment.setEnabled(toEdit);
        addDestination.setEnabled(toEdit);
    }

    /**
     * Acts only on the token views present at call time, looked up by id. Tokens without the shape
     * or delete child are skipped.
     */
    private void enableDestinationTokens(boolean enable) {
        FlowLayout tokens = (FlowLayout) findViewById(R.id.destination_tokens);
        for (int i = 0; i < tokens.getChildCount(); i++) {
            View token = tokens.getChildAt(i);
            LinearLayout tokenShape = (LinearLayout) token.findViewById(R.id.token_shape);
            if (tokenShape != null) {
                tokenShape.setBackgroundResource(enable ? R.drawable.filter_token_shape : R.drawable.filter_token_shape_disabled);
            }
            ImageButton deleteToken = (ImageButton) token.findViewById(R.id.delete_token);
            if (deleteToken != null) {
                deleteToken.setVisibility(enable ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Same handling for the attachment token row.
     */
    private void enableAttachmentTokens(boolean enable) {
        FlowLayout tokens = (FlowLayout) findViewById(R.id.attachment_tokens);
        for (int i = 0; i < tokens.getChildCount(); i++) {
            View token = tokens.getChildAt(i);
            LinearLayout tokenShape = (LinearLayout) token.findViewById(R.id.token_shape);
            if (tokenShape != null) {
                tokenShape.setBackgroundResource(enable ? R.drawable.filter_token_shape : R.drawable.filter_token_shape_disabled);
            }
            ImageButton deleteToken = (ImageButton) token.findViewById(R.id.delete_token);
            if (deleteToken != null) {
                deleteToken.setVisibility(enable ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Requires at least one destination and either a message or an attachment, and shows a toast
     * otherwise. On success it also shows the loading dialog that later steps dismiss, so it must
     * run before getUploadUrls.
     */
    private boolean checkToSave() {
        try {
            int destItensCount = currentItem.getJSONArray("destinations").length();
            if (destItensCount == 0) {
                Toast.makeText(this, R.string.msg_add_schedule_destinations, Toast.LENGTH_SHORT).show();
                return false;
            }
            String messageText = currentItem.getString("messageText");
            JSONArray attachments = currentItem.getJSONArray("attachments");
            if (messageText.isEmpty() && attachments.length() == 0) {
                Toast.makeText(this, R.string.msg_add_schedule_content, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        loadingDialog = builder.setTitle(R.string.loading_title)
                .setMessage(R.string.loading_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        return true;
    }

    /**
     * Always returns RESULT_OK. Status is "cancel", "delete" or "saved", and isSent tells the
     * caller whether the schedule time had already passed.
     */
    private void finishActiviy(String reason, boolean passedSchedule) {
        Intent arg = new Intent();
        arg.putExtra("status", reason);
        arg.putExtra("isSent", passedSchedule);
        setResult(RESULT_OK, arg);
        finish();
    }

    /**
     * Posts the whole currentItem, including the destinations and the filePath values set during
     * upload.
     */
    private void saveNotificationSchedule() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        progressBar.setVisibility(View.VISIBLE);
        new DEServiceGenericSchool(this) {

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = "https://backend.example/services/school/notifications";
                serviceClassName = "notifications";
                serviceMethodName = "setNotificationSchedule";
                serviceParameters.put("schedule", currentItem);
            }

            @Override
            public void onResponseOk(JSONObject response) throws JSONException {
                progressBar.setVisibility(View.GONE);
                loadingDialog.dismiss();

                // scheduleTo is compared with the current timestamp as text, and a time at or
                // before now sets isSent.
                String scheduler = currentItem.getString("scheduleTo");
                String curTime = DEDateTime.getCurrentTimeStamp();
                Toast.makeText(getApplicationContext(), "Agendamento salvo com sucesso.", Toast.LENGTH_LONG).show();
                finishActiviy("saved", scheduler.compareTo(curTime) <= 0);
            }

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
                progressBar.setVisibility(View.GONE);
                // This one error code gets its own message; every other error gets the generic
                // one.
                if (error.getCode().equals("ER33")) {
                    Toast.makeText(getApplicationContext(), "Usuário não possui permissão para esse serviço.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Erro ao salvar agendamento.", Toast.LENGTH_LONG).show();
                }
                // Closing the dialog and re-enabling the inputs lets the user correct the schedule
                // and try again.
                loadingDialog.dismiss();
                enableEdit(true);

            }
        }.doExecute();
    }
}
