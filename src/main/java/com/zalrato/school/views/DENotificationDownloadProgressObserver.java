/*
 * Shows a notification message's download progress in that message's textOriginalFileName view.
 * Upload progress is ignored, and each update runs on the UI thread of the activity that owns the
 * view.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zalrato.common.services.DEConnectionProgressObserver;
import com.zalrato.school.R;
import com.zalrato.school.models.DENotificationMessage;

public class DENotificationDownloadProgressObserver 
	extends DEConnectionProgressObserver
{
	DENotificationMessage message;
	
	public DENotificationDownloadProgressObserver(DENotificationMessage message)
	{
		this.message = message;
	}
	
	@Override
	public void onUploadProgress(int percentage)
	{
	}
	
	@Override
	public void onDownloadProgress(final int percentage)
	{
		// The view's context is cast to Activity, so the view must belong to an activity.
		if( message != null )
		{
			View view = message.getView(); 
			if( view != null )
			{
				((Activity)view.getContext()).runOnUiThread( new Runnable() 
				{
					@Override
					public void run()
					{
						// Checked again inside the runnable because the message's view may have
						// changed before it runs.
						if( message != null )
						{
							View view = message.getView(); 
							if( view != null )
							{
								TextView originalFileName = (TextView)view.findViewById(R.id.textOriginalFileName);
								if( originalFileName != null )
								{
									// Below 100 the view shows a value such as "42%" and stays
									// visible; at 100 or above it gets the original file name and
									// is hidden.
									if( percentage < 100 )
									{
										originalFileName.setText( "" + (percentage) + "%");
										originalFileName.setVisibility( View.VISIBLE );
									}
									else
									{
										originalFileName.setText( message.getOriginalFileName() );
										originalFileName.setVisibility( View.GONE );
									}
									//
									originalFileName.invalidate();
								}
							}
						}
					}
				});
			}
		}
	}
}
