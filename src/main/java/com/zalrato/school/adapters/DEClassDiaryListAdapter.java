/*
 * Lists the class subjects of one class diary, one row per subject, filling each row with the
 * class and level, professional, subject, student count and last date taken from the model.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClassDiaryClassSubject;
import com.zalrato.school.models.DEClassDiaryMain;

public class DEClassDiaryListAdapter extends BaseAdapter {
	DEClassDiaryMain classDiary;
	
	public DEClassDiaryListAdapter(DEClassDiaryMain classDiary) {
		this.classDiary = classDiary;
	}
	
	@Override
	public int getCount() {
		return classDiary.getClassSubjects().size();
	}

	@Override
	public Object getItem(int position) {
		return classDiary.getClassSubjects().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Context context = parent.getContext();

		// Recycled rows are reused and a row is inflated only when none is supplied, so every text
		// field below is rewritten to replace the previous subject's values.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.row_class_diary_list_item, parent, false);
		}
		
		if(v != null) {
			DEClassDiaryClassSubject classSubject = (DEClassDiaryClassSubject)getItem(position);
			
			DETextView txtClassName 		= (DETextView)v.findViewById(R.id.class_name_text);
			DETextView txtProfessionalName 	= (DETextView)v.findViewById(R.id.professional_name_text);
			DETextView txtSubjectName 		= (DETextView)v.findViewById(R.id.subject_name_text);
			DETextView txtStudentCount 		= (DETextView)v.findViewById(R.id.student_count_text);
			DETextView txtLastDate 			= (DETextView)v.findViewById(R.id.last_date_text);
			
			// Class and level are joined with the level in parentheses: class "5B" and level
			// "Grade 5" give "5B (Grade 5)".
			txtClassName.setText(String.format("%s (%s)", classSubject.getClassName(), classSubject.getLevelName()));
			txtProfessionalName.setText(classSubject.getProfessionalName());
			txtSubjectName.setText(classSubject.getSubjectName());
			// The count is converted to a string first, so 24 is shown as "24".
			txtStudentCount.setText(String.valueOf(classSubject.getStudentCount()));
			txtLastDate.setText(classSubject.getDate().getDateFormatShort());			
		}
		
		return v;
	}

}
