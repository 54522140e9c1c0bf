/*
 * Lets the user change their password through three fields that are checked on the device before
 * anything is sent. The current-password field is compared with the password stored by
 * DEUserPreferences, and the two new-password fields must match. Once all checks pass, a
 * DEChangePassRecorder created in onCreate receives the new password and runs the request. The
 * service callbacks then drive the UI: a progress dialog shows while the request runs, a success
 * alert closes the screen, and a failure or cancel offers a retry on the same recorder object.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEChangePassRecorder;

public class DEChangePassView extends Activity implements
DEServiceFragment.ServiceCallback {
	
	private EditText currentPassEdit = null;
	private EditText newPassEdit = null;				
	private EditText newPass2Edit = null;	
	private ProgressDialog progressDialog;
	/**
	 * Created once in onCreate and reassigned in onServiceFinish to the caller that reports back;
	 * the retry button in onServiceError calls whatever object this field holds at that moment.
	 */
	private DEChangePassRecorder recorder = null;	
	
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_change_pass);
		// The recorder gets this activity as its callback target, so onServiceStart,
		// onServiceFinish and onServiceCancel below receive its progress.
		recorder = new DEChangePassRecorder(this);			
		doInitControls();
	}	
	
	private void doInitControls() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		progressDialog = new ProgressDialog(this);
		// Non-cancelable, so the user cannot dismiss it while a request runs; it is dismissed only
		// in onServiceFinish or onServiceCancel.
		progressDialog.setCancelable(false);		
		currentPassEdit = (EditText) findViewById(R.id.current_password);
		newPassEdit = (EditText) findViewById(R.id.new_password);				
		newPass2Edit = (EditText) findViewById(R.id.new_password2);		
		Button btnChangePass = (Button) findViewById(R.id.change_password_button);			
		btnChangePass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doChangePass();
			}
		});
	}	

	/**
	 * Looks up the message by resource id and shows it in a one-button alert whose click handler
	 * does nothing beyond closing the dialog.
	 */
	public void showErrorMessage(int idMessage) {
		DEWindowHelper.showDialogAlert(this, getResources().getString(idMessage), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { /* Do nothing */
			}
		});							
	}	
	
	/**
	 * Checks run in a fixed order and only the first failure is reported. For example, current
	 * "abc" with stored "abc", new "x" and repeat "y" passes the first two checks and shows
	 * msg_err_password.
	 */
	private void doChangePass() {
		String currentPass = currentPassEdit.getText().toString();
		String newPass = newPassEdit.getText().toString();
		String newPass2 = newPass2Edit.getText().toString();
		// The stored password is compared as plain text with equals, so the check is case- and
		// whitespace-sensitive.
		String userPass = DEUserPreferences.getPassword(this);
		if ((null == currentPass || null == newPass || null == newPass2) 
				|| (currentPass.isEmpty() || newPass.isEmpty() || newPass2.isEmpty())) {
			showErrorMessage(R.string.msg_err_fill_all_passwords);	
		} else if (!currentPass.equals(userPass)) {
			showErrorMessage(R.string.msg_err_current_pass_wrong);		
		} else if (!newPass.equals(newPass2)) {
			showErrorMessage(R.string.msg_err_password);		
		} else {
			// Passes all validations
			recorder.setNewPassword(newPass);
			// setNewPassword must come before doExecute so that the request carries the value just
			// validated.
			recorder.doExecute();
		}
	}			
	
	/**
	 * Returns true for every item, including ones not handled here; Home simply closes the
	 * activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int itemId = item.getItemId();
			switch (itemId) {
			case android.R.id.home:
				finish();
			}
		} catch (Exception e) {
			DEBug bug = new DEBug(
					this.getClass().getSimpleName(),
					"onOptionsItemSelected", e);
			bug.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(
					this, e);
		}
		return true;
	}	


	@Override
	public void onServiceStart(DEServiceCaller p_caller) {
		try {
			// The message is set on every start, and show is called only when the dialog is
			// hidden, so a retry reuses the dialog that is already open.
			progressDialog.setMessage(getString(R.string.msg_changing_pass));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		} catch (Exception e) {
			DEBug bug = new DEBug(
					getClass().getSimpleName(),
					"onServiceStart", e);
			bug.doReportBug();
		}		
	}

	/**
	 * A cancelled request is handled like a failed one: the dialog is dismissed and the retry
	 * prompt appears.
	 */
	@Override
	public void onServiceCancel(DEServiceCaller p_caller) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		onServiceError(p_caller);			
	}

	@Override
	public void onServiceFinish(DEServiceCaller p_caller) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Only results from the change-password recorder are handled; results from any other
		// caller only dismiss the dialog.
		if (p_caller instanceof DEChangePassRecorder) {
			recorder = (DEChangePassRecorder) p_caller;
			DEServiceResponse serviceResponse = recorder.getServiceResponse();
			// Success needs a non-null response that reports isResponseOk; a null response counts
			// as a failure and leads to the retry prompt.
			if (null != serviceResponse && serviceResponse.isResponseOk()) {
				DEWindowHelper.showDialogAlert(this, getResources().getString(R.string.msg_new_pass_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});					
			} else {		
				onServiceError(p_caller);
			}
		}
	}
	
	/**
	 * The Yes button calls doCallService on the stored recorder, not doExecute, so it resends the
	 * password already set on that object; the No button leaves the form as it is.
	 */
	private void onServiceError(DEServiceCaller p_caller) {
		if (p_caller instanceof DEChangePassRecorder) {
			// CONNECTION ERROR
			// Show a message to pop up trying again or not.
			DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_err_connection_try_again), 					
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					recorder.doCallService();
				}
			},
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing
				}
			});		
		}		
	}	
	
	
	
	
}
