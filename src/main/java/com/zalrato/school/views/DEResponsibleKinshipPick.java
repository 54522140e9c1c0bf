/*
 * List component for a student's responsibles, where each row shows a responsible's name with a
 * register code and a kinship type, both tappable. It relies on its context being DEStudentsView,
 * which supplies the school's kinship types, the current student and the responsible picker.
 * getNewInstance creates a kinship preset to the first kinship type and immediately opens
 * responsible selection. refreshView binds a row, and pickKinshipType shows a dialog that writes
 * the chosen type back and marks the data changed.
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

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.views.DEObjectListComponent;
import com.zalrato.school.R;
import com.zalrato.school.models.DEKinship;
import com.zalrato.school.models.DESchool;

/**
 * List component for picking the responsibles of a student and their kinship types
 */
public class DEResponsibleKinshipPick extends DEObjectListComponent<DEKinship> {

	public DEResponsibleKinshipPick(Context context) {
		super(context);
	}

	public DEResponsibleKinshipPick(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DEResponsibleKinshipPick(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected DEKinship getNewInstance() {
		DESchool school = getStudentsView().getSchool();
		
		DEKinship kinship = new DEKinship();
		kinship.setNew(true);
		kinship.setStudentReference(getStudentsView().currentStudent());
		// A new kinship defaults to the key at index 0, so the school's kinship types need at
		// least one entry.
		kinship.setIdKinshipType(school.getKinshipTypes().keyAt(0));
		
		// Opens responsible selection for the new entry right away, before it is returned to the
		// list.
		getStudentsView().selectResponsibleForKinship(kinship);

		return kinship;
	}

	@Override
	protected View getView(DEKinship object, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is bound through refreshView, the same method used when redrawing existing rows.
		View myView = vi.inflate(R.layout.row_student_responsible, parent);
		refreshView(object, myView);
		return myView;
	}
	
	/**
	 * The host activity is the context itself; for any other context this returns null and
	 * refreshView binds nothing.
	 */
	private DEStudentsView getStudentsView() {
		if (getContext() instanceof DEStudentsView) {
			return (DEStudentsView)getContext();
		} else {
			return null;
		}
	}

	@Override
	protected void refreshView(DEKinship object, View view) {
		if (getStudentsView() != null) {

			TextView responsibleName = (TextView)view.findViewById(R.id.responsible_name);
			
			if (object.getResponsibleReference() != null){
				String name = object.getResponsibleReference().getName();
				// When the no-commit preference is on, a fixed placeholder replaces the register
				// code; otherwise the label reads like "Name (CODE)".
				if (DEUserPreferences.getNoCommit(view.getContext())){
					name = name.concat(" (XXX0000)");
				} else {
					name = name.concat(" (").concat(object.getResponsibleReference().getRegisterCode()).concat(")");
				}
				responsibleName.setText(name);
			} else {
				responsibleName.setText(R.string.none);
			}
			
			// Tagging each view with its kinship lets the click listeners find which entry was
			// tapped.
			responsibleName.setTag(object);
			
			responsibleName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getStudentsView().selectResponsibleForKinship((DEKinship)v.getTag());
				}
			});

			DESchool school = getStudentsView().getSchool();
			
			TextView kinshipType = (TextView)view.findViewById(R.id.kinship_type);
			
			// A type id of 0 or below means no type is chosen and shows empty text.
			if (object.getIdKinshipType() > 0){
				kinshipType.setText(school.getKinshipTypes().get(object.getIdKinshipType()));
			} else {
				kinshipType.setText("");
			}
			
			kinshipType.setTag(object);
			
			kinshipType.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pickKinshipType((DEKinship)v.getTag());
				}
			});
		}
	}

	private void pickKinshipType(final DEKinship tmpKinship) {
		DESchool school = getStudentsView().getSchool();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		// Labels are built in the same index order that keyAt uses, so the tapped position maps
		// back to the matching type key.
		String[] items = new String[school.getKinshipTypes().size()]; 
		for (int i = 0; i < school.getKinshipTypes().size(); i++) {
			items[i] = school.getKinshipTypes().valueAt(i);
		}
		
		builder.setTitle(R.string.select_kinship)
	           .setItems(items, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   DESchool school = getStudentsView().getSchool();
	            	   tmpKinship.setIdKinshipType(school.getKinshipTypes().keyAt(which));
	            	   // Marks the list as modified and redraws the rows so the new type label
	            	   // appears.
	            	   dataChanged = true;
	        		   refreshViews();
	               }
	           });
		
		builder.show();
	}
}
