/*
 * Builds a titled vertical list of editable one-line rows inside the inflated layout. The add
 * button appends an empty row and focuses it, and each row's remove button drops only that row.
 * doInitComponent stores the hint and input type that all rows share, and reapplies them to rows
 * that already exist. Rows added later get them through setupInput. setInitialValues replaces the
 * rows, and getValues reads them back in row order.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.school.R;

import java.util.ArrayList;

/**
 * Titled list of one-line text inputs (e.g. telephones, e-mails), each with a remove button, and
 * an add button below.
 */
public class DEListInputDataComponent extends LinearLayout {

    /**
     * Picks the keyboard input type that setupInput gives every row.
     */
    public enum ListInputType { TEXT, PHONE, EMAIL }

    /**
     * Shared by all rows; these defaults apply to any row added before doInitComponent is called.
     */
    private String hint = "";
    private ListInputType type = ListInputType.TEXT;

    private TextView title;
    private LinearLayout rows;
    private Button addButton;

    public DEListInputDataComponent(Context context) {
        super(context);
        doInitViews();
    }

    public DEListInputDataComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInitViews();
    }

    public DEListInputDataComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doInitViews();
    }

    private void doInitViews() {
        setOrientation(VERTICAL);
        // Inflated with attachToRoot true, so the layout's views become children of this component
        // and the findViewById calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.common_list_input, this, true);
        title = (TextView) findViewById(R.id.common_list_input_title);
        rows = (LinearLayout) findViewById(R.id.common_list_input_rows);
        addButton = (Button) findViewById(R.id.common_list_input_add);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new row starts empty and takes focus so the user can type at once; addRow
                // returns the row's EditText for this.
                addRow("").requestFocus();
            }
        });
    }

    /**
     * Sets the texts and the input type of the rows. The name only identifies the list for the
     * caller; nothing here depends on it.
     */
    public void doInitComponent(String name, String title, String addButtonText, String hint, ListInputType type) {
        this.hint = hint;
        this.type = type;
        this.title.setText(title);
        addButton.setText(addButtonText);
        // Rows created before this call got the old hint and type, so they are updated here as
        // well.
        for (int i = 0; i < rows.getChildCount(); i++) {
            setupInput((EditText) rows.getChildAt(i).findViewById(R.id.common_list_input_row_text));
        }
    }

    public void hideTitle() {
        title.setVisibility(View.GONE);
    }

    /**
     * Replaces the rows with one row per value.
     */
    public void setInitialValues(ArrayList<String> values) {
        // Clearing first makes this a replace rather than an append; a null list leaves no rows.
        rows.removeAllViews();
        if (values != null) {
            for (String value : values) {
                addRow(value);
            }
        }
    }

    /**
     * The rows' texts, trimmed, in order. Empty rows are left out.
     */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            EditText input = (EditText) rows.getChildAt(i).findViewById(R.id.common_list_input_row_text);
            // Trimming before the empty check drops blank rows too, e.g. rows "a ", "  ", " b"
            // give [a, b].
            String value = input.getText().toString().trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    private EditText addRow(String value) {
        // Not attached yet, but rows is passed so the row gets that parent's layout params; it is
        // added once its input and remove button are set up.
        final View row = LayoutInflater.from(getContext()).inflate(R.layout.common_list_input_row, rows, false);
        EditText input = (EditText) row.findViewById(R.id.common_list_input_row_text);
        setupInput(input);
        input.setText(value);
        row.findViewById(R.id.common_list_input_row_remove).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the captured row view rather than an index, so it stays correct after
                // other rows are removed.
                rows.removeView(row);
            }
        });
        rows.addView(row);
        return input;
    }

    private void setupInput(EditText input) {
        input.setHint(hint);
        // Any type other than PHONE or EMAIL, TEXT included, falls to plain text.
        switch (type) {
            case PHONE:
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case EMAIL:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }
}
