/*
 * Shows a list of kinship links between a responsible and students, with each row giving the
 * student's name and photo and a tappable kinship type label. The base list component asks
 * getNewInstance for a new entry. That entry starts with the school's first kinship type and is
 * handed to the hosting DEResponsiblesView so a student can be chosen. Each row's label carries
 * its DEKinship as a view tag. Tapping the label opens a dialog, and the choice there updates the
 * kinship, marks the list as changed and redraws the rows.
 */
package com.zalrato.school.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.views.DEObjectListComponent;
import com.zalrato.school.R;
import com.zalrato.school.models.DEKinship;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

public class DEStudentKinshipPick extends DEObjectListComponent<DEKinship> {

    public DEStudentKinshipPick(Context context) {
        super(context);
    }

    public DEStudentKinshipPick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEStudentKinshipPick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected DEKinship getNewInstance() {
        // The school and the current responsible come from the hosting screen, so this only works
        // while the context is a DEResponsiblesView.
        DESchool school = getResponsiblesView().getSchool();
        DEKinship newKinship = new DEKinship();
        // The new flag marks an entry that has not been stored yet.
        newKinship.setNew(true);
        newKinship.setResponsibleReference(getResponsiblesView().currentResponsible());
        //TODO achar uma maneira melhor de associar uma graduação de parentesco
        newKinship.setIdKinshipType(school.getKinshipTypes().keyAt(0));
        // The host picks the student for this kinship. The entry is returned right away, before a
        // student is set.
        getResponsiblesView().selectStudentForKinship(newKinship);
        return newKinship;
    }

    @Override
    protected View getView(DEKinship object, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_responsible_student, parent);
        refreshView(object, view);
        return view;
    }

    /**
     * Returns null when the component is placed in any other context, which refreshView checks
     * before drawing anything.
     */
    private DEResponsiblesView getResponsiblesView() {
        if (getContext() instanceof DEResponsiblesView) {
            return (DEResponsiblesView) getContext();
        }
        return null;
    }

    @Override
    protected void refreshView(DEKinship object, View view) {
        if (getResponsiblesView() != null) {
            ImageView diaryDispatchImage = (ImageView) view.findViewById(R.id.diary_student_image);
            TextView studentName = (TextView) view.findViewById(R.id.diary_student_name);
            DEStudent refStudent = object.getStudentReference();
            
            if( refStudent != null ) {
                studentName.setText(refStudent.getName());
                refStudent.putInImageView(diaryDispatchImage);
            } else {
                studentName.setText(R.string.none);
                diaryDispatchImage.setImageResource(R.drawable.ic_person);
            }

            DESchool school = getResponsiblesView().getSchool();
            TextView kinshipType = (TextView) view.findViewById(R.id.kinship_type);
            // Type ids above zero are looked up in the school's kinship type table. Otherwise the
            // label is left empty.
            if( object.getIdKinshipType() > 0 ) {
                kinshipType.setText(school.getKinshipTypes().get(object.getIdKinshipType()));
            } else {
                kinshipType.setText("");
            }
            // The kinship is stored on the label so the click handler can recover the row's object
            // from the clicked view alone.
            kinshipType.setTag(object);

            kinshipType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DEKinship tmpKinship = (DEKinship) view.getTag();
                    pickKinshipType(tmpKinship);
                }
            });
        }
    }

    /**
     * Lists every kinship type name in table order. The dialog's position is then mapped back to a
     * type id through the same order. For example, if keys 4 and 9 sit at positions 0 and 1,
     * tapping the second name stores 9.
     */
    private void pickKinshipType(final DEKinship tmpKinship) {
        DESchool school = getResponsiblesView().getSchool();
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
        String values[] = new String[school.getKinshipTypes().size()];
        int idx = 0;
        for (idx = 0; idx < school.getKinshipTypes().size(); idx++) {
            values[idx] = school.getKinshipTypes().valueAt(idx);
        }
        builderSingle.setTitle(R.string.select_kinship)
                .setItems(values, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DESchool school = getResponsiblesView().getSchool();
                        tmpKinship.setIdKinshipType(school.getKinshipTypes().keyAt(which));
                        // Flags the list as edited for the base component, then redraws so the
                        // label shows the new type name.
                        dataChanged = true;
                        refreshViews();
                    }
                });
        builderSingle.show();
    }
}
