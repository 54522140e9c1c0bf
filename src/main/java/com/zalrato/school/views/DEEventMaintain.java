/*
 * Screen for creating, viewing, editing and deleting one calendar event, kept in step with a
 * shared DECalendarEvent field. onCreate wires each widget group through the init methods and then
 * starts DECalendarSingleEventLoader. The loader's result comes back through onServiceFinish,
 * which stores the event and the event type list and paints them with eventToScreen. Edits reach
 * the event either live through widget listeners or all at once through screenToEvent. Saving runs
 * a chain of service callers (checker, then an optional file upload, then the recorder), each
 * started from the previous caller's success in onServiceFinish. A successful save or delete
 * closes the activity and returns the event as JSON in the result intent, while failures are
 * routed to onServiceError.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEPopupSelect;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DETokensAdapter;
import com.zalrato.school.controlers.DECalendarEventChecker;
import com.zalrato.school.controlers.DECalendarEventRecorder2;
import com.zalrato.school.controlers.DECalendarEventRemover2;
import com.zalrato.school.controlers.DECalendarSingleEventLoader;
import com.zalrato.school.controlers.DEGetUploadURLs;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DECalendarDestination;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarEventType;
import com.zalrato.school.models.DECalendarReminder;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceCallback so that service results arrive in onServiceFinish and
 * onServiceCancel. Each result is matched to its caller by instanceof, and the branch taken
 * decides the next step of the load, save or delete flow.
 */
public class DEEventMaintain extends Activity
        implements DEServiceFragment.ServiceCallback {
    private static final int RC_SIGN_IN = Integer.MAX_VALUE - 400;
    /**
     * Request code for the image chooser started by doPickFromLibrary; onActivityResult reacts
     * only to this code.
     */
    private static final int PICK_FROM_GALLERY = Integer.MAX_VALUE - 200;
    ProgressBar progressBar;
    LinearLayout contentArea;
    /**
     * The event being shown. onCreate assigns an empty object for the loader to fill, and
     * onServiceFinish replaces it with loader.getEvent(). Every listener reads this field when it
     * fires, not when it is built, so listeners always act on the current object after that swap.
     */
    private DECalendarEvent event;
    DETextView confirmedCount;
    DETextView declinedCount;
    DETextView notAnsweredCount;
    DECalendarReminderPick reminderPick;
    Switch allDaySwitch, requireConfirmationSwitch;
    DEEditText eventName, eventDetails, eventLocation;
    DEPopupSelect answerModel;
    DEButton addAttachment, addDestination;
    LinearLayout startFrame, endFrame, recurrencyDateArea, confirmationLimmitArea, anwserModelArea, recurrencyBox;
    DEDateSelectButton startDate, endDate, recurrentDate, confirmDueDate;
    DETimeSelectButton startTime, endTime;
    DEPopupSelect recurrencyPopup;
    /**
     * action holds the launch mode from the intent extras ("newEvent", "editEvent" or
     * "viewEvent"). It picks the options menu and decides whether the counters can show.
     * referenceDateStr is read only for new events, to seed their dates after loading.
     */
    String action, referenceDateStr;
    /**
     * Set only for the edit and view menus. It stays null for new events and until the menu is
     * created, which is why eventToScreen checks it before use.
     */
    MenuItem reportMenuItem;
    FlowLayout confirmationArea;
    /**
     * Starts as the fixed local list from initEventTypes and is replaced by the loader's list.
     * Popup indexes map straight into this list, so its order must match the one
     * buildTypesForPopup produced for the popup.
     */
    ArrayList<DECalendarEventType> eventTypes = new ArrayList<>();
    DEPopupSelect eventType;
    DETextView attachmentFileName;
    ImageView attachmentImage;
    ImageButton attachmentRemove;
    RelativeLayout googleMeetButton;
    DETextView googleMeetButtonText;
    ProgressBar attachmentProgress;
    RelativeLayout attachmentFrame;
    /**
     * Reads destinations from event.getDestinations() on every call rather than holding a copy. It
     * therefore follows the new event after the loader swaps the object, with no need to rebuild
     * the adapter.
     */
    private DETokensAdapter destinationsAdapter;

    /**
     * Restyles the token views present in the flow layout at call time, greying their shape and
     * hiding their delete button when disabled. A token view lacking either child is skipped for
     * that child. Views created later by fillDestinationTokens are not passed through here.
     */
    private void enableDestinationTokens(boolean bEnable){
        FlowLayout tokensArea = (FlowLayout)findViewById(R.id.destination_tokens);
        for (int i = 0; i < tokensArea.getChildCount(); i++){
            View v = tokensArea.getChildAt(i);
            LinearLayout tokenShape = (LinearLayout)v.findViewById(R.id.token_shape);
            if (tokenShape != null) {
                tokenShape.setBackgroundResource(bEnable ? R.drawable.filter_token_shape : R.drawable.filter_token_shape_disabled);
            }
            ImageButton deleteToken = (ImageButton)v.findViewById(R.id.delete_token);
            if (deleteToken != null) {
                deleteToken.setVisibility(bEnable ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Rebuilds the whole token row. It clears the layout, asks the adapter for a new view per
     * destination (no recycled view is passed) and loads that destination's avatar into it. The
     * adapter's count and event.getDestinations() read the same list, so index i refers to the
     * same destination in both. It is called after every add or remove, so the row always mirrors
     * the list.
     */
    private void fillDestinationTokens(){
        FlowLayout tokensArea = (FlowLayout)findViewById(R.id.destination_tokens);
        tokensArea.removeAllViews();
        for (int i = 0; i < destinationsAdapter.getCount(); i++){
            View v = destinationsAdapter.getView(i, null, tokensArea);
            ImageView avatar = (ImageView)v.findViewById(R.id.token_avatar);
            avatar.setVisibility(View.VISIBLE);
            DECalendarDestination destination = event.getDestinations().get(i);
            destination.putInView(avatar);
            tokensArea.addView(v);
        }
    }

    private void initDestinations(){
        // The adapter is a thin view over the event's destination list. onRemoveToken deletes by
        // position and redraws; for example, with three destinations, removing position 1 leaves
        // two, and the former position 2 is drawn at index 1.
        destinationsAdapter = new DETokensAdapter() {
            @Override
            public String getTokenName(int position) {
                DECalendarDestination destination = event.getDestinations().get(position);
                return destination.getName();
            }

            @Override
            public void onRemoveToken(int position) {
                event.getDestinations().remove(position);
                fillDestinationTokens();
            }

            @Override
            public int getCount() {
                return event.getDestinations().size();
            }

            @Override
            public Object getItem(int position) {
                return event.getDestinations().get(position);
            }
        };
        addDestination = (DEButton)findViewById(R.id.event_add_destination);
        addDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDestinationsFilter();
            }
        });
    }

    /**
     * Shows the destination picker in a dialog, and only the OK button changes anything. Each
     * selected item is cast to DECalendarDestination and appended to the event's list as it is.
     * The list is not searched first, so a destination already present is added again. The token
     * row is then rebuilt.
     */
    private void showDestinationsFilter(){
        AlertDialog.Builder builder = new AlertDialog.Builder(DEEventMaintain.this);
        final DEFilterView view = (DEFilterView)getLayoutInflater().inflate(R.layout.view_filter_calendar_destinations, null);
        builder.setTitle(getResources().getString(R.string.select_calendar_destination));

        builder.setView(view);
        // Cancel has an empty handler, so the dialog just closes and the destination list stays as
        // it was.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                ArrayList<iDEFilterItem> selectedDestinations = view.getSelectedItems();
                for (iDEFilterItem item : selectedDestinations) {
                    DECalendarDestination destination = (DECalendarDestination)item;
                    event.getDestinations().add(destination);
                }
                fillDestinationTokens();
            }
        });
        //Creating dialog box
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Looks up the three counter texts and their container. All three counter areas share one
     * click listener, so tapping accepted, declined or not answered opens the same report for the
     * whole event.
     */
    private void initCounters(){
        confirmationArea = (FlowLayout)findViewById(R.id.confirmation_counters);
        confirmedCount = (DETextView)findViewById(R.id.accepted_count);
        declinedCount = (DETextView)findViewById(R.id.denied_count);
        notAnsweredCount = (DETextView)findViewById(R.id.not_answered_count);
        View.OnClickListener r = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReport();
            }
        };
        LinearLayout acceptedArea = (LinearLayout)findViewById(R.id.accepted_area);
        LinearLayout deniedArea = (LinearLayout)findViewById(R.id.declined_area);
        LinearLayout notAnsweredArea = (LinearLayout)findViewById(R.id.not_answered_area);
        acceptedArea.setOnClickListener(r);
        deniedArea.setOnClickListener(r);
        notAnsweredArea.setOnClickListener(r);
    }

    /**
     * Start date and start time go through the event's move methods, while end date, end time and
     * all day use plain setters. After a start date, start time, end date or all-day change,
     * eventDatesToScreen repaints the whole date block from the event. Any adjustment the event
     * makes to its other dates therefore appears on screen, and the recurrency box is shown or
     * hidden again.
     */
    private void initDates(){
        startFrame = (LinearLayout)findViewById(R.id.calendar_start_frame);
        endFrame = (LinearLayout)findViewById(R.id.calendar_end_frame);
        reminderPick = (DECalendarReminderPick)findViewById(R.id.reminder_pick);
        startDate = (DEDateSelectButton)findViewById(R.id.start_date);
        endDate = (DEDateSelectButton)findViewById(R.id.end_date);
        startTime = (DETimeSelectButton)findViewById(R.id.start_time);
        endTime = (DETimeSelectButton)findViewById(R.id.end_time);
        startDate.setDateSelectListener(new DEDateSelectButton.DEDateSelectListener(){
            @Override
            public void onDateSelect(DEDate date) {
                event.moveStartDate(date);
                eventDatesToScreen(event);
            }
        });
        startTime.setTimeSelectListener(new DETimeSelectButton.DETimeSelectListener() {
            @Override
            public void onTimeSelect(DETime time, DETimeSelectButton view) {
                event.moveStartTime(time);
                eventDatesToScreen(event);
            }
        });
        endDate.setDateSelectListener(new DEDateSelectButton.DEDateSelectListener(){
            @Override
            public void onDateSelect(DEDate date) {
                event.setEndDate(date);
                eventDatesToScreen(event);
            }
        });
        // Stores only the finish time; unlike the other date widgets, this listener does not call
        // eventDatesToScreen.
        endTime.setTimeSelectListener(new DETimeSelectButton.DETimeSelectListener() {
            @Override
            public void onTimeSelect(DETime time, DETimeSelectButton view) {
                event.setFinishTime(time);
            }
        });
        allDaySwitch = (Switch)findViewById(R.id.all_day_switch);
        // Turning all day on hides both time buttons through the repaint; turning it off shows
        // them again.
        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                event.setAllDay(isChecked);
                eventDatesToScreen(event);
            }
        });

    }

    /**
     * Removes reminders flagged as default from the event and pushes what is left to the picker.
     * For example, reminders [default, custom, default] are visited at 2, 1, 0: index 2 is
     * removed, index 1 is kept and index 0 is removed, leaving [custom].
     */
    private void clearDefaultReminders(){
        // Walk backwards so removals keep the remaining indexes valid.
        for (int i = event.getReminders().size() - 1; i >= 0; i--){
            DECalendarReminder r = event.getReminders().get(i);
            if (r.isDefault()){
                event.getReminders().remove(i);
            }
        }
        reminderPick.setValues(event.getReminders());
    }
    /**
     * Sets up the confirmation switch, the due date button and the answer model popup. These
     * controls decide whether the event asks destinations to answer, and by which rule.
     */
    private void initConfirmation(){
        confirmationLimmitArea = (LinearLayout)findViewById(R.id.confirmation_limit_bar);
        requireConfirmationSwitch = (Switch)findViewById(R.id.require_confirmation);
        // Turning confirmation on shows the due date and answer model bars, asks the event to add
        // its default reminders and refreshes the picker. Turning it off hides both bars and
        // removes only the default reminders, so reminders the user added stay.
        requireConfirmationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                event.setConfirmationRequired(isChecked);
                confirmationLimmitArea.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                anwserModelArea.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (!isChecked){
                    clearDefaultReminders();
                }else{
                    event.createDefaultReminders();
                    reminderPick.setValues(event.getReminders());
                }
            }
        });

        confirmDueDate = (DEDateSelectButton)findViewById(R.id.confirm_due_date);
        confirmDueDate.setDateSelectListener(new DEDateSelectButton.DEDateSelectListener() {
            @Override
            public void onDateSelect(DEDate date) {

                // Compares the text forms of the two dates. A due date after the start date is
                // rejected: eventDatesToScreen first puts the stored due date back on the button,
                // then the alert shows. A due date equal to the start date is accepted.
                if (date.toString().compareTo(event.getStartDate().toString()) > 0) {
                    eventDatesToScreen(event);
                    showAlert(R.string.confirm_due_date_must_match_start_date);
                }else{
                    event.setConfirmDueDate(date);
                }
            }
        });
        // Index 0 means answer by student and index 1 answer by responsible. The chosen index is
        // stored as the event's calendar scope index, and eventToScreen selects it again when
        // painting.
        answerModel = (DEPopupSelect)findViewById(R.id.answer_model);
        ArrayList<String> models = new ArrayList<>();
        Resources res = getResources();

        models.add(res.getString(R.string.answer_by_student));
        models.add(res.getString(R.string.answer_by_responsible));

        answerModel.setItems(models);
        answerModel.setListener(new DEPopupSelect.SelectItemListener() {
            @Override
            public void OnSelectItem(int index) {
                event.setCalendarScopeIndex(answerModel.getSelectedIndex());
            }
        });

        // Looked up after the switch listener above is attached; that listener only reads this
        // field when it fires, by which time it is set.
        anwserModelArea = (LinearLayout)findViewById(R.id.answer_model_bar);
    }

    /**
     * Each of the three text fields copies its text into the event on every key event and again
     * when it loses focus. The key listeners return false, so the key still reaches the field.
     * saveEvent also runs screenToEvent, so the stored text is refreshed once more just before
     * saving.
     */
    private void initNameAndDescription(){
        eventName = (DEEditText)findViewById(R.id.event_name);
        eventName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event1) {
                event.setName(eventName.getText().toString());
                return false;
            }
        });
        eventName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    event.setName(eventName.getText().toString());
                }
            }
        });


        eventDetails = (DEEditText)findViewById(R.id.event_details);
        eventDetails.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event1) {
                event.setDescription(eventDetails.getText().toString());
                return false;
            }
        });
        eventDetails.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    event.setDescription(eventDetails.getText().toString());
                }
            }
        });
        eventLocation = (DEEditText)findViewById(R.id.event_location);
        eventLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event1) {
                event.setLocation(eventLocation.getText().toString());
                return false;
            }
        });
        eventLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    event.setLocation(eventLocation.getText().toString());
                }
            }
        });
        // The conference button is only looked up here; its text and click action are set per
        // conference status in eventToScreen.
        googleMeetButton = (RelativeLayout)this.findViewById(R.id.google_meet_button);
        googleMeetButtonText = (DETextView)this.findViewById(R.id.google_meet_button_text);
    }

    private void initProgressBar(){
        progressBar = (android.widget.ProgressBar)findViewById(R.id.progressbar);
        contentArea = (LinearLayout)findViewById(R.id.content_area);
    }

    /**
     * Builds the display names in list order, so popup index i selects eventTypes.get(i) in the
     * type listener.
     */
    private ArrayList<String> buildTypesForPopup(){
        ArrayList<String> list = new ArrayList<>();
        for (DECalendarEventType type: eventTypes){
            list.add(type.getName());
        }
        return list;
    }
    /**
     * Finds the name of the type whose id equals the event's type id. When no type matches, for
     * example when the id is absent from the loaded list, it returns an empty string and the popup
     * shows no text.
     */
    private String getCurrentEventTypeName(){
        for (DECalendarEventType type: eventTypes){
            if (event.getIdCalendarEventType() == type.getIdCalendarType())
                return type.getName();
        }
        return "";
    }

    /**
     * For content: URIs, the content resolver is asked for the type. Any other scheme falls back
     * to the extension in the URI text, lowercased, so a path ending in photo.JPG is looked up as
     * jpg. Either route can give null when the type is not known.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Handles only a successful return from the chooser started with PICK_FROM_GALLERY. The picked
     * URI and its type become one DEUploadFile, and DEGetUploadURLs is started for it. The add
     * button is swapped for the attachment frame with its spinner. The file is attached to the
     * event only when that caller finishes in onServiceFinish, which also hides the spinner.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FROM_GALLERY && resultCode == RESULT_OK) {
            Uri mUri = data.getData();
            String mimeType = getMimeType(mUri);
            DEUploadFile fileUpload = new DEUploadFile(mUri, mimeType);
            ArrayList<DEUploadFile> uploadFiles = new ArrayList<>();
            uploadFiles.add(fileUpload);
            new DEGetUploadURLs(this, this, uploadFiles).doExecute();
            addAttachment.setVisibility(View.GONE);
            attachmentFrame.setVisibility(View.VISIBLE);
            showAttachmentProgress(true);
        }
    }

    /**
     * Asks for any image through a system chooser; the picked item comes back in onActivityResult
     * under PICK_FROM_GALLERY.
     */
    private void doPickFromLibrary(){
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.putExtra("return-data", true);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Complete action using"), PICK_FROM_GALLERY);
    }

    /**
     * A file picked in this session takes priority over the stored attachment. It is opened
     * straight from its URI, with read permission granted to the viewing app. Otherwise, if the
     * event has a stored attachment, DEAttachmentDownloadAndView fetches it by URL and media id.
     * If no viewer can be started, the exception is printed and nothing else happens.
     */
    private void openAttachment(){

        if (event.getUploadFile() != null) {
            Uri uri = event.getUploadFile().getUri();
            String mimetype = event.getUploadFile().getMimeType();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimetype);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (event.hasAttachment()){

            DEAttachmentDownloadAndView down = new DEAttachmentDownloadAndView(this, event.getMimeType(), event.getMediaURL(), event.getIdMedia(), "EventImage");
            // The two callbacks toggle the same four views as showAttachmentProgress(true) and
            // showAttachmentProgress(false), so only the spinner shows while downloading.
            down.setListener(new DEAttachmentDownloadAndView.Listener(){

                @Override
                public void onStartDownload() {
                    attachmentFileName.setVisibility(View.GONE);
                    attachmentRemove.setVisibility(View.GONE);
                    attachmentImage.setVisibility(View.GONE);
                    attachmentProgress.setVisibility(View.VISIBLE);

                }

                @Override
                public void onFinishDownload() {

                        attachmentFileName.setVisibility(View.VISIBLE);
                        attachmentRemove.setVisibility(View.VISIBLE);
                        attachmentImage.setVisibility(View.VISIBLE);
                        attachmentProgress.setVisibility(View.GONE);
                }
            });
            down.doExecute();

        }
    }

    /**
     * After the user confirms, the attachment is cleared on the event object and the frame is
     * swapped back for the add button. An exception during this is sent to DEBug instead of being
     * shown to the user.
     */
    private void removeAttachment(){
        DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_confirm_delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            event.clearAttachment();
                            attachmentFrame.setVisibility(View.GONE);
                            addAttachment.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            DEBug dbg = new DEBug(getClass().getSimpleName(), "onClick", e);
                            dbg.doReportBug();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
    }

    /**
     * Tapping either the thumbnail or the file name opens the attachment; the delete button asks
     * for confirmation, and the add button starts the image chooser.
     */
    private void initAttachment(){
        attachmentFrame = (RelativeLayout)findViewById(R.id.attachment_frame);
        attachmentFileName = (DETextView)findViewById(R.id.attachment_file_name);
        attachmentImage = (ImageView) findViewById(R.id.attachment_image);
        View.OnClickListener v = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachment();
            }
        };
        attachmentImage.setOnClickListener(v);
        attachmentFileName.setOnClickListener(v);

        attachmentRemove = (ImageButton)findViewById(R.id.delete_attachment);
        attachmentRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAttachment();
            }
        });

        addAttachment = (DEButton)findViewById(R.id.add_attachment);
        addAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPickFromLibrary();
            }
        });
        attachmentProgress = (ProgressBar)findViewById(R.id.attachment_progress);
    }

    /**
     * The spinner and the three attachment views are shown in turn and never together: true shows
     * only the spinner, false shows only the name, image and delete button.
     */
    private void showAttachmentProgress(boolean show){
        if (show){
            attachmentProgress.setVisibility(View.VISIBLE);
            attachmentFileName.setVisibility(View.GONE);
            attachmentRemove.setVisibility(View.GONE);
            attachmentImage.setVisibility(View.GONE);
        }else{
            attachmentProgress.setVisibility(View.GONE);
            attachmentFileName.setVisibility(View.VISIBLE);
            attachmentRemove.setVisibility(View.VISIBLE);
            attachmentImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds four fixed types with ids 1 to 4; the loader's list replaces them later. On selection,
     * the type's id, icon and options are applied to the event. A type without options keeps the
     * current all-day and confirmation values. When the options turn confirmation off, default
     * reminders are removed as well.
     */
    private void initEventTypes(){
        eventTypes.clear();
        Resources res = getResources();

        eventTypes.add(new DECalendarEventType(1, res.getString(R.string.event_type_aniversary), true, true));
        eventTypes.add(new DECalendarEventType(2, res.getString(R.string.event_type_general), false, false));
        eventTypes.add(new DECalendarEventType(3, res.getString(R.string.event_type_holiday), false, false));
        eventTypes.add(new DECalendarEventType(4, res.getString(R.string.event_type_vacation), false, false));
        eventType = (DEPopupSelect)findViewById(R.id.event_type);

        eventType.setListener(new DEPopupSelect.SelectItemListener() {
            @Override
            public void OnSelectItem(int index) {
                DECalendarEventType type = eventTypes.get(index);
                // Copies the form into the event before changing its type. Without this, the full
                // repaint by eventToScreen below would overwrite unsaved edits, such as reminder
                // changes, which reach the event only through screenToEvent.
                screenToEvent(event);
                event.setIdCalendarEventType(type.getIdCalendarType());
                event.setIdCalendarIcon(type.getIdCalendarIcon());
                DECalendarEventType.Options options = type.getOptions();
                if (options != null){
                    event.setAllDay(options.isAllDay);
                    event.setConfirmationRequired(options.isConfirmationRequired);
                    if (!options.isConfirmationRequired){
                        clearDefaultReminders();
                    }
                }
                eventToScreen(event);
            }
        });
    }

    /**
     * The init methods run before the intent is read. They only find views and attach listeners,
     * which read the event field later when they fire, so event can still be null here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DEFileManager.setContext(this);
        setContentView(R.layout.view_event_maintain);
        // Shows the up arrow in the action bar when one exists; its tap is handled under
        // android.R.id.home in onOptionsItemSelected.
        ActionBar bar = getActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);
        initDestinations();
        initDates();
        initRecurrency();
        initConfirmation();
        initNameAndDescription();
        initProgressBar();
        initEventTypes();
        initCounters();
        initAttachment();

        Intent intent = getIntent();

        Bundle b = intent.getExtras();
        if (b != null){
            action = b.getString("action");
            // Every known action starts the loader and hides the form behind the progress bar
            // until onServiceFinish paints it. A new event starts from newDefaultEvent, while view
            // and edit start from the event id alone. With no extras, or an unknown action, no
            // load starts.
            switch (action){
                case "newEvent":
                    event = new DECalendarEvent();
                    event.newDefaultEvent();
                    referenceDateStr = b.getString("referenceDate");
                    new DECalendarSingleEventLoader(this, event).doExecute();
                    progressBar.setVisibility(View.VISIBLE);
                    contentArea.setVisibility(View.GONE);

                    break;
                case "viewEvent":
                case "editEvent":
                    event = new DECalendarEvent();
                    event.setIdEvent(intent.getExtras().getInt("idEvent"));
                    new DECalendarSingleEventLoader(this, event).doExecute();
                    progressBar.setVisibility(View.VISIBLE);
                    contentArea.setVisibility(View.GONE);

                    break;

            }
        }
    }

    /**
     * The popup order fixes the stored recurrency index: 0 none, 1 day, 2 week, 3 month, 4 year.
     * Selecting an item stores its index on the event and hides the until-date bar only for index
     * 0.
     */
    private void initRecurrency(){
        recurrencyBox = (LinearLayout)findViewById(R.id.recurrecyBox);
        recurrencyPopup = (DEPopupSelect)findViewById(R.id.recurrecy);
        ArrayList<String> recurrencyList = new ArrayList<>();
        Resources r = getResources();
        recurrencyList.add(r.getString(R.string.recurrency_none));
        recurrencyList.add(r.getString(R.string.recurrency_day));
        recurrencyList.add(r.getString(R.string.recurrency_week));
        recurrencyList.add(r.getString(R.string.recurrency_month));
        recurrencyList.add(r.getString(R.string.recurrency_year));
        recurrencyPopup.setItems(recurrencyList);
        recurrencyDateArea = (LinearLayout)findViewById(R.id.recurrency_date_bar);
        recurrencyPopup.setListener(new DEPopupSelect.SelectItemListener(){

            @Override
            public void OnSelectItem(int index) {
                recurrencyDateArea.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
                event.setRecurrencyIndex(index);
            }
        });
        recurrentDate = (DEDateSelectButton)findViewById(R.id.recurrency_date_till);
        recurrentDate.setDateSelectListener(new DEDateSelectButton.DEDateSelectListener(){
            @Override
            public void onDateSelect(DEDate date) {
                event.setRecurrencyDate(date);
            }
        });
    }

    /**
     * Switches every editable widget between edit and view look and enabled state, including the
     * destination tokens. It is called only with false, from eventToScreen for read-only events,
     * so no path here turns editing back on.
     */
    private void enableMaintain(boolean bEnable){
        int bck = bEnable ? R.drawable.calendar_edit_shape : R.drawable.calendar_view_shape;
        eventName.setBackgroundResource(bck);
        eventDetails.setBackgroundResource(bck);
        eventLocation.setBackgroundResource(bck);
        eventType.setBackgroundResource(bck);
        startFrame.setBackgroundResource(bck);
        endFrame.setBackgroundResource(bck);
        recurrencyPopup.setBackgroundResource(bck);
        recurrentDate.setBackgroundResource(bck);
        confirmDueDate.setBackgroundResource(bck);
        answerModel.setBackgroundResource(bck);
        eventName.setEnabled(bEnable);
        eventDetails.setEnabled(bEnable);
        eventLocation.setEnabled(bEnable);
        eventType.setClickable(bEnable);
        startDate.setClickable(bEnable);
        startTime.setClickable(bEnable);
        endDate.setClickable(bEnable);
        endTime.setClickable(bEnable);
        allDaySwitch.setEnabled(bEnable);
        recurrencyPopup.setClickable(bEnable);
        requireConfirmationSwitch.setEnabled(bEnable);
        recurrentDate.setClickable(bEnable);
        confirmDueDate.setClickable(bEnable);
        answerModel.setClickable(bEnable);
        reminderPick.setEnabled(bEnable);
        addDestination.setEnabled(bEnable);
        addAttachment.setEnabled(bEnable);
        attachmentRemove.setEnabled(bEnable);
        enableDestinationTokens(bEnable);
    }

    /**
     * Repaints the date block from the event and applies the recurrency rule: recurrency is
     * offered only when start and end have the same date text. When they differ, the event's
     * recurrency index is reset to 0 and the box is hidden. For example, moving a weekly event's
     * end to a later day turns index 2 into 0, so this method writes to the event, not only to the
     * screen. The parameter shadows the field.
     */
    private void eventDatesToScreen(final DECalendarEvent event){
        startDate.setDate(event.getStartDate());
        startTime.setTime(event.getStartTime());
        startTime.setVisibility(event.isAllDay() ? View.GONE: View.VISIBLE);
        endDate.setDate(event.getEndDate());
        endTime.setTime(event.getFinishTime());
        endTime.setVisibility(event.isAllDay() ? View.GONE : View.VISIBLE);
        allDaySwitch.setChecked(event.isAllDay());
        recurrentDate.setDate(event.getRecurrencyDate());
        confirmDueDate.setDate(event.getConfirmDueDate());
        if (startDate.getDate().toString().equals(endDate.getDate().toString())) {
            recurrencyBox.setVisibility(View.VISIBLE);
            recurrencyPopup.setSelectedIndex(event.getRecurrencyIndex()); // 0 is none.
            recurrencyDateArea.setVisibility(event.getRecurrencyIndex() == 0 ? View.GONE : View.VISIBLE);
            recurrentDate.setDate(event.getRecurrencyDate());
        }else {
            event.setRecurrencyIndex(0);
            recurrencyBox.setVisibility(View.GONE);
            recurrencyDateArea.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the calendar service for an authorization page address and opens it in a browser.
     * onResume later checks whether the authorization was granted.
     */
    private void getCalendarAuthorization(){
        DEServiceGenericSchool s = new DEServiceGenericSchool(this){

            @Override
            public void onResponseOk(JSONObject json) throws JSONException {
                try {
                    String data = json.getString("data");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    startActivity(browserIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void fillServiceParameters() throws JSONException {
                serviceClassName = "calendarService";
                serviceMethodName = "getGoogleCalendarAuthorizationURL";
            }

            @Override
            protected String getServiceAddress(){
                return "https://calendar-backend.example/services/calendar/calendarService.php";
            }

        };
        s.doExecute();
    }

    /**
     * Paints the whole form from the event and reveals the content area, so it also ends the
     * loading state. The counters show only when an existing event is viewed or edited and
     * requires confirmation. Each count is prefixed by its label, for example the accepted label
     * followed by 3.
     */
    private void eventToScreen(final DECalendarEvent event){
        if ((action.equals("editEvent") || action.equals("viewEvent")) && event.isConfirmationRequired()){
            confirmationArea.setVisibility(View.VISIBLE);
            Resources res = getResources();
            confirmedCount.setText(res.getString(R.string.accepted) + " " + Integer.toString(event.getAcceptedCount()));
            declinedCount.setText(res.getString(R.string.refused) + " " + Integer.toString(event.getDeclinedCount()));
            notAnsweredCount.setText(res.getString(R.string.not_answered) + " " + Integer.toString(event.getNotAnsweredCount()));
        }else{
            confirmationArea.setVisibility(View.GONE);
        }
        // The conference button follows the status string. IDDLE goes to CREATE on tap and CREATE
        // goes back to IDDLE, which toggles whether a conference is requested. CREATING reloads
        // the event to fetch a newer status, READY opens the conference link, and AUTHORIZATION
        // starts the authorization flow. Any other status hides the button. A CREATE status is
        // turned into CREATING by onServiceFinish after a successful save.
        switch(event.getGoogleCalendarStatus()){
            case "READY":
                googleMeetButton.setVisibility(View.VISIBLE);
                googleMeetButtonText.setText(R.string.join_with_google_meet);
                googleMeetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getConferenceLink()));
                        startActivity(browserIntent);
                    }
                });
                break;
            case "CREATING":
                googleMeetButton.setVisibility(View.VISIBLE);
                googleMeetButtonText.setText(R.string.event_conference_creating);
                googleMeetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DECalendarSingleEventLoader s = new DECalendarSingleEventLoader(DEEventMaintain.this, event);
                        s.doExecute();
                    }
                });
                break;
            case "CREATE":
                googleMeetButton.setVisibility(View.VISIBLE);
                googleMeetButtonText.setText(R.string.event_conference_create);
                googleMeetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        event.setGoogleCalendarStatus("IDDLE");
                        eventToScreen(event);
                    }
                });
                break;
            case "AUTHORIZATION":
                googleMeetButton.setVisibility(View.VISIBLE);
                googleMeetButtonText.setText(R.string.event_conference_authorization);
                googleMeetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCalendarAuthorization();
                    }
                });
                break;
            case "IDDLE":
                googleMeetButton.setVisibility(View.VISIBLE);
                googleMeetButtonText.setText(R.string.event_conference_iddle);
                googleMeetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        event.setGoogleCalendarStatus("CREATE");
                        eventToScreen(event);
                    }
                });
                break;
            default:
                googleMeetButton.setVisibility(View.GONE);

        }



        // Leaves the loading state before the widgets are filled.
        progressBar.setVisibility(View.GONE);
        contentArea.setVisibility(View.VISIBLE);
        reminderPick.setValues(event.getReminders());
        startDate.setDate(event.getStartDate());
        startTime.setTime(event.getStartTime());
        startTime.setVisibility(event.isAllDay() ? View.GONE: View.VISIBLE);
        endDate.setDate(event.getEndDate());
        endTime.setTime(event.getFinishTime());
        endTime.setVisibility(event.isAllDay() ? View.GONE : View.VISIBLE);
        allDaySwitch.setChecked(event.isAllDay());
        recurrencyPopup.setSelectedIndex(event.getRecurrencyIndex()); // 0 is none.
        recurrencyDateArea.setVisibility(event.getRecurrencyIndex() == 0 ? View.GONE : View.VISIBLE);
        recurrentDate.setDate(event.getRecurrencyDate());
        requireConfirmationSwitch.setChecked(event.isConfirmationRequired());
        confirmationLimmitArea.setVisibility(event.isConfirmationRequired() ? View.VISIBLE : View.GONE);
        anwserModelArea.setVisibility(event.isConfirmationRequired() ? View.VISIBLE: View.GONE);
        answerModel.setSelectedIndex(event.getCalendarScopeIndex());
        confirmDueDate.setDate(event.getConfirmDueDate());
        eventName.setText(event.getName());
        eventDetails.setText(event.getDescription());
        eventLocation.setText(event.getLocation());
        // The type items are set again on every paint, so the popup follows eventTypes after the
        // loader replaces it.
        eventType.setItems(buildTypesForPopup());
        eventType.setText(getCurrentEventTypeName());
        fillDestinationTokens();
        // The attachment frame follows idMedia > 0 from the server. A file picked but not yet
        // saved keeps the frame shown as well.
        if (event.getIdMedia() > 0 || event.getUploadFile() != null){
            addAttachment.setVisibility(View.GONE);
            attachmentFrame.setVisibility(View.VISIBLE);
        }else{
            addAttachment.setVisibility(View.VISIBLE);
            attachmentFrame.setVisibility(View.GONE);
        }

        // Read-only events are greyed out and locked through enableMaintain.
        if (event.isReadOnly()){
            enableMaintain(false);
        }
        // The report item is visible only for events that require confirmation, since the report
        // lists the answers.
        if (reportMenuItem != null){
            reportMenuItem.setVisible(event.isConfirmationRequired());
        }

    }

    /**
     * Copies every form value into the event in one pass; it is used before a save and before a
     * type change repaint. Recurrency is read from the popup only while its box is visible. A
     * hidden box means start and end dates differ, so the index is forced to 0 and the stored
     * until date is left as it is.
     */
    private void screenToEvent(DECalendarEvent event){
        event.setReminders(reminderPick.getValues());
        event.setStartDate(startDate.getDate());
        event.setStartTime(startTime.getTime());
        event.setEndDate(endDate.getDate());
        event.setFinishTime(endTime.getTime());
        event.setAllDay(allDaySwitch.isChecked());
        if (recurrencyBox.getVisibility() == View.VISIBLE) {
            event.setRecurrencyIndex(recurrencyPopup.getSelectedIndex());
            event.setRecurrencyDate(recurrentDate.getDate());
        }else{
            event.setRecurrencyIndex(0);
        }
        event.setConfirmationRequired(requireConfirmationSwitch.isChecked());
        event.setConfirmDueDate(confirmDueDate.getDate());
        event.setCalendarScopeIndex(answerModel.getSelectedIndex());
        event.setName(eventName.getText().toString());
        event.setDescription(eventDetails.getText().toString());
        event.setLocation(eventLocation.getText().toString());
    }

    /**
     * Runs on every resume, including the return from the browser opened by
     * getCalendarAuthorization. While the status is AUTHORIZATION, it asks the service whether
     * authorization is now in place. If it is, the status moves to IDDLE and the form is
     * repainted, which makes the conference button offer creation. The null check covers an
     * activity started without extras, where no event exists.
     */
    protected void onResume(){
        super.onResume();
        if (event != null && event.getGoogleCalendarStatus().equals("AUTHORIZATION")){
            DEServiceGenericSchool s = new DEServiceGenericSchool(this){

                @Override
                public void onResponseOk(JSONObject json) throws JSONException {
                    try {
                        JSONObject data = json.getJSONObject("data");
                        Boolean isAuthorizationProvided = Boolean.valueOf(data.getBoolean("isGoogleCalendarAuthorizationProvided"));
                        if (isAuthorizationProvided) {
                            event.setGoogleCalendarStatus("IDDLE");
                            eventToScreen(event);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void fillServiceParameters() throws JSONException {
                    serviceClassName = "calendarService";
                    serviceMethodName = "isGoogleCalendarAuthorizationProvided";
                }
                @Override
                protected String getServiceAddress(){
                    return "https://calendar-backend.example/services/calendar/calendarService.php";
                }
            };
            s.doExecute();
        }
    }

    /**
     * Nothing to do here; the code that starts each caller switches the loading views itself.
     */
    @Override
    public void onServiceStart(DEServiceCaller s) {

    }

    /**
     * A cancelled call is handled the same way as a failed one.
     */
    @Override
    public void onServiceCancel(DEServiceCaller s) {
        onServiceError(s);
    }

    /**
     * Middle step of saving. An attachment that is not yet fully uploaded is sent first through
     * DEServiceCallerFileSet, whose success in onServiceFinish starts the recorder. With no
     * attachment, or one already marked complete, the recorder runs at once.
     */
    private void checkUploadAndCallRecorder(){
        if (event.getUploadFile() != null && event.getUploadFile().isUploadCompleted() == false) {
            DEServiceCallerFileSet d = new DEServiceCallerFileSet(this, this, event.getUploadFile());
            d.doExecute();
        }else{
            callEventRecorder();
        }

    }
    /**
     * Retry calls doExecute again on the same caller, so its result comes back through
     * onServiceFinish like the first attempt. Refusing leaves the screen through onBackPressed.
     */
    private void showTryAgain(int iMsg, final DEServiceCaller s){
        DEWindowHelper.showDialogConfirm(this, getResources().getString(iMsg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        s.doExecute();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });
    }
    /**
     * Picks the message by caller type. For the recorder, service error codes ER82 and ER83 get
     * their own alerts and return the user to the form instead of offering a retry. Any other
     * recorder failure offers a retry. Callers of any other type get no dialog here.
     */
    private void onServiceError(final DEServiceCaller caller){

        if (caller instanceof DECalendarSingleEventLoader) {
            showTryAgain(R.string.msg_error_loading_event, caller);
        } else if (caller instanceof DECalendarEventRecorder2) {
            DEServiceError error = null;
            // A missing response leaves error null, which falls through to the generic retry
            // dialog.
            DEServiceResponse response = caller.getServiceResponse();
            if (response != null) {
                error = response.getServiceError();
            }

            if (error != null && error.getCode().equals("ER82")) {
                DEWindowHelper.showDialogAlert(this, getResources().getString(R.string.msg_err_calendar_wrong_destination),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                contentArea.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });

            } else if (error != null && error.getCode().equals("ER83")) {
                DEWindowHelper.showDialogAlert(this, getResources().getString(R.string.msg_err_calendar_wrong_reminder),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                contentArea.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }

                        });
            }else{
                showTryAgain(R.string.msg_error_recording_event, caller);
            }

        } else if (caller instanceof DECalendarEventRemover2) {
            showTryAgain(R.string.msg_error_removing_event, caller);
        } else if (caller instanceof DECalendarEventChecker) {
            showTryAgain(R.string.msg_error_recording_event, caller);
        }else if (caller instanceof DEGetUploadURLs) {
            showTryAgain(R.string.msg_error_recording_event, caller);
        }else if (caller instanceof DEServiceCallerFileSet) {
            showTryAgain(R.string.msg_error_recording_event, caller);
        }
    }

    /**
     * Any unsuccessful response goes to onServiceError. Successes are told apart by caller type
     * and continue the load, save or delete chain.
     */
    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        if (caller.getServiceResponse().isResponseOk() == false){
            onServiceError(caller);

        }else{
            if (caller instanceof DECalendarSingleEventLoader) {
                DECalendarSingleEventLoader loader = (DECalendarSingleEventLoader) caller;
                // The loaded event replaces the field. For a new event with a reference date,
                // start, end and confirmation due date are all set to that same day. The loaded
                // type list replaces the local one before painting, so type names resolve against
                // it.
                event = loader.getEvent();
                if (action.equals("newEvent")){
                    if (referenceDateStr != null && !referenceDateStr.isEmpty()) {
                        event.setStartDate(new DEDate(referenceDateStr));
                        event.setEndDate(new DEDate(referenceDateStr));
                        event.setConfirmDueDate(new DEDate(referenceDateStr));
                    }
                }
                eventTypes = loader.getEventTypes();
                eventToScreen(event);
            } else if (caller instanceof DECalendarEventRecorder2) {
                try {
                    Intent returnIntent = new Intent(Intent.ACTION_VIEW);
                    JSONObject data = new JSONObject();
                    if (event.getGoogleCalendarStatus().equals("CREATE")){
                        event.setGoogleCalendarStatus("CREATING");
                    }
                    event.save2(data);
                    returnIntent.putExtra("eventData", data.toString());
                    returnIntent.putExtra("operation", "save");
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (caller instanceof DECalendarEventRemover2) {
                try {
                    Intent returnIntent = new Intent(Intent.ACTION_VIEW);
                    JSONObject data = new JSONObject();
                    event.save2(data);
                    returnIntent.putExtra("eventData", data.toString());
                    returnIntent.putExtra("operation", "remove");
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (caller instanceof DECalendarEventChecker) {
                // When the checker is satisfied, saving continues at once. Otherwise the user is
                // asked whether to go on with the save or return to the form with the progress bar
                // hidden.
                if (((DECalendarEventChecker) caller).isOK()) {
                    checkUploadAndCallRecorder();
                } else {
                    DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_reset_data),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    checkUploadAndCallRecorder();
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    contentArea.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                }
            } else if (caller instanceof DEGetUploadURLs) {
                // Only the first file in the list is kept, which is the single file that
                // onActivityResult sent. The spinner gives way to the attachment views.
                DEGetUploadURLs uploader = (DEGetUploadURLs) caller;
                event.setUploadFile(uploader.getFileUploads().get(0));
                showAttachmentProgress(false);
            } else if (caller instanceof DEServiceCallerFileSet) {
                // Upload finished, so the recorder can now save the event with its attachment.
                callEventRecorder();
            }
        }
    }
    /**
     * The menu depends on action. Only the edit and view menus have a report item, and its
     * visibility is kept in step with confirmation by eventToScreen. Any failure is reported
     * through DEBug and shown in an unexpected error dialog.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        try{
            MenuInflater inflater = getMenuInflater();
            switch (action) {
                case "newEvent":
                    inflater.inflate(R.menu.menu_calendar_event_add, menu);
                    break;
                case "editEvent":
                    inflater.inflate(R.menu.menu_calendar_event_edit, menu);
                    reportMenuItem = menu.findItem(R.id.menu_report);
                    break;
                case "viewEvent":
                    inflater.inflate(R.menu.menu_calendar_event_view, menu);
                    reportMenuItem = menu.findItem(R.id.menu_report);
                    break;
            }
        }catch (Exception e){
            DEBug bug = new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", e);
            bug.doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * First step of saving; onServiceFinish picks up the checker's verdict.
     */
    private void callEventChecker(){
        DECalendarEventChecker checker = new DECalendarEventChecker(this, event);
        checker.doExecute();
    }

    private void callEventRecorder(){
        DECalendarEventRecorder2 recorder = new DECalendarEventRecorder2(this,event);
        recorder.doExecute();
    }

    private void showAlert(int alertMessage){
        DEWindowHelper.showDialogAlert(this, getResources().getString(alertMessage),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
    }
    /**
     * Copies the form into the event, then requires at least one destination and a non-empty name.
     * Only then is the form hidden behind the progress bar and the checker, optional upload and
     * recorder chain started. A missing name shows as an error on the name field, and a missing
     * destination as an alert, with the form left open.
     */
    private void saveEvent(){
        screenToEvent(event);
        if (event.getDestinations().size() > 0) {
            if (!event.getName().isEmpty()) {

                contentArea.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                callEventChecker();
            } else {
                eventName.setError(getResources().getText(R.string.event_name_placeholder));
            }
        }else{
            showAlert(R.string.add_destinations_to_event_message);
        }
    }

    /**
     * Hides the form behind the progress bar before the call; onServiceFinish or onServiceError
     * clears it.
     */
    private void callRemover(){
        DECalendarEventRemover2 remover = new DECalendarEventRemover2(this,event);
        contentArea.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        remover.doExecute();
    }

    /**
     * Deletion runs only after the user confirms. An exception while starting the remover is
     * reported through DEBug.
     */
    private void deleteEvent(){
        DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_confirm_delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            callRemover();
                        } catch (Exception e) {
                            DEBug dbg = new DEBug(getClass().getSimpleName(), "onClick", e);
                            dbg.doReportBug();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
    }
    /**
     * Opens the confirmation report screen for this event, passing only its id.
     */
    private void showReport(){
        Intent i = new Intent(this, DECalendarReportView.class);
        i.putExtra("idEvent", event.getIdEvent());
        startActivity(i);
    }

    /**
     * Returns true for every item, so the menu system treats them all as handled here. Exceptions
     * thrown by the handlers are caught and dropped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            switch (item.getItemId()) {
                case R.id.menu_accept:
                    saveEvent();
                    break;
                case R.id.menu_discard:
                    deleteEvent();
                    break;
                case R.id.menu_report:
                    showReport();
                    break;
                case android.R.id.home: {
                    onBackPressed();
                    }
                default:

            }
        }catch (Exception e){
        }
        return true;
    }

}
