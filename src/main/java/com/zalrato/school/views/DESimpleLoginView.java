package com.zalrato.school.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;

public class DESimpleLoginView extends DEAbstractLoginView {

	private EditText registerCodeEdit;
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_initial);
		this.doInitControls();
	}

	/**
	 * Inicializa os controles da tela
	 */
	private void doInitControls() {
		registerCodeEdit = (EditText) this.findViewById(R.id.registerCodeEdit);
		passwordEdit = (EditText) this.findViewById(R.id.passwordEdit);
		// The password is cleared every time the screen is created.
		passwordEdit.setText("");
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done on the keyboard logs in. Returning false still lets the keyboard
				// run its own default action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					doLogin();
				}
				return false;
			}
		});
	}

	/**
	 * Realiza o login
	 *
	 */
	private void doLogin() {
		String registerCode = registerCodeEdit.getText().toString();
		String password = passwordEdit.getText().toString();

		//valida se informou
		if (registerCode == null || registerCode.isEmpty() || password == null
            || password.isEmpty()) {
			// Empty fields are ignored with no message to the user.
			return;
		}

		//configura para o login nao ser noCommit(vai gravar os dados)
		DEUserPreferences.setNoCommit(this,false);

		//faz a validacao dos dados
		loginValidate.setLoginDetails(registerCode, password);
		// loginValidate comes from DEAbstractLoginView.
		loginValidate.doExecute();
	}

	/**
	 * Chamado quando o menu eh carregado pela primeira vez
	 *
	 * @return true se o menu foi exibido
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_login, menu);
		} catch (Exception e) {
			// reporta
			DEBug bug = new DEBug(this.getClass().getSimpleName(),
					"onCreateOptionsMenu", e);
			bug.doReportBug();

			// mostra mensagem ao usuario
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		// The menu still goes through super even when inflating it failed.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Chamado quando o menu eh clicado
	 *
	 * @return true se a nao chamou o menu padrao
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.menu_accept){
				doLogin();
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

	@Override
	public void onBackPressed() {
		// Opens the main login screen without calling super. This screen is not finished, so it
		// stays in the back stack.
		Intent intent = new Intent(this, DELoginView.class);
		startActivity(intent);	}
}
