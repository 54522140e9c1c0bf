/*
 * Edits the list of students in the class currently open in the hosting DEClassesView. Adding
 * works in two steps. getNewInstance records the slot where the new student will go, asks the host
 * to show a student chooser and returns nothing. The host later passes the chosen student to
 * setPickedStudent, which fills that slot. Adding or removing a student also adds or removes the
 * current class id in that student's own class list.
 */
package com.zalrato.school.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.views.DEObjectListComponent;
import com.zalrato.school.R;
import com.zalrato.school.models.DEStudent;

public class DEStudentPickComponent extends DEObjectListComponent<DEStudent> {

    /**
     * Slot reserved by the last add request. It equals objects.size() when the pick should append
     * a new student.
     */
    private int currentStudentIndex = -1;
    public DEStudentPickComponent(Context context) {
        super(context);
    }

    public DEStudentPickComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEStudentPickComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected DEStudent getNewInstance() {
        // With three students listed, this stores 3, so the later pick is appended at the end
        // rather than replacing one.
        currentStudentIndex = objects.size();
        getClassView().showSelectStudent();
        return null;
    }

    @Override
    protected View getView(DEStudent object, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_class_student, parent);
        refreshView(object, view);
        return view;
    }

    @Override
    protected void refreshView(DEStudent object, View view) {
        TextView studentName = (TextView) view.findViewById(R.id.student_name);
        studentName.setText(object.getName());
        object.putInImageView((ImageView) view.findViewById(R.id.student_image));
    }

    private DEClassesView getClassView(){
        if(getContext() instanceof DEClassesView){
            return ((DEClassesView)getContext());
        }
        return null;
    }

    public void setPickedStudent(DEStudent student) {
        // Appending also adds the class id to the student, skipping it if already present, and
        // creates the student's row view. Replacing only swaps the list entry.
        if( currentStudentIndex >= objects.size() ) {
            Integer idClass = getClassView().currentClass().getClassId();
            if( student.getClasses().indexOf(idClass) < 0 ) {
                student.getClasses().add(idClass);
            }
            objects.add(student);
            addViewForObject(student);
        } else {
            objects.set(currentStudentIndex, student);
        }
        refreshViews();
    }

    @Override
    public void removeObject(Object object) {
        super.removeObject(object);

        // remove student relation
        DEStudent student = (DEStudent)object;
        // idClass is a boxed Integer, so a List remove call removes that id value, not the element
        // at that position.
        Integer idClass = getClassView().currentClass().getClassId();
        student.getClasses().remove(idClass);
    }
}
