/*
 * Main menu screen of the school app. It reads feature flags, lock settings and layout choices
 * from the launching Intent's extras, binds every menu tile and side-pane entry to the screen it
 * opens, sizes icons, text and padding from the display size, and shows a welcome splash that
 * fades out. onCreate runs doInitControls once the layout is set, then starts a DEMainMenuLoader.
 * onResume and push notifications run that loader again, and its completion comes back through
 * onServiceFinish, which refreshes the badge counts and may show alerts or open a forced check-in
 * screen. All click listeners share the buttonClicked flag and compare lockType against a
 * per-button threshold.
 */
package com.zalrato.school.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.notificationDisplay.notificationDisplay;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEMainMenuLoader;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.messaging.DEPushCallback;
import com.zalrato.school.models.DESchool;

import java.util.Locale;

import org.json.JSONObject;

public class DEMainMenu2 extends AppCompatActivity implements DEServiceFragment.ServiceCallback, DEPushCallback {
    /**
     * Created in onCreate and re-executed on every resume and push. Its results are read in
     * handleMainMenuLoad, and the calendar listener asks it at tap time which calendar screen to
     * open.
     */
    private DEMainMenuLoader mainLoader = null;
    /**
     * Badge views found in doInitControls and later filled by countToTextView from the loader's
     * counts.
     */
    private TextView notificationCountView = null;
    private TextView diaryCountView = null;
    private TextView timelineCountView = null;
    private TextView medicineCountView = null;
    /**
     * Filled by getScreenSize before any sizing code runs. Width greater than height is treated as
     * landscape everywhere below, and a zero width skips the diary sizing and tile padding.
     */
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * Margins scale linearly with the screen height against a baseline. For example, a landscape
     * height of 1536 gives 1536 * 40 / 768 = 80 px, and a portrait height of 2048 gives 2048 * 120
     * / 1024 = 240 px.
     */
    private static final int HORIZONTAL_MARGIN = 40;
    private static final int VERTICAL_MARGIN = 120;
    private static final int HORIZONTAL_BASELINE_HEIGHT = 768;
    private static final int VERTICAL_BASELINE_HEIGHT = 1024;
    private DESchool school = new DESchool();
    /**
     * Shared by every tile listener. The first tap sets it, and later taps are ignored until
     * onResume, a lock dialog's OK button or the expiry dialog path changes it.
     */
    private boolean buttonClicked = false;
    /**
     * Taken from the extra "isDiaryOKEnabled" and passed on to the screens opened by prepareButton
     * and prepareCalendarButton.
     */
    private boolean okButtonEnabled = false;
    /**
     * A tap opens its target directly only when lockType is less than or equal to the button's
     * threshold. For example, with LOCKTYPE_SOFT (1) a MASTERDATA (2) button opens at once, but a
     * NONE (0) button shows the lock message first.
     */
    private int lockType = LOCKTYPE_NONE;
    private String lockMessage = "";
    private int medicineCount = 0;
    /**
     * Lets the wrong-device-time alert appear at most once per activity instance, even though the
     * loader runs on every resume.
     */
    private Boolean timeDeviceAlert = true;
    /**
     * The lock levels are ordered by severity. Because the thresholds used here are only NONE,
     * SOFT and MASTERDATA, FEATURES and ALL both route every tap through the lock message.
     */
    public static final int LOCKTYPE_NONE = 0;
    public static final int LOCKTYPE_SOFT = 1;
    public static final int LOCKTYPE_MASTERDATA = 2;
    public static final int LOCKTYPE_FEATURES = 3;
    public static final int LOCKTYPE_ALL = 4;

    /**
     * Feature switches read from the extras with getBoolean, so a missing key counts as false. The
     * listeners forward them as extras to the screens they open.
     */
    private Boolean enableDiary;
    private Boolean enableClasses;
    private Boolean enableNotifications;
    private Boolean enableCalendar;
    private Boolean enableSchoolData;
    private Boolean enableProfessionals;
    private Boolean enableStudents;
    private Boolean enableResponsibles;
    private Boolean enableMedicines;
    private Boolean enableFinancial;
    private Boolean enableTimeline;
    private boolean isProfileDiaryApplyToAllEnabled;
    private boolean enableClassDiary;
    private boolean enableSurvey;
    private boolean enableProfessionalCheckin;
    private boolean enableRoomChecklist;
    private boolean enableTrashBin;
    private boolean enableStudentHealthControl;
    private boolean enableAbsence;
    private boolean enableNursery;
    /**
     * Compared against "MAIN_LEFT" and "MAIN_BUTTON" to decide where the class diary entry goes.
     * The launching Intent must supply it, because doInitControls calls equals on it.
     */
    private String classDiaryButtonSetting;


    private Boolean enableArriving;
    /**
     * Switched on "MAIN_LEFT", "MAIN_BUTTON" and, in the extras-header test, "HIDE". It also gates
     * the health protocol side entries. It must be present in the extras, since a switch on a null
     * String throws.
     */
    private String reportCardIdButtonSetting;

    /**
     * Side pane holding the secondary entries. The header button opens and closes it, back closes
     * it first, and onResume closes it.
     */
    private SlidingPaneLayout paneLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset to false every time the menu is created, before anything else runs.
        DEUserPreferences.setBoolean(this, "enableDiaryMedicines", false);

        DELogger.infoBegin(this.getClass().getName(), "onCreate");
        // Gives the file manager this activity as its context before doInitControls starts splash
        // loading.
        DEFileManager.setContext(this);

        // Must come before doInitControls, because every view lookup there depends on this layout.
        setContentView(R.layout.view_menu_slider);

        // A saved state means the activity is being recreated, for example after a rotation.
        // doInitControls then skips the splash so it does not replay.
        boolean postRotation = savedInstanceState != null;
        doInitControls(postRotation);

        // Created after the controls are bound, so the badge views exist when its results arrive
        // in handleMainMenuLoad.
        mainLoader = new DEMainMenuLoader(this);

        mainLoader.doExecute();
    }

    @Override
    public void onBackPressed()
    {
        // The first back press only closes an open side pane. The activity's default back handling
        // runs only when the pane is already closed.
        if(paneLayout.isOpen())
            paneLayout.closePane();
        else
        {
            super.onBackPressed();

            logMemory();
        }
    }

    /**
     * Shows the lock text in an alert. Its OK button clears buttonClicked and starts the pending
     * intent, and every caller here passes its target, so the screen still opens after the message
     * is acknowledged.
     */
    private void showLockMessage(String lockMessage, final Intent tmpStartIntentAfter)
    {
        if (lockMessage != "") {
            // Keeps a reference to the activity, because inside the anonymous listener this refers
            // to the listener.
            final Activity tmpActivity = this;
            DEWindowHelper.showDialogAlert(this, lockMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            buttonClicked = false;
                            if (tmpStartIntentAfter != null)
                                tmpActivity.startActivity(tmpStartIntentAfter);
                        }
                    }
            );
        }
    }

    /**
     * Works like prepareButton, but chooses between the two calendar screens at tap time and
     * forwards a smaller set of flags. enabled switches the button's enabled state, and visible
     * picks VISIBLE or GONE, so hidden tiles take no space.
     */
    private void prepareCalendarButton(ViewGroup button, Boolean enabled, Boolean visible, final int tmpLock) {
        button.setEnabled(enabled);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        // These snapshots feed the extras, while the check further down reads the lockType field
        // live. doInitControls sets both fields from the extras before any prepare call, so the
        // two agree.
        final int tmpLockType = lockType;
        final String tmpLockMessage = lockMessage;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores repeat taps while a screen is opening or a lock dialog is pending.
                if (!buttonClicked) {

                    Intent tmpIntent;

                    // Chosen per tap, so the result of the most recent loader run decides. Without
                    // a loader the older calendar is used.
                    if(mainLoader != null && mainLoader.isNewCalendarEnabled()){
                        tmpIntent = new Intent(getApplicationContext(), DECalendarView2.class);
                    }else{
                        tmpIntent = new Intent(getApplicationContext(), DECalendarView.class);
                    }

                    tmpIntent.putExtra("okButtonEnabled", okButtonEnabled);
                    tmpIntent.putExtra("lockType", tmpLockType);
                    tmpIntent.putExtra("lockMessage", tmpLockMessage);
                    tmpIntent.putExtra("enableDiary", enableDiary);
                    tmpIntent.putExtra("enableClassDiary", enableClassDiary);
                    tmpIntent.putExtra("enableNotifications", enableNotifications);
                    tmpIntent.putExtra("enableCalendar", enableCalendar);
                    tmpIntent.putExtra("enableSchoolData", enableSchoolData);
                    tmpIntent.putExtra("enableProfessionals", enableProfessionals);
                    tmpIntent.putExtra("enableStudents", enableStudents);
                    tmpIntent.putExtra("enableClasses", enableClasses);
                    tmpIntent.putExtra("enableResponsibles", enableResponsibles);
                    tmpIntent.putExtra("enableMedicines", enableMedicines);
                    tmpIntent.putExtra("medicineCount", medicineCount);

                    // Opens directly when the current lock level is within this button's
                    // threshold. Otherwise the target is deferred until the lock dialog's OK.
                    if(lockType <= tmpLock)
                        startActivity(tmpIntent);
                    else
                        showLockMessage(tmpLockMessage, tmpIntent);
                }
                // Set even when the lock dialog is shown, so further taps wait until that dialog's
                // OK clears it.
                buttonClicked = true;
            }
        });
    }

    /**
     * Every button prepared here opens DEEmbedUI5 and passes only the initialView key, such as
     * "students" or "financial". None of the feature flags are sent.
     */
    private void prepareEmbedUI5Button(ViewGroup button, Boolean enabled, Boolean visible, final String initialView, final int tmpLock){
        button.setEnabled(enabled);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The same target class for every embedded screen. Only initialView tells the screens
        // apart.
        final Class tmpClass = DEEmbedUI5.class;
        final String tmpLockMessage = lockMessage;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonClicked) {
                    Intent tmpIntent = new Intent(getApplicationContext(), tmpClass);

                    tmpIntent.putExtra("initialView", initialView);

                    // Same gate as the other prepare methods, but it reads the lockType field at
                    // tap time instead of a snapshot.
                    if(lockType <= tmpLock)
                        startActivity(tmpIntent);
                    else
                        showLockMessage(tmpLockMessage, tmpIntent);
                }

                // Blocks further taps until onResume or the lock dialog resets the flag.
                buttonClicked = true;
            }
        });
    }

    /**
     * Generic tile binder. It sets the enabled and visible state, then on tap builds an intent for
     * tmpClass carrying every feature flag. medicineCount is read when the user taps, so the count
     * from the latest loader run is the one sent.
     */
    private void prepareButton(ViewGroup button, Boolean enabled, Boolean visible, final Class<?> tmpClass, final int tmpLock) {
        button.setEnabled(enabled);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Snapshots used only for the forwarded extras. They equal the fields because
        // doInitControls fills those fields before any prepare call.
        final int tmpLockType = lockType;
        final String tmpLockMessage = lockMessage;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single Intent per tap. Repeat taps are dropped until the flag is cleared.
                if (!buttonClicked) {
                    Intent tmpIntent = new Intent(getApplicationContext(), tmpClass);
                    tmpIntent.putExtra("okButtonEnabled", okButtonEnabled);
                    tmpIntent.putExtra("lockType", tmpLockType);
                    tmpIntent.putExtra("lockMessage", tmpLockMessage);
                    tmpIntent.putExtra("enableDiary", enableDiary);
                    tmpIntent.putExtra("enableClassDiary", enableClassDiary);
                    tmpIntent.putExtra("enableNotifications", enableNotifications);
                    tmpIntent.putExtra("enableCalendar", enableCalendar);
                    tmpIntent.putExtra("enableSchoolData", enableSchoolData);
                    tmpIntent.putExtra("enableProfessionals", enableProfessionals);
                    tmpIntent.putExtra("enableStudents", enableStudents);
                    tmpIntent.putExtra("enableClasses", enableClasses);
                    tmpIntent.putExtra("enableResponsibles", enableResponsibles);
                    tmpIntent.putExtra("enableMedicines", enableMedicines);
                    tmpIntent.putExtra("enableProfessionalCheckin", enableProfessionalCheckin);
                    tmpIntent.putExtra("enableRoomChecklist", enableRoomChecklist);
                    tmpIntent.putExtra("enableStudentHealthControl", enableStudentHealthControl);
                    tmpIntent.putExtra("enableAbsence", enableAbsence);
                    tmpIntent.putExtra("enableNursery", enableNursery);
                    tmpIntent.putExtra("medicineCount", medicineCount);

                    // Direct start when the lock level permits, otherwise the lock message is
                    // shown with this intent to follow.
                    if(lockType <= tmpLock)
                        startActivity(tmpIntent);
                    else
                        showLockMessage(tmpLockMessage, tmpIntent);
                }
                buttonClicked = true;
            }
        });
    }

    private void doInitControls(boolean postRotation) {
        // Must run first, because adjustTextViewSize, prepareImage, prepareDiary and the padding
        // code below all depend on the measured size.
        getScreenSize();

        // Kept in a field because onBackPressed and onResume also open or close this pane.
        paneLayout = ((SlidingPaneLayout) findViewById(R.id.menu_panel));

        ((ImageView) findViewById(R.id.panel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the side pane from the header button.
                if(paneLayout.isOpen())
                    paneLayout.closePane();
                else
                    paneLayout.openPane();
            }
        });

        DETextView masterDataHeader = (DETextView) findViewById(R.id.master_data_header);

        LinearLayout responsiblesLayout = (LinearLayout) findViewById(R.id.responsibles_layout);
        LinearLayout notificationsLayout = (LinearLayout) findViewById(R.id.notifications_layout);
        LinearLayout calendarLayout = (LinearLayout) findViewById(R.id.calendar_layout);
        LinearLayout studentsLayout = (LinearLayout) findViewById(R.id.students_layout);
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.settings_layout);
        LinearLayout professionalsLayout = (LinearLayout) findViewById(R.id.professionals_layout);
        LinearLayout classesLayout = (LinearLayout) findViewById(R.id.classes_layout);
        LinearLayout schoolLayout = (LinearLayout) findViewById(R.id.school_layout);
        LinearLayout arrivingLayout = (LinearLayout) findViewById(R.id.arriving_layout);
        RelativeLayout diaryLayout = (RelativeLayout) findViewById(R.id.diary_layout);
        LinearLayout timelineLayout = (LinearLayout) findViewById(R.id.timeline_layout);

        LinearLayout changePassLayout = (LinearLayout) findViewById(R.id.layout_change_pass);
        LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.about_layout);

        notificationCountView = (TextView) findViewById(R.id.notificationCount);
        diaryCountView = (TextView) findViewById(R.id.diaryCount);
        medicineCountView = (TextView) findViewById(R.id.medicineCount);
        timelineCountView = (TextView) findViewById(R.id.timeline_count);

        // Left INVISIBLE, so it keeps its space, until the first loader result makes
        // countToTextView show or hide it.
        medicineCountView.setVisibility(View.INVISIBLE);

        TextView schoolNameView = (TextView) findViewById(R.id.textSchoolName);

        // The menu must be started with extras. Every read below assumes this Bundle exists.
        Bundle extras = getIntent().getExtras();

        // getBoolean returns false for a missing key, so an absent flag disables its feature.
        enableDiary = extras.getBoolean("enableDiary");
        enableClassDiary = extras.getBoolean("enableClassDiary");
        enableSurvey = extras.getBoolean("enableSurvey");
        enableTrashBin = extras.getBoolean("enableTrashBin");
        enableNotifications = extras.getBoolean("enableNotifications");
        enableCalendar = extras.getBoolean("enableCalendar");
        enableSchoolData = extras.getBoolean("enableSchoolData");
        enableProfessionals = extras.getBoolean("enableProfessionals");
        enableStudents = extras.getBoolean("enableStudents");
        enableClasses = extras.getBoolean("enableClasses");
        enableResponsibles = extras.getBoolean("enableResponsibles");
        enableMedicines = extras.getBoolean("enableMedicines");
        enableProfessionalCheckin = extras.getBoolean("enableProfessionalCheckin");
        enableRoomChecklist = extras.getBoolean("enableRoomChecklist");
        enableStudentHealthControl = extras.getBoolean("enableStudentHealthControl");
        enableAbsence = extras.getBoolean("enableAbsence");
        enableNursery = extras.getBoolean("enableNursery");
        enableTimeline = extras.getBoolean("enableTimeline");
        enableArriving = extras.getBoolean("enableArriving");
        // Read here because several visibility choices below compare it with fixed strings.
        reportCardIdButtonSetting = extras.getString("reportCardIdButtonSetting");

        classDiaryButtonSetting = extras.getString("classDiaryButtonSetting");

        school.setMediaURL(extras.getString("mediaURL"));
        school.setMediaURLLandscape(extras.getString("mediaURLLandscape"));

        // getInt defaults to 0 when the key is absent, which hides the badge below.
        Integer notificationCount = extras.getInt("notificationCount");
        okButtonEnabled = extras.getBoolean("isDiaryOKEnabled");
        // Missing lock settings give LOCKTYPE_NONE, so every tile opens directly.
        lockType = extras.getInt("lockType");
        lockMessage = extras.getString("lockMessage");
        enableFinancial = extras.getBoolean("enableFinancial");

        Boolean showFinancial = false;

        // Financial is shown only when the flag is set and the device runs API 23 (M) or newer.
        // Otherwise both the header and the entry are gone.
        if (enableFinancial && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showFinancial = true;
        }

        ((DETextView) findViewById(R.id.financial_header)).setVisibility(showFinancial ? View.VISIBLE : View.GONE);
        // Threshold NONE means any lock level above zero shows the lock message before the
        // financial screen opens.
        prepareEmbedUI5Button((LinearLayout) findViewById(R.id.financial_layout), true, showFinancial, "financial", LOCKTYPE_NONE);

        // The master data header is hidden only when all five master data features are off.
        if (!enableStudents && !enableClasses && !enableResponsibles && !enableProfessionals && !enableSchoolData)
            masterDataHeader.setVisibility(View.GONE);
        else
            masterDataHeader.setVisibility(View.VISIBLE);

        schoolNameView.setText(extras.getString("schoolName"));

        // Zero hides the badge, 1 to 9 are shown as-is, and anything above 9 shows "+9", so 12
        // becomes "+9". Unlike countToTextView, only zero hides it here.
        if (notificationCount.compareTo(0) != 0) {
            if (notificationCount > 9) {
                notificationCountView.setText("+9");
            } else {
                notificationCountView.setText(notificationCount.toString());
            }
            notificationCountView.setVisibility(View.VISIBLE);
        } else {
            notificationCountView.setVisibility(View.GONE);
        }

        // Scales each main tile caption to the screen height. Later setTextSize calls on
        // menu_diary replace this size.
        adjustTextViewSize(R.id.menu_notification);
        adjustTextViewSize(R.id.menu_calendar);
        adjustTextViewSize(R.id.menu_diary);
        adjustTextViewSize(R.id.menu_settings);
        adjustTextViewSize(R.id.menu_medicines);

        DETextView extrasHeader = (DETextView) findViewById(R.id.extras_header);

        // The extras header is hidden only when nothing in that section would be shown: the class
        // diary is not on the left, arrivals and surveys are off, the report card is hidden, and
        // there is no personal diary moved to the side pane.
        if(
            !classDiaryButtonSetting.equals("MAIN_LEFT")
            && !(enableArriving)
            && reportCardIdButtonSetting.equals("HIDE")
            && !(enableSurvey)
            && !(enableDiary && classDiaryButtonSetting.equals("MAIN_BUTTON"))
        )
            extrasHeader.setVisibility(View.GONE);
        else
            extrasHeader.setVisibility(View.VISIBLE);

        LinearLayout sideMedicinesLayout = (LinearLayout) findViewById(R.id.side_medicines_layout);
        LinearLayout sideReportCardLayout = (LinearLayout) findViewById(R.id.side_report_card_layout);
        LinearLayout sideClassDiaryLayout = (LinearLayout) findViewById(R.id.side_class_diary_layout);
        LinearLayout sideDiaryLayout = (LinearLayout) findViewById(R.id.side_diary_layout);

        LinearLayout sideProfessionalCheckinLayout = (LinearLayout) findViewById(R.id.side_professional_checkin);
        LinearLayout sideProfessionalCheckoutLayout = (LinearLayout) findViewById(R.id.side_professional_checkout);
        LinearLayout sideRoomChecklistLayout = (LinearLayout) findViewById(R.id.side_room_checklist);
        LinearLayout sideStudentControlLayout = (LinearLayout) findViewById(R.id.side_student_control);

        LinearLayout medicinesLayout = (LinearLayout) findViewById(R.id.medicines_layout);
        LinearLayout reportCardLayout = (LinearLayout) findViewById(R.id.report_card_layout);

        LinearLayout sideHealthAbsencesLayout = (LinearLayout) findViewById(R.id.side_health_absences);
        LinearLayout sideHealthNurseryLayout = (LinearLayout) findViewById(R.id.side_health_nursery);

        LinearLayout sideSurveysLayout = (LinearLayout) findViewById(R.id.side_surveys);
        LinearLayout sideMealsLayout = (LinearLayout) findViewById(R.id.side_meals);
        LinearLayout sideAuthorizationsLayout = (LinearLayout) findViewById(R.id.side_authorizations);
        LinearLayout sideTrashLayout = (LinearLayout) findViewById(R.id.side_trash_layout);

        // Surveys and authorizations both depend on enableSurvey, while meals is always shown and
        // enabled.
        prepareEmbedUI5Button(sideSurveysLayout, enableSurvey, enableSurvey, "surveys", LOCKTYPE_MASTERDATA);
        prepareEmbedUI5Button(sideMealsLayout, true, true, "meals", LOCKTYPE_MASTERDATA);
        prepareEmbedUI5Button(sideAuthorizationsLayout, enableSurvey, enableSurvey, "authorizations", LOCKTYPE_MASTERDATA);
        prepareEmbedUI5Button(sideTrashLayout, enableTrashBin, enableTrashBin, "trashBin", LOCKTYPE_MASTERDATA);

        // The health protocol entries appear in the side pane only when the report card takes the
        // main tile ("MAIN_BUTTON"). Their NONE threshold shows the lock message at any lock
        // level.
        prepareButton(sideProfessionalCheckinLayout, true, enableProfessionalCheckin && reportCardIdButtonSetting.equals("MAIN_BUTTON"), DEHealthProtocolProfessionalCheckin.class, LOCKTYPE_NONE);
        prepareButton(sideProfessionalCheckoutLayout, true, enableProfessionalCheckin && reportCardIdButtonSetting.equals("MAIN_BUTTON"), DEHealthProtocolProfessionalCheckout.class, LOCKTYPE_NONE);
        prepareButton(sideRoomChecklistLayout, true, enableRoomChecklist && reportCardIdButtonSetting.equals("MAIN_BUTTON"), DEHealthProtocolRoomChecklist.class, LOCKTYPE_NONE);
        prepareButton(sideStudentControlLayout, true, enableStudentHealthControl && reportCardIdButtonSetting.equals("MAIN_BUTTON"), DEHealthProtocolStudentControl.class, LOCKTYPE_NONE);

        prepareButton(sideHealthAbsencesLayout, true, enableAbsence && reportCardIdButtonSetting.equals("MAIN_BUTTON"), DEHealthAbsenceList.class, LOCKTYPE_NONE);
        prepareButton(sideHealthNurseryLayout, true, enableNursery && reportCardIdButtonSetting.equals("MAIN_BUTTON"), DEHealthNurseryListView.class, LOCKTYPE_NONE);

        ImageView medicinesImageView = (ImageView) findViewById(R.id.medicines_image);
        DETextView medicinesTitleView = (DETextView) findViewById(R.id.menu_medicines);

        // Decides what the shared medicines tile and the report card entries do, based on where
        // the report card button belongs.
        switch(reportCardIdButtonSetting)
        {
            // The report card goes to the side pane. The main tile becomes a health menu when any
            // health feature is on, otherwise it is the medicines tile.
            case "MAIN_LEFT":
                if(enableProfessionalCheckin || enableRoomChecklist || enableStudentHealthControl || enableAbsence || enableNursery){
                    medicinesImageView.setImageResource(R.drawable.ic_main_health);
                    medicinesTitleView.setText(R.string.health);
                    // The health menu tile is always enabled, even when medicines are disabled.
                    prepareButton(medicinesLayout, true, true, DEHealthMenuView.class, LOCKTYPE_MASTERDATA);
                } else{
                    medicinesImageView.setImageResource(R.drawable.ic_main_medicine);
                    medicinesTitleView.setText(R.string.menu_medicines);
                    prepareButton(medicinesLayout, enableMedicines, true, DEMedicinesView.class, LOCKTYPE_MASTERDATA);
                }
                // The main report card tile is hidden and the side entry is shown. Both open the
                // embedded competency report card.
                prepareEmbedUI5Button(reportCardLayout, true, false, "reportCardCompetency", LOCKTYPE_MASTERDATA);
                prepareEmbedUI5Button(sideReportCardLayout, true, true, "reportCardCompetency", LOCKTYPE_MASTERDATA);
                prepareButton(sideMedicinesLayout, enableMedicines, false, DEMedicinesView.class, LOCKTYPE_MASTERDATA);
                break;

            // The report card takes the main tile, and medicines move to the side pane. The health
            // entries are shown individually in the side pane by the calls above.
            case "MAIN_BUTTON":
                prepareButton(medicinesLayout, enableMedicines, false, DEMedicinesView.class, LOCKTYPE_MASTERDATA);
                prepareEmbedUI5Button(reportCardLayout, true, true, "reportCardCompetency", LOCKTYPE_MASTERDATA);
                prepareEmbedUI5Button(sideReportCardLayout, true, false, "reportCardCompetency", LOCKTYPE_MASTERDATA);
                prepareButton(sideMedicinesLayout, enableMedicines, true, DEMedicinesView.class, LOCKTYPE_MASTERDATA);
                break;

            // Any other value, including "HIDE", hides the report card everywhere and keeps the
            // medicines or health main tile as in "MAIN_LEFT".
            default:
                if(enableProfessionalCheckin || enableRoomChecklist || enableStudentHealthControl || enableAbsence || enableNursery){
                    medicinesImageView.setImageResource(R.drawable.ic_main_health);
                    medicinesTitleView.setText(R.string.health);
                    prepareButton(medicinesLayout, true, true, DEHealthMenuView.class, LOCKTYPE_MASTERDATA);
                }
                else {
                    medicinesImageView.setImageResource(R.drawable.ic_main_medicine);
                    medicinesTitleView.setText(R.string.menu_medicines);
                    prepareButton(medicinesLayout, enableMedicines, true, DEMedicinesView.class, LOCKTYPE_MASTERDATA);
                }
                // In this case the hidden report card entries are bound to DEReportCardView
                // instead of the embedded screen.
                prepareButton(reportCardLayout, true, false, DEReportCardView.class, LOCKTYPE_MASTERDATA);
                prepareButton(sideReportCardLayout, true, false, DEReportCardView.class, LOCKTYPE_MASTERDATA);
                prepareButton(sideMedicinesLayout, enableMedicines, false, DEMedicinesView.class, LOCKTYPE_MASTERDATA);
                break;
        }

        // Notifications stay visible, and the enable flag only switches the tile's enabled state.
        prepareButton(notificationsLayout, enableNotifications, true, DENotificationView.class, LOCKTYPE_MASTERDATA);

        // The side class diary entry is shown only when its setting is "MAIN_LEFT".
        prepareEmbedUI5Button(sideClassDiaryLayout, true, classDiaryButtonSetting.equals("MAIN_LEFT"), "classDiary", LOCKTYPE_MASTERDATA);

        // With "MAIN_BUTTON" the main diary tile opens the embedded class diary and is visible
        // only when that feature is on. The personal diary then moves to the side pane.
        if(classDiaryButtonSetting.equals("MAIN_BUTTON"))
        {
            prepareEmbedUI5Button(diaryLayout, enableClassDiary, enableClassDiary, "classDiary", LOCKTYPE_MASTERDATA);

            DETextView diaryMenuText = (DETextView) findViewById(R.id.menu_diary);
            diaryMenuText.setText(R.string.main_button_class_diary);
            // setTextSize(float) uses scaled pixels, so this replaces the pixel size that
            // adjustTextViewSize set for menu_diary.
            diaryMenuText.setTextSize(16);
        }
        else {
            prepareButton(diaryLayout, enableDiary, true, DEDiaryView.class, LOCKTYPE_MASTERDATA);

            DETextView diaryMenuText = (DETextView) findViewById(R.id.menu_diary);
            diaryMenuText.setText(R.string.menu_diary_caps);
            // Same replacement as in the other branch, with a larger size for the personal diary
            // caption.
            diaryMenuText.setTextSize(18);
        }

        // The personal diary side entry appears only when the main tile was given to the class
        // diary.
        prepareButton(sideDiaryLayout, true, enableDiary && classDiaryButtonSetting.equals("MAIN_BUTTON"), DEDiaryView.class, LOCKTYPE_MASTERDATA);

        // The calendar uses its own binder, which picks the calendar screen at tap time.
        prepareCalendarButton(calendarLayout, enableCalendar, true, LOCKTYPE_MASTERDATA);

        // SOFT threshold: these open directly only at lock level NONE or SOFT.
        prepareEmbedUI5Button(studentsLayout, enableStudents, enableStudents, "students", LOCKTYPE_SOFT);
        prepareEmbedUI5Button(responsiblesLayout, enableResponsibles, enableResponsibles, "responsibles", LOCKTYPE_SOFT);

        prepareButton(settingsLayout, true, true, DESettingsView.class, LOCKTYPE_MASTERDATA);
        prepareEmbedUI5Button(professionalsLayout, enableProfessionals, enableProfessionals, "professionals", LOCKTYPE_SOFT);
        prepareEmbedUI5Button(arrivingLayout, enableArriving, enableArriving, "arrivals", LOCKTYPE_SOFT);
        prepareEmbedUI5Button(classesLayout, enableClasses, enableClasses, "classes", LOCKTYPE_SOFT);
        prepareEmbedUI5Button(schoolLayout, enableSchoolData, enableSchoolData, "school", LOCKTYPE_MASTERDATA);

        prepareButton(changePassLayout, true, true, DEChangePassView.class, LOCKTYPE_MASTERDATA);
        prepareButton(aboutLayout, true, true, DEAboutView.class, LOCKTYPE_MASTERDATA);
        prepareButton(timelineLayout, enableTimeline, true, DETimelineView.class, LOCKTYPE_MASTERDATA);

        // Makes each main icon square, sized from the short screen edge.
        prepareImage(R.id.notifications_image);
        prepareImage(R.id.calendar_image);
        prepareImage(R.id.timeline_image);
        prepareImage(R.id.medicines_image);
        prepareImage(R.id.report_card_image);

        // Load Splash Image
        if (measuredWidth > 0) {
            // Sizing the diary tile needs a measured width, so it runs only inside this check.
            prepareDiary(diaryLayout);
            if (measuredWidth > measuredHeight) {
                // Landscape padding, for example 1080 * 40 / 768 = 56 px above the top row and
                // below the bottom row.
                int verticalMarginPixelCount = measuredHeight * HORIZONTAL_MARGIN / HORIZONTAL_BASELINE_HEIGHT;
                notificationsLayout.setPadding(0, verticalMarginPixelCount, 0, 0);
                calendarLayout.setPadding(0, verticalMarginPixelCount, 0, 0);
                timelineLayout.setPadding(0, 0, 0, verticalMarginPixelCount);
                medicinesLayout.setPadding(0, 0, 0, verticalMarginPixelCount);
                reportCardLayout.setPadding(0, 0, 0, verticalMarginPixelCount);
                // The splash is shown only on first creation, not after a recreation.
                if (!postRotation) loadSplashImage(extras.getInt("idSchoolImageLandscape"), true);
            }
            else {
                // Portrait padding, for example 1920 * 120 / 1024 = 225 px.
                int verticalMarginPixelCount = measuredHeight * VERTICAL_MARGIN / VERTICAL_BASELINE_HEIGHT;
                notificationsLayout.setPadding(0, verticalMarginPixelCount, 0, 0);
                calendarLayout.setPadding(0, verticalMarginPixelCount, 0, 0);
                timelineLayout.setPadding(0, 0, 0, verticalMarginPixelCount);
                medicinesLayout.setPadding(0, 0, 0, verticalMarginPixelCount);
                reportCardLayout.setPadding(0, 0, 0, verticalMarginPixelCount);
                if (!postRotation) loadSplashImage(extras.getInt("idSchoolImage"), false);
            }
        }
        else {
            // Without a measured size, padding and diary sizing are skipped, and the portrait
            // splash is still tried.
            if (!postRotation) loadSplashImage(extras.getInt("idSchoolImage"), false);
        }
    }

    /**
     * Text height is 28 px per baseline screen height. For example, a landscape height of 1080
     * gives 1080 * 28 / 768 = 39 px with integer division, and a portrait height of 2048 gives 56
     * px.
     */
    private void adjustTextViewSize(int idTextView) {
        int pixelCount;

        if (measuredWidth > measuredHeight) {
            pixelCount = measuredHeight * 28 / HORIZONTAL_BASELINE_HEIGHT;
        }
        else {
            pixelCount = measuredHeight * 28 / VERTICAL_BASELINE_HEIGHT;
        }

        DETextView myView = (DETextView) findViewById(idTextView);

        myView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelCount);
    }

    /**
     * A non-positive media id goes straight to the bundled splash. Otherwise the stored copy is
     * tried first, and if loading it fails a download is started while the bundled splash is
     * shown.
     */
    private void loadSplashImage(int idMedia, boolean isLandscape) {
        if (idMedia > 0) {
            DEImage img = (isLandscape) ? school.getImageLandscape() : school.getImage();

            if (img.loadFromSD(idMedia, 9000)) {
                showWelcomePopup(img);
            }
            else {
                String mediaURL = (isLandscape) ? school.getMediaURLLandscape() : school.getMediaURL();
                img.setIdMedia(idMedia);
                DEServiceCallerURLImageGet callerImage = new DEServiceCallerURLImageGet(this, img, mediaURL);
                // The download finishes in onServiceFinish, which saves the image rather than
                // showing it.
                callerImage.doExecute();
                showDefaultSplashScreen(isLandscape);
            }
        }
        else {
            showDefaultSplashScreen(isLandscape);
        }
    }

    /**
     * Shows the bundled portrait or landscape drawable. Any exception is swallowed, and then no
     * splash is shown.
     */
    private void showDefaultSplashScreen(boolean isLandscape) {
        int splashScreenId = (isLandscape) ? R.drawable.splash_landscape : R.drawable.splash_portrait;

        try {
            Bitmap resBmp = BitmapFactory.decodeResource(getResources(), splashScreenId);

            showWelcomePopup(new DEImage(resBmp));
        }
        catch (Exception e) {
        }
    }

    /**
     * Sets the icon to one fifth of the short screen edge. For example, 1080 x 1920 gives 1080 / 5
     * = 216 px for both width and height.
     */
    private void prepareImage(int idImage) {
        float pixelCount;
        int layoutCount = 5;
        if (measuredWidth > measuredHeight) {
            pixelCount = measuredHeight;
        }
        else {
            pixelCount = measuredWidth;
        }

        ImageView myView = (ImageView) findViewById(idImage);
        ViewGroup.LayoutParams params = myView.getLayoutParams();

        params.width = params.height = (int) (pixelCount / layoutCount);
        myView.setLayoutParams(params);
    }

    /**
     * The diary icon gets 3/8 of the short edge and its tile 1/2. For example, a short edge of
     * 1080 gives 405 px and 540 px, using integer arithmetic.
     */
    private void prepareDiary(RelativeLayout diaryLayout) {
        int shortEdge;

        if (measuredWidth > measuredHeight) {
            shortEdge = measuredHeight;
        }
        else {
            shortEdge = measuredWidth;
        }

        ImageView diaryImage = (ImageView) diaryLayout.findViewById(R.id.diary_image);
        ViewGroup.LayoutParams params = diaryImage.getLayoutParams();
        params.width = params.height = shortEdge * 3 / 8;
        diaryImage.setLayoutParams(params);

        // The cast requires the diary tile's parent to be a RelativeLayout.
        @SuppressWarnings("ResourceType") RelativeLayout.LayoutParams diaryParams = (RelativeLayout.LayoutParams) diaryLayout.getLayoutParams();
        diaryParams.width = diaryParams.height = shortEdge * 2 / 4;
        diaryLayout.setLayoutParams(diaryParams);
    }

    /**
     * Measures the default display: getSize on API 13 and newer, the older width and height
     * getters before that.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void getScreenSize() {
        WindowManager wm = getWindowManager();

        if (Build.VERSION.SDK_INT >= 13) {
            Point p = new Point();
            wm.getDefaultDisplay().getSize(p);
            measuredWidth = p.x;
            measuredHeight = p.y;
        }
        else {
            Display d = wm.getDefaultDisplay();
            measuredWidth = d.getWidth();
            measuredHeight = d.getHeight();
        }
    }

    /**
     * Any push, whatever its command or payload, reloads the menu data. The work is posted to the
     * UI thread because the results update views.
     */
    @Override
    public void onPushNotification(int command, JSONObject jsonParam) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainLoader.doExecute();
            }
        });
    }

    /**
     * Each return to the menu clears posted notifications, closes the pane, accepts taps again,
     * takes over push delivery and refreshes counts.
     */
    protected void onResume() {
        super.onResume();

        notificationDisplay.cancelNotifications(this);

        paneLayout.closePane();

        buttonClicked = false;

        // Static registration, so pushes reach only the menu that is in the foreground.
        DEMessagingService.currentReceiver = this;

        mainLoader.doExecute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared only if this instance is still registered, so a receiver registered by another
        // screen is not removed.
        if (DEMessagingService.currentReceiver == this) {
            DEMessagingService.currentReceiver = null;
        }
    }



    // ServiceCaller Handling
    // ----------------------
    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
    }

    /**
     * Routes each finished service call by its type: menu data updates the screen, and a
     * downloaded splash image is saved.
     */
    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        if (caller instanceof DEMainMenuLoader) {
            handleMainMenuLoad(caller);
        }
        else if (caller instanceof DEServiceCallerURLImageGet) {
            DEImage image = ((DEServiceCallerURLImageGet) caller).getImage();
            // The downloaded image is only saved here, because the bundled splash was already
            // shown in its place.
            image.saveImage();
        }
    }

    /**
     * The memory figures arrive in kilobytes and are divided by 1024 for megabytes. Locale.ROOT
     * keeps the decimal point independent of the device locale.
     */
    private void logMemory() {
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        DELogger.info("MainMenu", "logMemory", String.format(Locale.ROOT, "Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
                mi.getTotalPss() / 1024.0, mi.getTotalPrivateDirty() / 1024.0, mi.getTotalSharedDirty() / 1024.0));
    }

    /**
     * Hides the splash and replaces its bitmap with a transparent resource, so the image view no
     * longer holds the splash.
     */
    private void clearSplash() {
        ImageView welcomeImage = (ImageView) findViewById(R.id.welcome_image);
        findViewById(R.id.welcome_view).setVisibility(View.GONE);
        welcomeImage.setImageResource(android.R.color.transparent);

        logMemory();
    }

    /**
     * Shows the splash scaled to the screen for 2000 ms, then fades it over 500 ms and clears it,
     * about 2.5 s in all.
     */
    private void showWelcomePopup(DEImage img) {
        final ImageView welcomeImage = (ImageView) findViewById(R.id.welcome_image);
        final View welcomeView = findViewById(R.id.welcome_view);

        final View frameBar = findViewById(R.id.frame_bar);

        // The bar over the splash follows the "enableSplashText" preference.
        if (DEUserPreferences.getBoolean(this,"enableSplashText")) {
            frameBar.setVisibility(View.VISIBLE);
        }
        else {
            frameBar.setVisibility(View.GONE);
        }

        Bitmap enhanced = img.getEnhancedBitmapImage(measuredWidth, measuredHeight);

        // The source bitmap is recycled only when the scaled result is a different bitmap.
        // Recycling the shared one would break the image being displayed.
        if (img.getBitmapImage() != enhanced) {
            img.recycle();
        }

        welcomeImage.setImageBitmap(enhanced);

        int duration = 2000;

        welcomeView.setVisibility(View.VISIBLE);
        welcomeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                welcomeView.animate()
                    .setDuration(500)
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            clearSplash();
                        }
                    });
            }
        }, duration);
    }

    /**
     * Zero or negative counts hide the badge, 1 to 9 are shown as-is, and larger counts show "+9".
     * For example, 5 gives "5" and 10 gives "+9".
     */
    private void countToTextView(int count, TextView textView) {
        if (count > 0) {
            if (count > 9) {
                textView.setText("+9");
            }
            else {
                textView.setText(String.format("%d", count));
            }
            textView.setVisibility(View.VISIBLE);
        }
        else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a finished menu load: it stores the diary preference, refreshes every badge, handles
     * authorization expiry and the device time check, and may force a check-in.
     */
    private void handleMainMenuLoad(DEServiceCaller caller) {
        DEMainMenuLoader loader = (DEMainMenuLoader) caller;
        // Stored in a field and also written to the "profileEnableDiaryApplyToAll" preference.
        isProfileDiaryApplyToAllEnabled = loader.isDiaryApplyToAllEnabled();

        // Shared preferences
        DEUserPreferences.setBoolean(this, "profileEnableDiaryApplyToAll", isProfileDiaryApplyToAllEnabled);

        countToTextView(loader.getNotificationCount(), notificationCountView);

        // On API 23 and newer, the diary badge follows the main diary tile: it shows class diary
        // counts when that tile opens the class diary. Otherwise it shows the personal diary count
        // and marks pending class diary entries with a highlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(classDiaryButtonSetting.equals("MAIN_BUTTON"))
                countToTextView(loader.getClassDiaryCount(), diaryCountView);
            else{
                findViewById(R.id.highlight_classroom).setVisibility(loader.getClassDiaryCount() > 0 ? View.VISIBLE : View.GONE);
                countToTextView(loader.getDiaryCount(), diaryCountView);
            }
        } else {
            // Older devices always show the personal diary count.
            countToTextView(loader.getDiaryCount(), diaryCountView);
        }

        countToTextView(loader.getMedicineCount(), medicineCountView);
        countToTextView(loader.getTimelineCount(), timelineCountView);

        // Kept in a field so later taps forward the latest count as the "medicineCount" extra.
        medicineCount = loader.getMedicineCount();


        // When authorization has expired, taps are blocked and the dialog's OK closes the menu.
        if (loader.isAuthorizationTimeExpired()) {
            buttonClicked = true;
            DEWindowHelper.showDialogAlert(this, getString(R.string.msg_authorization_time), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        }
        else {
            // A wrong device time gets one alert per instance, and its OK button only dismisses
            // it.
            if (!loader.isTimeDeviceOk()) {
                if (timeDeviceAlert) {
                    timeDeviceAlert = false;

                    DEWindowHelper.showDialogAlert(this, getString(R.string.time_device_alert), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                }
            }
        }

        // Checked after every load, so each resume or push that still reports a forced check-in
        // opens the check-in screen again, regardless of buttonClicked.
        if(loader.isForceCheckin()){
            Intent intent = new Intent(getApplicationContext(), DEHealthProtocolProfessionalCheckin.class);
            intent.putExtra("force.checkin", true);
            startActivity(intent);
        }
    }
}
