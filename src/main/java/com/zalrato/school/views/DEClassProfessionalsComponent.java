/*
 * Shows and edits the teachers assigned to a class, one row per DEClassTeacher, on top of the
 * generic object list component. New entries are prefilled from the hosting DEClassesView with the
 * current class, the first subject of the selected level when it has one, and a default teacher
 * role. The host is then asked to pick a professional for the entry. Each row's subject label
 * opens a dialog listing the selected level's subjects; choosing one updates the entry, redraws
 * the rows and sets the changed flag. Every host access goes through getClassView, which returns
 * null when the context is not a DEClassesView.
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
import com.zalrato.school.models.DEClassTeacher;
import com.zalrato.school.models.DELevel;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DESubject;

public class DEClassProfessionalsComponent extends DEObjectListComponent<DEClassTeacher> {

	public DEClassProfessionalsComponent(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public DEClassProfessionalsComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DEClassProfessionalsComponent(Context context) {
		super(context);
	}

	@Override
	protected DEClassTeacher getNewInstance() {
		DEClassTeacher result = new DEClassTeacher();
		
		// Without a DEClassesView host the entry is returned with no class, subject, role or
		// professional set.
		if (getClassView() != null) {
			DELevel selectedLevel = getClassView().getSelectedLevel();
			
			// A level with an empty subject list falls back to the class-only reference, so the
			// entry starts without a subject.
			if ((selectedLevel != null) && (selectedLevel.getSubjects().size() > 0))
				result.setClassReference(getClassView().currentClass(), selectedLevel.getSubjects().get(0));
			else
				result.setClassReference(getClassView().currentClass());

			// The key at index 0 of the school's teacher roles becomes the default role.
			result.setIdTeacherRole(getClassView().getSchool().getTeacherRoles().keyAt(0));
			getClassView().selectProfessionalForClassTeacher(result);
		}
		
		return result;
	}

	@Override
	protected void refreshView(DEClassTeacher classTeacher, View viewRow) {
		TextView professionalName = (TextView) viewRow.findViewById(R.id.professional_name);
		ImageView professionalImage = (ImageView) viewRow.findViewById(R.id.professional_image);
		DEProfessional professional = classTeacher.getProfessionalReference();
		
		if (professional != null) {
			professionalName.setText(classTeacher.getProfessionalReference().getName());
			professional.putInImageView(professionalImage, true);
		} else
			professionalName.setText(R.string.none);
		
		TextView subjectName = (TextView) viewRow.findViewById(R.id.teacher_subject);
		DESubject subject = classTeacher.getSubject();
		
		if (subject != null)
			subjectName.setText(subject.getName());
		else
			subjectName.setText(R.string.subject);
		
		// The entry is stored in the view tag, so the click handler acts on the entry of the row
		// that was tapped.
		subjectName.setTag(classTeacher);
		subjectName.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showTeacherSubjectSelect((DEClassTeacher) view.getTag());
			}
		});
	}
	
	private void showTeacherSubjectSelect(final DEClassTeacher tmpClassTeacher) {
		// Entries not yet tied to a class get no subject dialog.
		if (tmpClassTeacher.getClassReference() == null)
			return;
		
		DELevel level = getClassView().getSelectedLevel();
		int countSubjects = 0;
		CharSequence[] subjectOptions = null;
		
		if (level != null) {
			countSubjects = level.getSubjects().size();
			
			if (countSubjects > 0) {
				subjectOptions = new CharSequence[level.getSubjects().size()];
				
				for (int i = 0; i < countSubjects; i++) {
					subjectOptions[i] = level.getSubjects().get(i).getName();
				}
			}
		}

		// When there is no selected level, or the level has no subjects, no dialog appears and the
		// tap does nothing.
		if (countSubjects > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.select_subject).setItems(subjectOptions, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int index) {
		        	   // The index is a position in subjectOptions, which was filled in the order
		        	   // of level.getSubjects(), so it maps back to the same subject.
		        	   tmpClassTeacher.setSubject(level.getSubjects().get(index));
		        	   refreshViews();
		        	   dataChanged = true;
		           }
			});
			builder.show();
		}
	}
	
	private DEClassesView getClassView() {
		if (getContext() instanceof DEClassesView)
			return (DEClassesView) getContext();
		else
			return null;
	}
	
	@Override
	protected View getView(DEClassTeacher object, ViewGroup parent) {
		// The parameter is already typed as DEClassTeacher, so this check fails only for null,
		// which yields no view.
		if (object instanceof DEClassTeacher) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View clientLi = vi.inflate(R.layout.row_class_professional, parent);
			
			refreshView(object, clientLi);
			return clientLi;
		} else
			return null;
	}
}
