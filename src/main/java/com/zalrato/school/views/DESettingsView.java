/*
 * Settings screen that binds switches to stored user preferences and offers a push-token reset.
 * onCreate sets the layout and gives the apply-to-all diary setting a default of true on first
 * run. It then wires the controls: each switch starts from its stored value and writes back on
 * every toggle. The reset button deletes the push token and, once a new one arrives, reruns login
 * validation with the saved credentials. As a ServiceCallback this activity hides the token
 * spinner when a service finishes or is cancelled, and the up arrow closes the screen.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.util.DEDateTime;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DELoginValidate;
import com.zalrato.school.messaging.DEMessagingUtil;

public class DESettingsView extends Activity implements DEServiceFragment.ServiceCallback {

  /**
   * Preference keys, public so other classes can read the same settings.
   */
  public static final String ENABLE_MEDICINE_ALARMS_TAG = "enableMedicineAlarms";
  public static final String KEEP_CONNECTED = "keepConnected";
  public static final String ENABLE_DIARY_MEDICINES = "enableDiaryMedicines";
  public static final String PROFILE_ENABLE_DIARY_APPLY_TO_ALL = "profileEnableDiaryApplyToAll";
  public static final String ENABLE_DIARY_APPLY_TO_ALL = "enableDiaryApplyToAll";

  /**
   * Spinner shown when a token reset starts and hidden by the service callbacks.
   */
  ProgressBar tokenProgress;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_settings);
    // Writes the default only when the key is absent, so a user's earlier false choice survives
    // later launches.
    if (!DEUserPreferences.hasSetting(this, ENABLE_DIARY_APPLY_TO_ALL)) {
      DEUserPreferences.setBoolean(this, ENABLE_DIARY_APPLY_TO_ALL, true);
    }
    doInitControls();
  }

  private void showSchoolData() {
    Intent intent = new Intent(this.getApplicationContext(), DESchoolDataView.class);
    startActivity(intent);
  }

  private void doInitControls() {
    getIntent().getExtras();

    ActionBar actionBar = this.getActionBar();
    // The up arrow arrives as android.R.id.home in onOptionsItemSelected.
    actionBar.setDisplayHomeAsUpEnabled(true); // para mostrar a seta de volta

    Switch notificationsSwitch = (Switch) this.findViewById(R.id.show_notifications);
    notificationsSwitch.setChecked(DEUserPreferences.getShowNotifications(this));
    // Each toggle is saved at once; the screen has no separate save step.
    notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DEUserPreferences.setShowNotifications(buttonView.getContext(), isChecked);
      }
    });

    Switch medicineSwitch = (Switch) this.findViewById(R.id.alert_medicines);
    medicineSwitch.setChecked(DEUserPreferences.getBoolean(this,
        ENABLE_MEDICINE_ALARMS_TAG));
    medicineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DEUserPreferences.setBoolean(buttonView.getContext(), ENABLE_MEDICINE_ALARMS_TAG, isChecked);
      }
    });

    Switch keepConnectedSwitch = (Switch) this.findViewById(R.id.keep_connected);
    keepConnectedSwitch.setChecked(DEUserPreferences.getBoolean(this, KEEP_CONNECTED));
    keepConnectedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DEUserPreferences.setBoolean(buttonView.getContext(), KEEP_CONNECTED, isChecked);
      }
    });

    Switch enableDiaryApplyToAllSwitch = (Switch) this.findViewById(R.id.enable_diary_apply_to_all);
    enableDiaryApplyToAllSwitch.setChecked(DEUserPreferences.getBoolean(this, ENABLE_DIARY_APPLY_TO_ALL));
    enableDiaryApplyToAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DEUserPreferences.setBoolean(buttonView.getContext(), ENABLE_DIARY_APPLY_TO_ALL, isChecked);
      }
    });
    // The apply-to-all switch is shown only when a separate profile flag is set; GONE removes it
    // from the layout entirely.
    boolean profileEnableDiaryApplyToAll = DEUserPreferences.getBoolean(this, PROFILE_ENABLE_DIARY_APPLY_TO_ALL);
    if (profileEnableDiaryApplyToAll) {
      enableDiaryApplyToAllSwitch.setVisibility(View.VISIBLE);
    } else {
      enableDiaryApplyToAllSwitch.setVisibility(View.GONE);
    }
    DEButton resetTokenButton = (DEButton) this.findViewById(R.id.resetPushTokenButton);
    tokenProgress = (ProgressBar) this.findViewById(R.id.resetTokenProgress);
    resetTokenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shown before the deletion starts; only onServiceFinish or onServiceCancel hide it again.
        tokenProgress.setVisibility(View.VISIBLE);
        // Created before the deletion so the callback can reuse it; the stored credentials are
        // read only when the new token arrives.
        final DELoginValidate login = new DELoginValidate(DESettingsView.this);
        DEMessagingUtil.deleteToken(DESettingsView.this, new DEMessagingUtil.PustTokenListener() {
          @Override
          public void OnNewToken() {
            login.setLoginDetails(DEUserPreferences.getRegisterCode(DESettingsView.this),
                    DEUserPreferences.getPassword(DESettingsView.this));
            login.doExecute();
          }
        });
      }
    });

    EditText et = (EditText) this.findViewById(R.id.timezone);
    // Shows the timezone reported by a fresh DEDateTime.
    et.setText(new DEDateTime().getTimezone());
  }

  /**
   * Chamado quando o menu eh clicado
   *
   * @return true se a nao chamou o menu padrao
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for every item, handled or not; an exception is reported through DEBug and
    // shown to the user in an error dialog.
    try {
      if (item.getItemId() == android.R.id.home) {
        this.finish();
      }
    } catch (Exception e) {
      // reporta
      DEBug bug = new DEBug(this.getClass().getSimpleName(),
          "onOptionsItemSelected", e);
      bug.doReportBug();

      // mostra mensagem ao usuario
      DEWindowHelper.showDialogUnexpectedError(this, e);
    }

    return true;
  }

  private void callAbout() {
    startActivity(new Intent(this, DEAboutView.class));
  }

  private void callChangePass() {
    startActivity(new Intent(this, DEChangePassView.class));
  }

  @Override
  public void onServiceCancel(DEServiceCaller service) {
    tokenProgress.setVisibility(View.GONE);
  }

  @Override
  public void onServiceFinish(DEServiceCaller service) {
    tokenProgress.setVisibility(View.GONE);
    // A finished service also confirms the new token with a short toast.
    Toast.makeText(this, R.string.push_token_generated, Toast.LENGTH_SHORT).show();
  }

  /**
   * Left empty; the reset button already shows the spinner.
   */
  @Override
  public void onServiceStart(DEServiceCaller service) {

  }
}
