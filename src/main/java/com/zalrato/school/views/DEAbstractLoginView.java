/*
 * Base login activity that listens for a login validation service. It shows a non-cancelable
 * progress dialog while the call runs. When the call finishes it either reports the error, shows a
 * test-user notice, or branches on the returned lock type. A login that goes through is stored in
 * the saved users list and its school name in preferences. The main menu is then opened with every
 * feature flag and setting from the login as intent extras. onServiceFinish replaces loginValidate
 * with the caller that finished, so later getLogin calls read that caller's result.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DELoginValidate;
import com.zalrato.school.models.DELogin;
import com.zalrato.school.models.DEUsersList;

public abstract class DEAbstractLoginView extends Activity implements DEServiceFragment.ServiceCallback {

	//MEMBERS
	protected ProgressDialog progressDialog;
	/**
	 * Created in onCreate and overwritten in onServiceFinish by the finished caller when it is a
	 * DELoginValidate.
	 */
	protected DELoginValidate loginValidate;

	//OVERRIDDES
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DEFileManager.setContext(this);
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot close it; only onServiceFinish, onServiceCancel and
		// onSaveInstanceState dismiss it.
		progressDialog.setCancelable(false);
		this.loginValidate = new DELoginValidate(this);
	}

	//METHODS PROTECTED
	protected void doCallMainMenu() {
        // The login is read without a null check. The extra keys below are plain string literals,
        // so the receiving activity must read them with exactly the same spelling.
        DELogin login = this.loginValidate.getLogin();
        Intent intent = new Intent(this, DEMainMenu2.class);

        intent.putExtra("enableDiary",login.getEnableDiary());
        intent.putExtra("enableNotifications",login.getEnableNotifications());
        intent.putExtra("enableMedicines",login.getEnableMedicines());
        intent.putExtra("enableCalendar",login.getEnableCalendar());
        intent.putExtra("enableSchoolData",login.getEnableSchoolData());
        intent.putExtra("enableProfessionals",login.getEnableProfessionals());
        intent.putExtra("enableResponsibles",login.getEnableResponsibles());
        intent.putExtra("enableStudents",login.getEnableStudents());
        intent.putExtra("enableClassDiary",login.getEnableClassDiary());
        intent.putExtra("enableClasses",login.getEnableClasses());
				intent.putExtra("enableTimeline",login.getEnableTimeline());
				intent.putExtra("enableFinancial",login.getEnableFinancial());



        intent.putExtra("notificationCount",login.getNotificationCount());
        intent.putExtra("schoolName",login.getSchoolName());
        intent.putExtra("idSchoolImage",login.getIdSchoolImage());
        intent.putExtra("idSchoolImageLandscape",login.getIdSchoolImageLandscape());
        intent.putExtra("isDiaryOKEnabled",login.getDiaryOKEnabled());

        // The lock type and message are passed on even when the login was allowed through a soft
        // lock, so the menu also learns which lock applies.
        intent.putExtra("lockType",login.getLockType());
        intent.putExtra("lockMessage",login.getLockMessage());
				intent.putExtra("mediaURL",login.getMediaURL());
				intent.putExtra("mediaURLLandscape",login.getMediaURLLandscape());
				intent.putExtra("enableArriving", login.getEnableArriving());
		intent.putExtra("reportCardIdButtonSetting", login.getReportCardIdButtonSetting());
		intent.putExtra("classDiaryButtonSetting", login.getClassDiaryButtonSetting());
			intent.putExtra("enableProfessionalCheckin", login.getEnableProfessionalCheckin());
		intent.putExtra("enableRoomChecklist", login.getEnableRoomChecklist());
			intent.putExtra("enableStudentHealthControl",login.getEnableStudentHealthControl());
				intent.putExtra("enableAbsence",login.getEnableAbsence());
				intent.putExtra("enableNursery",login.getEnableNursery());
				intent.putExtra("enableSurvey",login.getEnableSurvey());
                intent.putExtra("enableTrashBin",login.getEnableTrashBin());


        startActivity(intent);
    }
	/**
	 * Loads the saved users list, sets the professional data with the register code from the
	 * validator, saves the list back, then stores the school name. A failure is reported under the
	 * tag "onServiceFinish" and shown in a dialog, but it is not rethrown, so a caller that opens
	 * the main menu next still does so.
	 */
	protected void saveLogin() {
		try{

			DELogin login = this.loginValidate.getLogin();
			DEUsersList listUsers = new DEUsersList();
			listUsers.load(this);
            listUsers.setProfessionalData(login.getIdProfessional(), login.getName(), loginValidate.getRegisterCode(), login.getIdMedia());
			listUsers.save(this);
			DEUserPreferences.setSchoolName(this, login.getSchoolName());

		} catch (Exception ex) {
			(new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex)).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}

	/**
	 * Uses the localized mapped message when the error is mapped, and the raw service message
	 * otherwise. The dialog's button does nothing, so the user stays on the login screen to try
	 * again.
	 */
	protected void alertResponseError(DEServiceCaller caller) {
		DEServiceError error = caller.getServiceResponse().getServiceError();
		String errorMessage;

		if (error.isErrorMapped()) {
			errorMessage = error.getMappedErrorMessage(this);
		} else {
			errorMessage = error.getMessage();
		}
		DEWindowHelper.showDialogAlert(this, errorMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int requestCode) {
				//NOTHING TO DO!!!
			}
		});
	}

	//OVERRIDDES
	@Override
	public void onServiceStart(DEServiceCaller serviceCaller) {
		try {
			progressDialog.setMessage(getString(R.string.msg_register_code_validating));
			// Only shown when hidden, so a repeated start just updates the message instead of
			// showing the dialog twice.
			if (!progressDialog.isShowing()) progressDialog.show();
		} catch (Exception ex) {
			(new DEBug(this.getClass().getSimpleName(), "onServiceStart", ex)).doReportBug();
		}
	}

	@Override
	public void onServiceCancel(DEServiceCaller serviceCaller) {
		try {
			if (progressDialog.isShowing()) progressDialog.dismiss();
		} catch (Exception ex) {
			(new DEBug(this.getClass().getSimpleName(), "onServiceCancel", ex)).doReportBug();
		}
	}

	/**
	 * With enableLogin true, confirming saves the login and opens the main menu. With false, the
	 * activity returns RESULT_OK and finishes without saving anything.
	 */
	private void showLockMessage(String message, final boolean enableLogin) {
		final Activity activity = this;
		DEWindowHelper.showDialogAlert(this, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(enableLogin){
					saveLogin();
					doCallMainMenu();
				}else {
					activity.setResult(RESULT_OK);
					activity.finish();
				}
			}
		});
	}

	@Override
	public void onServiceFinish(DEServiceCaller serviceCaller) {

		// Any exception in this handler is reported but nothing is shown to the user.
		try {

            //HIDE CHARGING MESSAGE
            if (this.progressDialog.isShowing()) this.progressDialog.dismiss();

            // Finished callers of any other type only get the progress dialog dismissed.
            if (serviceCaller instanceof DELoginValidate) {
                loginValidate = (DELoginValidate) serviceCaller;
                //VERIFY ERRORS
                if (loginValidate.getServiceResponse().isResponseOk()) {
                    //SAVE SCHOOL NAME
                    DELogin login = loginValidate.getLogin();
                    // The school name is stored before any branching, so it is kept for the test
                    // user and for a full lock too.
                    if(login != null) {
                        DEUserPreferences.setSchoolName(this, login.getSchoolName());
                    }
                    // The test-user path opens the main menu without calling saveLogin, so that
                    // user is not added to the saved users list.
                    if(DEUserPreferences.getNoCommit(this).equals(true)) {
                        DEWindowHelper.showDialogAlert(this,getString(R.string.msg_test_user_connected),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Inside this listener this.getClass() names the anonymous
								// listener class in the bug report, which is why the error dialog
								// names the outer activity explicitly.
								try{
								//SHOW MAIN MENU
								doCallMainMenu();
								} catch (Exception ex) {
									(new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex)).doReportBug();
									DEWindowHelper.showDialogUnexpectedError(DEAbstractLoginView.this, ex);
								}
							}
						});
                    } else {
                        // The toast appears before the lock check, so it shows even when a full
                        // lock then closes the screen.
                        Toast.makeText(this, R.string.msg_user_connected, Toast.LENGTH_SHORT).show();

                        //ENABLE OPTIONS
                        DELogin login2 = null;
                        if (this.loginValidate.getLogin() != null){
                            login2 = this.loginValidate.getLogin();
                        }

                        if (login2 != null) {

                            // NONE opens the menu directly. SOFT, MASTERDATA and FEATURES show the
                            // lock message first and then proceed. ALL shows the message and
                            // exits. Any other value matches no case and leaves the user on the
                            // login screen after the toast.
                            switch (login2.getLockType()) {
                                //NOT LOCK
                                case DEMainMenu2.LOCKTYPE_NONE:
                                    saveLogin();
                                    doCallMainMenu();
                                    break;
                                //LOCK DIALOG, THEN LOGIN
                                case DEMainMenu2.LOCKTYPE_SOFT:
                                case DEMainMenu2.LOCKTYPE_MASTERDATA:
                                case DEMainMenu2.LOCKTYPE_FEATURES:
                                    showLockMessage(login2.getLockMessage(), true);

                                    break;
                                case DEMainMenu2.LOCKTYPE_ALL:
                                    //LOCK DIALOG AND OUT WITHOUT LOGIN
                                    showLockMessage(login2.getLockMessage(), false);
                                    break;
                            }

                        }
                    }


                } else {
                    // A failed response keeps the user on the login screen with an alert.
                    alertResponseError(serviceCaller);
                }
            }
		} catch (Exception ex) {
			(new DEBug(this.getClass().getSimpleName(), "onServiceFinish", ex)).doReportBug();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Dismissed here so the dialog is not left attached to a window being saved for teardown;
		// nothing shows it again after recreation.
		if (progressDialog.isShowing()) progressDialog.dismiss();
	}
}
