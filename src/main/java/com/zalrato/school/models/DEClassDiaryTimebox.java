/*
 * Describes one scheduled slot of a class diary and maps it to and from JSON using the same keys
 * in both directions. A slot has a date, start and end times, a name, a shift and a weekday. load
 * and save are package-private, so only classes in this package can serialize a timebox.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;

import org.json.JSONException;
import org.json.JSONObject;

public class DEClassDiaryTimebox {

    int idTimebox;
    DEDate date;
    DETime startTime;
    DETime endTime;
    String name;
    String shift;
    int weekDay;

    void load(JSONObject jObject) throws JSONException {
        JSONSafe jsafe = new JSONSafe(jObject);
        this.idTimebox = jsafe.getInt("idTimeBox");
        this.date = new DEDate(jsafe.getString("date"));
        this.startTime = new DETime(jsafe.getString("startTime"));
        this.endTime = new DETime(jsafe.getString("endTime"));
        this.name = jsafe.getString("timeBoxName");
        this.shift = jsafe.getString("turno");
        this.weekDay = jsafe.getInt("weekDay");
    }

    void save(JSONObject jTimeBox) throws JSONException {
        jTimeBox.put("idTimeBox", this.idTimebox);
        jTimeBox.put("date", this.date.toString());
        jTimeBox.put("startTime", this.startTime.toString());
        jTimeBox.put("endTime", this.endTime.toString());
        jTimeBox.put("timeBoxName", this.name);
        jTimeBox.put("turno", this.shift);
        jTimeBox.put("weekDay", this.weekDay);
    }

    /**
     * This overloads Object.equals rather than overriding it, so collections and hashing do not
     * use it. Two slots match on name, shift and weekday even when their ids, dates or times
     * differ. Both objects need non-null name and shift.
     */
    boolean equals(DEClassDiaryTimebox timebox)
    {
        return this.name.toString().equals(timebox.name.toString()) &&
                this.shift.toString().equals(timebox.shift.toString()) &&
                this.weekDay == timebox.weekDay;
    }

    public String getName() {
        return name;
    }

}
