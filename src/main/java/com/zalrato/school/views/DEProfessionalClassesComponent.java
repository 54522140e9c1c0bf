/*
 * Edits a professional's class-teacher assignments as a list of rows, each showing a class and a
 * subject. Tapping either one opens a picker dialog that updates the row's object, redraws through
 * refreshViews, and sets dataChanged. School data is read from the hosting DEProfessionalsView
 * context, and getProfessionalsView returns null for any other context.
 */
package com.zalrato.school.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrato.common.views.DEObjectListComponent;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEClassTeacher;
import com.zalrato.school.models.DELevel;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DESubject;

public class DEProfessionalClassesComponent extends DEObjectListComponent<DEClassTeacher>
{
	public DEProfessionalClassesComponent(Context context)
	{
		super(context);
	}

	public DEProfessionalClassesComponent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DEProfessionalClassesComponent(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected DEClassTeacher getNewInstance()
	{
		// The context must be a DEProfessionalsView, because getSchool is called on it directly
		// here.
		DESchool school = getProfessionalsView().getSchool();
		
		// A new entry needs at least one class and one teacher role; otherwise null is returned.
		if (school.getClasses().size() > 0 && school.getTeacherRoles().size() > 0)
		{
			DEClassTeacher classTeacher = new DEClassTeacher();
			
			if (getProfessionalsView() != null)
			{
				classTeacher.setProfessionalReference(getProfessionalsView().currentProfessional());
				
				// New entries default to the first class and to the key at index 0 of the teacher
				// roles.
				classTeacher.setClassReference(school.getClasses().get(0));
				classTeacher.setIdTeacherRole(school.getTeacherRoles().keyAt(0));
			}
			
			return classTeacher;
		}
		else
			return null;
	}

	@Override
	protected View getView(DEClassTeacher object, ViewGroup parent)
	{
		// Only a null object fails this check, and in that case no view is made.
		if (object instanceof DEClassTeacher)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View classTeacherView = inflater.inflate(R.layout.row_class_teacher, parent);
			
			refreshView(object, classTeacherView);
			
			return classTeacherView;
		}
		else
			return null;
	}
	
	private void showClassSelect(final DEClassTeacher tmpClassTeacher)
	{
		final DESchool school = getProfessionalsView().getSchool();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		int count = school.getClasses().size();
		
		if (count > 0)
		{
			// Labels follow the order of getClasses, so the clicked index maps straight back to a
			// class.
			String[] options = new String[count];
			
			for (int i = 0; i < count; i++)
			{
				options[i] = school.getClasses().get(i).getName();
			}
			
			builder.setTitle(R.string.select_class).setItems(options, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					tmpClassTeacher.setClassReference(school.getClasses().get(which));
					
					refreshViews();
					
					dataChanged = true;
				}
			});

			builder.show();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showTeacherSubjectSelect(final DEClassTeacher tmpClassTeacher)
	{
		DEClass classReference = tmpClassTeacher.getClassReference();
		
		// With no class set there is nothing to choose from, so no dialog opens.
		if (classReference != null)
		{
			final DELevel level = classReference.getLevel();
			int count = 0;
			String[] options = null;
			
			if (level != null)
			{
				// Subjects come from the level of the row's current class, so changing the class
				// changes the choices offered.
				count = level.getSubjects().size();
				
				if (count > 0)
				{
					options = new String[level.getSubjects().size()];
					
					for (int i = 0; i < count; i++)
					{
						options[i] = level.getSubjects().get(i).getName();
					}
				}
			}
			
			// No dialog opens when the class has no level or its level has no subjects.
			if (count > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				
				builder.setTitle(R.string.select_subject).setItems(options, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						tmpClassTeacher.setSubject(level.getSubjects().get(which));
						
						refreshViews();
						
						dataChanged = true;
					}
				});

				builder.show();
			}
		}
	}
	
	private DEProfessionalsView getProfessionalsView()
	{
		if (getContext() instanceof DEProfessionalsView)
			return ((DEProfessionalsView)getContext());
		else
			return null;
	}
	
	@Override
	protected void refreshView(DEClassTeacher object, View view)
	{
		getProfessionalsView().getSchool();
		
		TextView className = ((TextView)view.findViewById(R.id.class_name));
		
		className.setText(object.getClassReference().getName());
		// The tag carries the row's entry to the click handler, which then edits that exact entry.
		className.setTag(object);
		className.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClassSelect((DEClassTeacher)v.getTag());
			}
		});

		TextView subject = ((TextView)view.findViewById(R.id.teacher_subject));
		DESubject sub = object.getSubject();
		// A row without a subject shows a generic placeholder label.
		if(sub != null)
			subject.setText(sub.getName());
		else
			subject.setText(R.string.subject);
		subject.setTag(object);
		subject.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTeacherSubjectSelect((DEClassTeacher)v.getTag());
			}
		});
	}
}
