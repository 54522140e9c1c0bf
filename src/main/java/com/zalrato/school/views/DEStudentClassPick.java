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
import com.zalrato.school.models.DESchool;

/**
 * List of class ids for a student. Each entry is chosen from the school's classes through a
 * dialog.
 */
public class DEStudentClassPick extends DEObjectListComponent<Integer> {
  public DEStudentClassPick(Context context) {
    super(context);
  }

  public DEStudentClassPick(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DEStudentClassPick(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected Integer getNewInstance() {
    // 0 is a placeholder added to the list. The dialog later replaces it with the picked class id,
    // or removes it on cancel.
    Integer student = 0;

    showClassSelect(student);

    return student;
  }

  private void showClassSelect(final Integer tmpIdClass) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    final DESchool school = getStudentsView().getSchool();

    //Carrega os nomes das turmas
    String[] items = new String[school.getClasses().size()];
    for (int i = 0; i < school.getClasses().size(); i++) {
      items[i] = school.getClasses().get(i).getName();
    }

    builder.setTitle(R.string.select_class);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Indice do objeto temporario
        int index = objects.indexOf(tmpIdClass);
        // Se for um item valido faz o select
        if (school.getClasses().get(which) != null) {
          // 0 stands for no class. refreshView shows empty text when no class is found for an id.
          objects.set(index,
            school.getClasses().get(which).getClassId());
        } else {
          // cancela gravando um int vazio
          objects.set(index, 0);
        }
        // Atualiza a tela
        refreshViews();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        // Indice do item temporario
        int index = objects.indexOf(tmpIdClass);

        // The int index selects List.remove by position, not by value. Only the new entry's
        // placeholder is removed; an existing row opened to change it stays.
        if (tmpIdClass == 0) {
          objects.remove(index);
        }
        // atualiza a tela
        refreshViews();
      }
    });
    builder.show();
  }

  @Override
  protected View getView(Integer object, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) getContext()
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // pega o layout da linha
    View view = inflater.inflate(R.layout.row_text_view, parent);

    // configura para dar um update na view depois
    view.setTag(object);

    // quando clicar da um update na turma
    view.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showClassSelect((Integer) v.getTag());
      }
    });
    refreshView(object, view);

    return view;
  }

  @Override
  protected void refreshView(Integer object, View view) {
    TextView text = (TextView) view.findViewById(R.id.textView);
    DEClass _class = getStudentsView().getSchool().getClassById(object);
    if (_class != null) {
      text.setText(_class.getName());
    } else {
      text.setText("");
    }
  }

  /**
   * Requires the hosting context to be a DEStudentsView; otherwise the cast throws.
   */
  private DEStudentsView getStudentsView() {
    return ((DEStudentsView) getContext());
  }
}
