/*
 * Wraps a two-panel layout that is either a SlidingPaneLayout, when the container id is found, or
 * two separate panels switched by visibility when it is not. Each method delegates to the sliding
 * layout if there is one; otherwise it shows one panel, hides the other and tracks the state in
 * isOpen. isPortrait reports the fallback case.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

public class DECustomPane {

	Activity activity;
	
	SlidingPaneLayout paneLayout = null;
	LinearLayout leftPanel = null;
	FrameLayout rightPanel = null;
	
	boolean isOpen = false;
	
	public DECustomPane(Activity activityFromControl, int containerId, int leftPanelId, int rightPanelId) {
		activity = activityFromControl;
		
		paneLayout = (SlidingPaneLayout) activityFromControl.findViewById(containerId);
		// In the fallback case the pane starts open, showing the left panel and hiding the right
		// one.
		if (paneLayout == null) {
			leftPanel = (LinearLayout) activityFromControl.findViewById(leftPanelId);
			rightPanel = (FrameLayout) activityFromControl.findViewById(rightPanelId);
			openPane();
		}
	}

	public boolean isOpen() {
		// isOpen is only kept up to date in the fallback case; with a sliding layout its own state
		// is returned.
		if (paneLayout != null)
			return paneLayout.isOpen();
		else
			return isOpen;
	}

	public void closePane() {
		if (paneLayout != null)
			paneLayout.closePane();
		else {
			leftPanel.setVisibility(View.GONE);
			rightPanel.setVisibility(View.VISIBLE);
			
			isOpen = false;
		}
	}

	public void openPane() {
		if (paneLayout != null)
			paneLayout.openPane();
		else {
			leftPanel.setVisibility(View.VISIBLE);
			rightPanel.setVisibility(View.GONE);
			
			isOpen = true;
		}
	}

	public boolean isPortrait() {
		return paneLayout == null;
	}
}
