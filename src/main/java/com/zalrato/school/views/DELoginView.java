/*
 * A login screen that lists saved professionals in a grid and logs in with a register code and
 * password. DELoginBox tiles fill in those two fields while the user types. Tapping a tile selects
 * it and redraws the grid, while a null entry opens DESimpleLoginView. doLogin passes the pair to
 * the inherited loginValidate only when both are non-empty. On start, saved credentials log in at
 * once when "keepConnected" is set. On resume, the saved user list is reloaded and the storage
 * write flag is set from the Android version and the storage permission.
 */
package com.zalrato.school.views;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DELoginAdapter;
import com.zalrato.school.messaging.DEMessagingUtil;
import com.zalrato.school.models.DEProfessional;

public class DELoginView extends DEAbstractLoginView implements DEServiceFragment.ServiceCallback{
    private DELoginAdapter adapter = new DELoginAdapter();
    private DEProfessional selectedProfessional;
    private String registerCode;
    private String password;

    /**
     * A value kept apart from PERMISSION_GRANTED and PERMISSION_DENIED; it means the storage
     * permission has not been asked about yet on this screen.
     */
    private final static int PERMISSION_UNKNOWN = Integer.MAX_VALUE;

    /**
     * Holds the outcome of the one runtime request, so later resumes reuse it instead of asking
     * again.
     */
    int permissionStatus = PERMISSION_UNKNOWN;
    private final static int REQUEST_WRITE_SD_PERMISSION = 132;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DEUserPreferences.setRequestType(this,"school");
        DELogger.infoBegin(getClass().getName(),"onCreate");
        setContentView(R.layout.view_login);
        try {
            doInitControls();
        }catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"onCreate",e).doReportBug();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DEMessagingUtil.checkPlayServicesAvailability(this);
        checkKeepConnected();
    }

    private void doCheckPermission()
    {
        // From API 29, write access is marked enabled without asking. From 23 to 28 the user is
        // asked at runtime once. Below 23, permissions are granted at install, so it is also
        // enabled.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            DEFileManager.writeEnabled = true;
        }
        else
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (permissionStatus == PERMISSION_UNKNOWN) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Writing stays disabled until onRequestPermissionsResult reports the user's
                    // answer.
                    DEFileManager.writeEnabled = false;
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_WRITE_SD_PERMISSION);
                } else {
                    DEFileManager.writeEnabled = true;
                }
            }
            else {
                DEFileManager.writeEnabled = (permissionStatus == PackageManager.PERMISSION_GRANTED);
            }
        }
        else
        {
            DEFileManager.writeEnabled = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_WRITE_SD_PERMISSION:
                // grantResults[0] is the answer for READ_EXTERNAL_STORAGE, the first entry of
                // PERMISSIONS_STORAGE. The write flag is therefore checked again directly for
                // WRITE_EXTERNAL_STORAGE.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionStatus = PackageManager.PERMISSION_GRANTED;
                    DEFileManager.writeEnabled = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                }
                else {
                    // A denial, or an empty result from a cancelled request, is remembered as
                    // denied for later resumes.
                    permissionStatus = PackageManager.PERMISSION_DENIED;
                    DEFileManager.writeEnabled = false;
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The saved user list is reloaded on every resume, so removals or additions made
            // elsewhere show up when the screen returns.
            adapter.getUsersList().load(this);
            adapter.notifyDataSetChanged();
            doCheckPermission();
        }catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"onResume",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    private void doInitControls() throws Exception {
        GridView loginGrid = (GridView)findViewById(R.id.gridViewLogin);
        loginGrid.setAdapter(adapter);
        loginGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null entry in the list stands for the "new login" tile. Picking it starts
                // DESimpleLoginView instead of changing the selection.
                selectedProfessional = adapter.getUsersList().getProfessionals().get(position);
                if (selectedProfessional != null)
                    adapter.notifyDataSetChanged();
                else
                {
                    Intent intent = new Intent(parent.getContext(), DESimpleLoginView.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_login, menu);
        }catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"onCreateOptionsMenu",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
        // Returns the superclass result rather than always true.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.menu_accept)
                doLogin();
        }catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"onOptionsItemSelected",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
        return true;
    }

    public void doLogin()
    {
        // A null or empty register code or password makes this do nothing, with no message.
        if ((registerCode != null) && (!registerCode.isEmpty())) {
            if ((password != null) && (!password.isEmpty())) {
                DEUserPreferences.setNoCommit(this,false);
                loginValidate.setLoginDetails(registerCode,password);
                loginValidate.doExecute();
            }
        }
    }


    /**
     * Called by the login tiles on each password edit, and by checkKeepConnected with stored
     * values.
     */
    public void setRegisterCode(String registerCode) {
        this.registerCode = registerCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public DEProfessional getSelectedProfessional() {
        return selectedProfessional;
    }

    public void confirmRemoveSelectedProfessional() {
        DEWindowHelper.showDialogConfirm(this,
                getResources().getString(R.string.msg_remove_login),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeSelectedProfessional();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }



    private void removeSelectedProfessional() {
        try {
            // Focus is cleared and the keyboard hidden first, because the removed tile's password
            // field may hold both.
            View view = this.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            adapter.getUsersList().removeProfessional(selectedProfessional);
            // The list is saved right after removal, so the professional is also gone after the
            // next reload in onResume.
            adapter.getUsersList().save(this);
            // Cleared so that no tile still matches the removed professional in isSelected.
            selectedProfessional = null;
            adapter.notifyDataSetChanged();
        }catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"removeSelectedProfessional",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    private void checkKeepConnected()
    {
        // With "keepConnected" set, the stored register code and password are used to log in at
        // once, without waiting for a tile to be picked. Empty stored values make doLogin do
        // nothing.
        if (DEUserPreferences.getBoolean(this,"keepConnected"))
        {
            setRegisterCode(DEUserPreferences.getRegisterCode(this));
            setPassword(DEUserPreferences.getPassword(this));
            doLogin();
        }
    }

}
