/*
 * Edits one student's status text on the diary screen and passes changes to the hosting
 * DEDiaryView, which must be the Context for any handler to be installed. Gaining focus loads the
 * stored status into the field and makes this field the view's current input. Typing, pasting, the
 * Done action and losing focus copy the text into the status object. A typed edit either updates
 * the shown record state at once, when the view's OK button is enabled, or schedules a save two
 * seconds after the last keystroke. A separate 400 ms timer gates canHideKeyboard, so callers can
 * tell a keyboard that has only just opened or changed.
 */
package com.zalrato.school.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEEditText;
import com.zalrato.school.R;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;

import java.util.Timer;
import java.util.TimerTask;

public class DEDiaryEditText extends DEEditText
{

    /**
     * Hosting activity; stays null when the Context is not a DEDiaryView, and then no listeners
     * are attached and setStudentStatus leaves the text alone.
     */
    private DEDiaryView                diaryView     = null;
    private DEDiaryStudentActivityStatus studentStatus = null;
    /**
     * Debounce for the delayed save: each handled edit cancels this timer, and the task is
     * non-null only while a save is pending or has not been cleared.
     */
    private Timer                      recordStatusTimer = null;
    private TimerTask                  recordStatusTask = null;
    /**
     * Timer that will set canHideKeyboard back to true; non-null means a wait is running. It is
     * read and written under the instance lock because its task runs on the timer thread.
     */
    private Timer                      waitKeyboardOpen = null;
    private volatile boolean           canHideKeyboard = false;
    /**
     * True while the field has focus, or for the length of a paste; handleTextChanged ignores text
     * changes while it is false, so text set by code is not taken as an edit.
     */
    private boolean                    focused = false;

    public DEDiaryEditText(Context context)
    {
        super(context);
        // Handlers are installed only for a DEDiaryView host; with any other Context the field
        // behaves as a plain DEEditText.
        if ( context instanceof DEDiaryView )
        {
            diaryView = (DEDiaryView)context;
            initHandlers();
        }
    }

    public DEDiaryEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if ( context instanceof DEDiaryView )
        {
            diaryView = (DEDiaryView)context;
            initHandlers();
        }
    }

    public DEDiaryEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if ( context instanceof DEDiaryView )
        {
            diaryView = (DEDiaryView)context;
            initHandlers();
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // A pending delayed save is run now instead, so it cannot run after the view is gone.
        if ( recordStatusTask != null && recordStatusTask.cancel() )
            recordStatusIfChanged();
        recordStatusTask = null;

        if ( recordStatusTimer != null )
        {
            // A cancelled Timer stops its thread and cannot be reused; purge drops its cancelled
            // tasks.
            recordStatusTimer.cancel();
            recordStatusTimer.purge();
            recordStatusTimer = null;
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id)
    {
        boolean ret = super.onTextContextMenuItem(id);

        switch (id)
        {
            // After super has inserted the pasted text, the change handling runs again on the
            // whole text, with focused forced to true for that call and set to false afterwards.
            case android.R.id.paste:
                onTextPaste();
                break;
        }
        return ret;
    }

    private void onTextPaste()
    {
        this.focused = true;
        handleTextChanged(this.getEditableText());
        this.focused = false;
    }

    public boolean canHideKeyboard()
    {
        return canHideKeyboard;
    }

    public void initHandlers()
    {
        this.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focus)
            {
                DEDiaryEditText textEdit = (DEDiaryEditText) view;

                String studenStatusString;

                // Without a status object, focus changes do nothing.
                if (studentStatus != null)
                {
                    if (!focus)
                    {
                        // On focus loss the status is written and saved only if the text differs
                        // from the stored status.
                        if(!textEdit.getText().toString().equals(studentStatus.getStatus()) )
                        {
                            studentStatus.setStatus(textEdit.getText().toString());
                            recordStatusIfChanged();
                        }

                        focused     = false;

                        // Clears the current input only if it is still this field, so a field that
                        // has already taken focus is not unset.
                        if ( diaryView != null && diaryView.getCurrentInput() == DEDiaryEditText.this )
                            diaryView.setCurrentInput(null);

                        // Locked because the waitKeyboardOpen task writes the same fields from the
                        // timer thread.
                        synchronized (DEDiaryEditText.this)
                        {
                            canHideKeyboard = false;
                            if ( waitKeyboardOpen != null )
                                waitKeyboardOpen.cancel();
                            waitKeyboardOpen = null;
                        }
                    }
                    else
                    {
                        // Replaces whatever is shown, which may be the not-available placeholder
                        // from setStudentStatus, with the raw status, or with an empty string when
                        // it is null. This runs before focused becomes true, so the text watcher
                        // does not treat it as an edit.
                        if (studentStatus.getStatus() != null)
                            studenStatusString = studentStatus.getStatus().toString();
                        else
                            studenStatusString = "";

                        textEdit.setText(studenStatusString);
                        textEdit.setSelection(studenStatusString.length());
                        focused = true;

                        if ( diaryView != null )
                            diaryView.setCurrentInput(DEDiaryEditText.this);

                        disabeCanHideForOneSecond();
                    }
                }
            }
        });

        this.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
                // Opens the no-hide window before each edit, unless a window is already running.
                disabeCanHideForOneSecond();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                handleTextChanged(editable);
            }
        });

        this.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done saves at once; returning false lets the default Done handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    recordStatusIfChanged();

                return false;
            }
        });
    }

    private void handleTextChanged(Editable editable)
    {
        if (focused && studentStatus != null)
        {
            studentStatus.setStatus(editable.toString());

            // Cancels any pending delayed save, so only the latest edit can schedule one; a fresh
            // Timer is created below because a cancelled one cannot be reused.
            if (recordStatusTimer != null)
            {
                recordStatusTimer.cancel();
                recordStatusTimer.purge();
            }
            recordStatusTask = null;

            // With the OK button enabled nothing is saved here; the record is only marked and
            // shown. For example, a status that was blank when loaded and is cleared again is
            // marked UNKNOWN, while any other text is marked EXCECUTING.
            if ( diaryView != null && diaryView.isOkButtonEnabled() )
            {
                if (studentStatus != null && diaryView != null)
                {
                    if (studentStatus.getStatus() != null)
                    {
                        if (studentStatus.getStatus().toString().equals("") && studentStatus.isBlankWhenLoaded() )
                            studentStatus.setChangeStatus(DEServiceStatus.UNKNOWN);
                        else
                            studentStatus.setChangeStatus(DEServiceStatus.EXCECUTING);
                    }
                    else
                    {
                        studentStatus.setChangeStatus(DEServiceStatus.EXCECUTING);
                    }

                    diaryView.showDiaryRecordStatus(studentStatus);
                }
            }
            else
            {
                recordStatusTimer = new Timer();
                recordStatusTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        recordStatusIfChanged();
                    }
                };
                // Fires 2000 ms after the last handled edit, because each edit replaces the task;
                // it runs on the Timer's background thread, not the UI thread.
                recordStatusTimer.schedule(recordStatusTask, 2000);
            }
        }
    }

    private void recordStatusIfChanged()
    {
        // Skipped when there is no view, no status or no status text. Blank text on a record that
        // was blank when loaded is only marked UNKNOWN and not recorded.
        if ( diaryView != null && studentStatus != null && studentStatus.getStatus() != null)
        {
            if (studentStatus.getStatus().toString().equals("") && studentStatus.isBlankWhenLoaded() )
                studentStatus.setChangeStatus(DEServiceStatus.UNKNOWN);
            else
                diaryView.recordStudentStatus(studentStatus);
        }
    }

    public DEDiaryStudentActivityStatus getStudentStatus()
    {
        return studentStatus;
    }

    public void setStudentStatus(DEDiaryStudentActivityStatus status)
    {
        // Shows the not-available string when the status or its text is missing or empty. Because
        // focused is false at that point, the setText below does not start a save.
        studentStatus = status;
        String statusString = "";

        if ( diaryView != null)
        {
            if ( studentStatus != null && studentStatus.getStatus() != null)
            {
                statusString = studentStatus.getStatus().toString();
                if ( statusString.equals("") )
                    statusString = diaryView.getString(R.string.diary_not_available);
            }
            else
               statusString = diaryView.getString(R.string.diary_not_available);

            this.setText(statusString);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Clears canHideKeyboard and sets it back to true 400 ms later on the timer thread. A call
     * while a wait is pending does nothing, so the window is not extended. The identity check
     * inside the task stops a timer that was cancelled and replaced from setting the flag.
     */
    private synchronized void disabeCanHideForOneSecond()
    {
        if ( waitKeyboardOpen == null )
        {
            canHideKeyboard = false;
            final Timer timer = new Timer();
            waitKeyboardOpen = timer;
            waitKeyboardOpen.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    synchronized (DEDiaryEditText.this)
                    {
                        if ( waitKeyboardOpen == timer )
                        {
                            canHideKeyboard = true;
                            waitKeyboardOpen = null;
                        }
                    }
                }
            }, 400);

        }
    }

    /**
     * Does what losing focus does, after hiding the soft keyboard. Both diaryView and
     * studentStatus are dereferenced, so they must be set before this is called.
     */
    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)diaryView.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        // Opens the no-hide window, so canHideKeyboard reads false for 400 ms after this call.
        disabeCanHideForOneSecond();

        if(!this.getText().toString().equals(studentStatus.getStatus()) )
        {
            studentStatus.setStatus(this.getText().toString());
            recordStatusIfChanged();
        }

        focused     = false;

        if ( diaryView != null && diaryView.getCurrentInput() == DEDiaryEditText.this )
            diaryView.setCurrentInput(null);


    }
}
