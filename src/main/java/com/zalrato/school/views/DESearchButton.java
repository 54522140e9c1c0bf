/*
 * A compound view that switches between a search button and a search bar holding a text field, and
 * reports user actions to an optional SearchListener. The layout is inflated in onFinishInflate,
 * and controls are wired only when the context is an Activity. Tapping the button opens the bar
 * and the keyboard. Any editor action hides the keyboard and passes the text to onSearch, while
 * cancel clears and hides the bar and then calls onCancelSearch. Hiding the keyboard first hides
 * the bar, but after activateSearch it calls onDeactivateSearch instead and leaves the bar shown.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.common.views.DEEditText;
import com.zalrato.school.R;

public class DESearchButton extends LinearLayout {

    public interface SearchListener{
        public void onActivateSearch();             //Called after DESearchButton has been activated
        public void onDeactivateSearch();           //Called after DESearchButton has been de-activated, no change of search has been done
        public void onCancelSearch();               //Called after user press cancel (represented by X), no change of search must have been done
        public void onSearch(String searchString);  //Called after user has typed something in the search input and pressed enter.
    }
    /**
     * These stay null until doInitControls runs. The public methods use them without checks.
     */
    private DEEditText searchField;
    private View searchBar;
    private Button searchButton;
    /**
     * May stay null; every callback site checks it before calling.
     */
    private SearchListener listener = null;

    public DESearchButton(Context context, AttributeSet attri, int defStyle) {
        super(context, attri, defStyle);
    }

    public DESearchButton(Context context, AttributeSet attri) {
        super(context, attri);
    }

    public DESearchButton(Context context) {
        super(context);
    }

    public void setSearchListener(SearchListener listener){
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final Context context = getContext();
        // With no context or no inflater, this returns without inflating anything.
        if (context == null) return;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        inflater.inflate(R.layout.view_search_button, this);
        // With a non-Activity context the layout is still added, but no listeners are attached and
        // the fields stay null.
        if (context instanceof Activity) {
            doInitControls();
        }
    }

    /**
     * Replaces the keyboard-hide listener set in doInitControls. From then on, hiding the keyboard
     * calls onDeactivateSearch and no longer hides the bar. onActivateSearch is called last, after
     * focus and the keyboard request.
     */
    public void activateSearch(){
        searchBar.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        searchField.requestFocus();
        searchField.setKeyboardHideListener(new DEEditText.KeyboardHideListener() {
            @Override
            public void onHideKeyboard() {
                if (DESearchButton.this.listener != null) listener.onDeactivateSearch();
            }
        });
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        if (listener != null) listener.onActivateSearch();
    }

    /**
     * Unlike activateSearch, this neither focuses the field, shows the keyboard nor replaces the
     * hide listener. A null search keeps the field's current text.
     */
    public void activateSearchWithText(final String search){
        searchBar.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        if (search != null)
            searchField.setText(search);
        if (listener != null) listener.onActivateSearch();
    }

    private void doInitControls(){
        final Context context = this.getContext();
        searchButton = (Button) this.findViewById(R.id.comp_search_button);
        searchBar = this.findViewById(R.id.comp_search_bar);
        searchField = (DEEditText) this.findViewById(R.id.comp_search_field);
        ((Button) this.findViewById(R.id.comp_search_cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSearch();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateSearch();
            }
        });
        // Every editor action is treated as a submit, whatever actionId it has. The text is read
        // before the keyboard is hidden, and returning true consumes the event.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tView, int actionId, KeyEvent event) {
                final String searchFieldText = tView.getText().toString();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                //Hide softkeyboard, and notify listener
                if (DESearchButton.this.listener != null) {
                    listener.onSearch(searchFieldText);
                }
                return true;
            }
        });
        // The first hide behaviour, which clears and hides the bar without calling the listener.
        // It holds until activateSearch replaces it.
        searchField.setKeyboardHideListener(new DEEditText.KeyboardHideListener() {
            @Override
            public void onHideKeyboard() {
                // Hide Search Bar, no change is to be made
                hideSearchField();
            }
        });
    }

    /**
     * Clearing the text here means a later activation starts empty. No listener is called.
     */
    public void hideSearchField(){
        searchBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        searchField.setText("");
    }

    public void cancelSearch(){
        //Limpar campo, esconder teclado
        final Context context = this.getContext();
        // The bar is hidden and cleared first, then the keyboard is hidden, and only then is the
        // listener told.
        hideSearchField();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        if (listener != null) listener.onCancelSearch();
    }

    public boolean isSearchActive(){
        // The bar's visibility is the only record of whether search is active.
        return searchBar.getVisibility() == View.VISIBLE;
    }

    public String getSearchText(){
        return searchField.getText().toString();
    }
}
