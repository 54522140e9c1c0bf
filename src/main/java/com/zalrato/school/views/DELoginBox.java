/*
 * A login tile for one saved professional, or for a new login when no professional is set. It
 * inflates its own row layout and wires its controls once inflation is done. Its host context must
 * be a DELoginView, which it uses to read the selected professional. It also pushes each password
 * edit and the professional's register code into that view, and asks it to log in when the
 * keyboard's Done action fires. Only the selected tile shows the password field and the remove
 * button.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.common.file.DEImage;
import com.zalrato.school.R;
import com.zalrato.school.models.DEProfessional;

public class DELoginBox extends LinearLayout {
    LinearLayout imageFrame;
    ImageView imageView;
    TextView nameView;
    EditText passwordView;
    ImageView removeImage;

    /**
     * Null means this tile is the "new login" entry.
     */
    DEProfessional professional = null;


    public DELoginBox(Context context) {
        super(context);
    }

    public DELoginBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DELoginBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();

        if(context != null) {
            LayoutInflater inflaterService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(inflaterService != null) {
                // The row layout is added inside this LinearLayout. Controls are looked up only
                // when the context is an Activity, so otherwise the view fields stay null.
                inflaterService.inflate(R.layout.row_login, this);

                if(context instanceof Activity) {
                    doInitControls();
                }
            }
        }
    }

    private void doInitControls() {
        imageFrame = (LinearLayout)findViewById(R.id.loginImageFrame);
        nameView = (TextView)findViewById(R.id.loginName);
        passwordView = (EditText)findViewById(R.id.loginPassword);
        imageView = (ImageView)findViewById(R.id.loginImage);
        removeImage = (ImageView)findViewById(R.id.removeImage);

        removeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal acts on the view's selected professional, not on this tile's own
                // professional.
                getLoginView().confirmRemoveSelectedProfessional();
            }
        });
        passwordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit copies both the register code and the full password text into the
                // login view, so doLogin there always sees the latest typed value.
                if (professional != null) {
                    getLoginView().setRegisterCode(professional.getRegisterCode());
                    getLoginView().setPassword(passwordView.getText().toString());
                }
            }
        });
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done logs in only when this tile has a professional. Returning false still lets
                // the editor run its own default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (professional != null) {
                        getLoginView().setRegisterCode(professional.getRegisterCode());
                        getLoginView().setPassword(passwordView.getText().toString());
                        getLoginView().doLogin();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Must be called after doInitControls, since both branches use views found there.
     */
    public void setProfessional(DEProfessional professional)
    {
        this.professional = professional;
        if (professional != null)
            prepareProfessionalLogin(professional);
        else
            prepareNewLogin();
    }

    private void prepareNewLogin()
    {
        imageView.setImageResource(R.drawable.ic_login_plus);
        removeImage.setVisibility(View.GONE);
        passwordView.setVisibility(View.GONE);
    }

    private void prepareProfessionalLogin(DEProfessional professional)
    {
        nameView.setText(professional.getName());
        DEImage image = professional.getImage();
        // The bitmap is used if it is already loaded or if thumbnailFromSD() reports success;
        // otherwise the generic person icon is shown.
        if ((image.getBitmapImage() != null) || (image.thumbnailFromSD()))
            imageView.setImageBitmap(professional.getImage().getBitmapImage());
        else
            imageView.setImageResource(R.drawable.ic_person);
        // The selected tile opens with an empty, focused password field, so a reused tile never
        // keeps old text.
        if (isSelected()) {
            removeImage.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
            passwordView.setText("");
            passwordView.requestFocus();
        }
        else
        {
            removeImage.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }
    }

    public DELoginView getLoginView()
    {
        // Throws ClassCastException if the tile is hosted by any other kind of context.
        return (DELoginView)getContext();
    }

    /**
     * This has the same signature as View.isSelected, so it replaces that method for every caller.
     * Each call also asks the keyboard to show for the password field.
     */
    public boolean isSelected()
    {
        DELoginView loginView = getLoginView();
        InputMethodManager inm = (InputMethodManager) loginView.getSystemService(Context.INPUT_METHOD_SERVICE);
        inm.showSoftInput(passwordView, InputMethodManager.SHOW_IMPLICIT);
        // A reference comparison: only the exact object held as selected in the login view counts.
        return professional == loginView.getSelectedProfessional();
    }
}
