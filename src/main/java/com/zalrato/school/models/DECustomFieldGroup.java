/*
 * Keeps a named, ordered list of custom fields and can build a copy whose list and field objects
 * are new.
 */
package com.zalrato.school.models;

import java.util.ArrayList;

public class DECustomFieldGroup {
    String name;
    ArrayList<DECustomField> fields = new ArrayList<DECustomField>();

    public ArrayList<DECustomField> getFields() {
        return fields;
    }

    public void setFields(ArrayList<DECustomField> fields) {
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each copied field gets only its description, value and the two access settings, and order is
     * kept. Editing a copied field object therefore leaves the source group's fields unchanged.
     */
    public DECustomFieldGroup getCopy()
    {
        DECustomFieldGroup newGroup = new DECustomFieldGroup();
        newGroup.setName(this.name);

        for (DECustomField field:this.fields)
        {
            DECustomField newField = new DECustomField();
            newField.setDescription(field.getDescription());
            newField.setValue(field.getValue());
            newField.setAccessParents(field.getAccessParents());
            newField.setAccessSchool(field.getAccessSchool());
            newGroup.fields.add(newField);
        }
        return newGroup;
    }
}
