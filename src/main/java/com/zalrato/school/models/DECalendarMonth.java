/*
 * Wraps a DEDate so its month can be shown as a localized full month name or as a drawable, and so
 * another date can be tested for the same month.
 */
package com.zalrato.school.models;

import com.zalrato.common.util.DEDate;
import com.zalrato.school.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DECalendarMonth {
    DEDate date;

    public DECalendarMonth(DEDate date) {
        this.date = date;
    }

    public String getMonthName(Locale locale) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM", locale);
        return dateFormat.format(date.toCalendar().getTime());
    }

    public int getMonthResourceId() {
        // Adding 1 maps DEDate's month onto 1 to 12 for the switch, so a stored month of 2 selects
        // case 3 and month_mar.
        int monthNumber = date.getMonth() + 1;
        switch (monthNumber) {
            case 2:
                return R.drawable.month_feb;
            case 3:
                return R.drawable.month_mar;
            case 4:
                return R.drawable.month_april;
            case 5:
                return R.drawable.month_mai;
            case 6:
                return R.drawable.month_jun;
            case 7:
                return R.drawable.month_jul;
            case 8:
                return R.drawable.month_aug;
            case 9:
                return R.drawable.month_set;
            case 10:
                return R.drawable.month_out;
            case 11:
                return R.drawable.month_nov;
            case 12:
                return R.drawable.month_dec;
        }
        // January and any value outside 2 to 12 fall through to month_jan.
        return R.drawable.month_jan;
    }

    public boolean isMonthOfDate(DEDate date) {
        // Only the month field is compared, so the same month in a different year also counts as a
        // match.
        return this.date.getMonth() == date.getMonth();
    }
}
