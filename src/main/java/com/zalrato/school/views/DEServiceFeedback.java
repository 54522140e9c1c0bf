/*
 * Shows a service call's state as at most one of a progress bar and three icons (done, error,
 * edit). setStatus maps each DEServiceStatus to one show method. onFinishInflate inflates the row
 * and, for an Activity context only, looks up the children and hides them. The show methods use
 * the child fields directly, so they rely on that lookup having run.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

public class DEServiceFeedback extends LinearLayout {
  /**
   * Child views, null until setupViewItems finds them.
   */
  ProgressBar progress = null;
  ImageView imageOK = null;
  ImageView imageError = null;
  ImageView imageEdit = null;

  public DEServiceFeedback(Context context) {
    super(context);
  }

  public DEServiceFeedback(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DEServiceFeedback(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // depois que a view eh inflated buscar os componentes da tela
    Context c = this.getContext();
    if (c != null) {
      LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (inflater != null) {
        inflater.inflate(R.layout.row_service_feedback, this);
        if (c instanceof Activity) {
          setupViewItems();
        }
      }
    }
  }

  /**
   * While executing, a DEMedicinesView or DEDiaryView host whose OK button is enabled gets the
   * edit icon in place of the spinner; any other host gets the spinner.
   */
  public void showProgress() {
    boolean editButtonEnabled = false;
    if (getContext() instanceof DEMedicinesView) {
      editButtonEnabled = ((DEMedicinesView)getContext()).isOkButtonEnabled();
    } else if (getContext() instanceof DEDiaryView) {
      editButtonEnabled = ((DEDiaryView)getContext()).isOkButtonEnabled();
    }
    if (!editButtonEnabled) {
      imageEdit.setVisibility(INVISIBLE);
      progress.setVisibility(VISIBLE);
    } else {
      imageEdit.setVisibility(VISIBLE);
      progress.setVisibility(INVISIBLE);
    }
    imageOK.setVisibility(INVISIBLE);
    imageError.setVisibility(INVISIBLE);
  }

  public void showOK() {
    progress.setVisibility(INVISIBLE);
    imageOK.setVisibility(VISIBLE);
    imageError.setVisibility(INVISIBLE);
    imageEdit.setVisibility(INVISIBLE);
  }

  public void showError() {
    progress.setVisibility(INVISIBLE);
    imageOK.setVisibility(INVISIBLE);
    imageError.setVisibility(VISIBLE);
    imageEdit.setVisibility(INVISIBLE);
  }

  /**
   * INVISIBLE rather than GONE keeps each child's space, so the row's size holds steady between
   * states.
   */
  public void hideAll() {
    progress.setVisibility(INVISIBLE);
    imageOK.setVisibility(INVISIBLE);
    imageError.setVisibility(INVISIBLE);
    imageEdit.setVisibility(INVISIBLE);
  }

  private void setupViewItems() {
    progress = (ProgressBar) this.findViewById(R.id.service_progress);
    imageOK = (ImageView) this.findViewById(R.id.service_ok);
    imageError = (ImageView) this.findViewById(R.id.service_error);
    imageEdit = (ImageView) this.findViewById(R.id.service_edit);
    hideAll();
  }

  public void setStatus(DEServiceStatus status){
    switch (status) {
      case UNKNOWN:
        hideAll();
        break;
      case EXCECUTING:
        showProgress();
        break;
      case COMPLETED:
        showOK();
        break;
      case ERROR:
        showError();
        break;
      // Any other status leaves the views as they are.
      default:
        break;
    }
  }
}
