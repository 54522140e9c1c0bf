package com.zalrato.school.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;

/**
 * Button widget for select a date
 * 
 *
 */
public class DEDateSelectButton extends RelativeLayout
{
    /**
     * Set only in onFinishInflate, and only when the context is an Activity. setDate and the
     * picker callback both dereference it, so they need inflation to have run first.
     */
    DETextView dateText;
    DEDate     date;
    DEDate     maxDate;

    /**
     * Listener for date select
     * 
     *
     */
    public static abstract class DEDateSelectListener
    {
        /**
         * Date select member function
         * @param date
         *  Date selected
         */
        public abstract void onDateSelect(DEDate date);
    }

    DEDateSelectListener dateSelectListener;

    /**
     * DEDateSelectButton constructor 1
     * @param context
     * 	Current context
     */
    public DEDateSelectButton(Context context)
    {
        super(context);
        date = new DEDate();
        maxDate = null;
    }

   /**
    * DEDateSelectButton constructor 2
    * @param context
    * 	Current context
    * @param attrs
    * 	DEDateSelectButton Attributes
    */
    public DEDateSelectButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        date = new DEDate();
        maxDate = null;
    }

    /**
     * DEDateSelectButton constructor 3
     * @param context
     * 	Current context
     * @param attrs
     * 	DEDateSelectButton Attributes
     * @param defStyle
     */
    public DEDateSelectButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        date = new DEDate();
        maxDate = null;
    }

    /**
     * Returns Last of Last Select Date
     * @return
     * 	Last Select Date
     */
    public DEDate getDate()
    {
        return date;
    }

    /**
     * Sets Last Select Date
     * @param date
     * 	Last Select Date
     */
    public void setDate(DEDate date)
    {
        // Keeps a new object built from the string form, so later changes to the caller's object
        // do not reach this button. The argument must not be null.
        this.date = new DEDate(date.toString());
        dateText.setText(date.getDateFormatShort());
    }

    /**
     * Store Date Listener
     * @param dateSelectListener
     * 	Date Listener to be stored
     */
    public void setDateSelectListener(DEDateSelectListener dateSelectListener)
    {
        this.dateSelectListener = dateSelectListener;
    }

    /**
     * Pick Date Function
     */
    protected void pickDate()
    {
        DatePickerDialog.OnDateSetListener listener =
                new DatePickerDialog.OnDateSetListener()
                {

                    public void onDateSet(DatePicker view, int year, int month, int day)
                    {
                        // The picker's month is zero-based, as in java.util.Calendar. It is stored
                        // unchanged, and the dialog is seeded with getMonth(), so both directions
                        // use the same base.
                        // A new object, so a holder of the date given by getDate keeps it.
                        date = new DEDate(date.toString());
                        date.setYear(year);
                        date.setMonth(month);
                        date.setDay(day);

                        dateText.setText(date.getDateFormatShort());

                        // With a listener, the field is replaced by a fresh copy before notifying,
                        // so the listener receives the object the button now holds. Without one,
                        // the date and text still change, but nobody is told.
                        if ( dateSelectListener != null )
                        {
                            setDate(date);
                            dateSelectListener.onDateSelect(date);
                        }
                    }
                };

        // The dialog opens on the date currently held.
        DatePickerDialog pdate = new DatePickerDialog(getContext(),
                                                      listener,
                                                      date.getYear(),
                                                      date.getMonth(),
                                                      date.getDay());
        pdate.show();
    }

    /**
     * Inflates Current Date Select Button
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        Context ctx = getContext();

        if ( ctx != null )
        {
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if ( li != null )
            {
                // With a non-null root, inflate attaches the layout to this button and returns the
                // root. The click listener below therefore covers the whole button.
                View view = li.inflate(R.layout.view_date_select, this);

                // For any other context the text view is not bound and dateText stays null.
                if ( ctx instanceof Activity )
                {
                    dateText = (DETextView)findViewById(R.id.date_text);
                    dateText.setText(date.getDateFormatShort());
                }

                if ( view != null )
                {
                    view.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            pickDate();
                        }
                    });
                }
            }
        }
    }
}
