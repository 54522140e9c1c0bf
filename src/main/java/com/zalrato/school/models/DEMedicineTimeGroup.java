/*
 * Groups medicines and classes under one DETime. Groups sort by the string form of their time, and
 * addMedicine keeps at most one medicine per id.
 */
package com.zalrato.school.models;

import com.zalrato.common.util.DETime;

import java.util.ArrayList;

public class DEMedicineTimeGroup implements Comparable<DEMedicineTimeGroup> {
    public ArrayList<DEClass> getClasses() {
        return classes;
    }

    public DETime getTime() {
        return time;
    }

    public ArrayList<DEMedicine> getMedicines() {
        return medicines;
    }

    private DETime time;
    private ArrayList<DEMedicine> medicines;
    private ArrayList<DEClass> classes;

    /**
     * Package-private; time may be null, and compareTo handles that case.
     */
    DEMedicineTimeGroup(DETime time) {
        this.medicines = new ArrayList<>();
        this.classes = new ArrayList<>();
        this.time = time;
    }

    @Override
    public int compareTo(DEMedicineTimeGroup obj) {
        if (this.time != null) {
            if (obj.time != null)
                return this.time.toString().compareTo(obj.time.toString());
            else
                return -1;
        } else if (obj.time != null) {
            return 1;
        }
        return 0;
    }

    /**
     * A medicine whose getId already appears in the group is ignored, so the first one added with
     * that id is kept.
     */
    void addMedicine(DEMedicine medicine) {
        for (DEMedicine medicineTemp : this.medicines) {
            if (medicineTemp.getId() == medicine.getId())
                return;
        }
        this.medicines.add(medicine);
    }
}
