/*
 * Runs the notification screen: a sliding pane lists the notification contacts, and the other
 * panel shows the selected contact's messages, with a composer for text, picked images, videos and
 * files, and press-and-hold audio recording. The screen starts service callers (contact, message,
 * attachment and read loaders, sender, remover, forwarder, uploaders) with itself as callback.
 * onServiceFinish and onServiceResponseError then branch on the caller's concrete type to update
 * the shared DESchool model, the adapters and the visible panel. The selected contact lives in
 * contactsAdapter, and most actions read it from there. On recreation, state comes back from a
 * cache file of notifications plus the saved selected index; drafts go to a second cache file on
 * every pause. While resumed, the activity is the messaging service's current receiver, so push
 * commands trigger silent contact and message reloads.
 */
package com.zalrato.school.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEAudioRecorder;
import com.zalrato.common.views.DEAudioPlayer;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DENotificationWhoDidntViewAdapter;
import com.zalrato.school.adapters.DENotificationWhoViewedAdapter;
import com.zalrato.school.adapters.DESearchAndLoadAdapter;
import com.zalrato.school.adapters.NotificationMessagesAdapter;
import com.zalrato.school.adapters.NotificationV3ContactsAdapter;
import com.zalrato.school.controlers.DENotificationAttachmentLoader;
import com.zalrato.school.controlers.DENotificationConfirmRead;
import com.zalrato.school.controlers.DENotificationContactsLoader;
import com.zalrato.school.controlers.DENotificationForwarder;
import com.zalrato.school.controlers.DENotificationMediaStatusVerifier;
import com.zalrato.school.controlers.DENotificationMessagesLoader;
import com.zalrato.school.controlers.DENotificationRemover;
import com.zalrato.school.controlers.DENotificationSender;
import com.zalrato.school.controlers.DENotificationUploader;
import com.zalrato.school.controlers.DENotificationWhoDidntViewLoader;
import com.zalrato.school.controlers.DENotificationWhoViewedLoader;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.messaging.DEPushCallback;
import com.zalrato.school.models.DENotificationContact;
import com.zalrato.school.models.DENotificationMessage;
import com.zalrato.school.models.DENotificationMessageList;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.iDEFilterItem;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the image-picking activity, whose onPickedImage, onPickedVideo, onPickedFile and
 * doPickImageFile hooks all end in sendMessage. It acts as the service callback for every caller
 * it starts, as the push receiver, and as the search holder, whose search call reaches
 * searchContacts.
 */
public class DENotificationView extends DEImagePickActivity implements
		DEServiceFragment.ServiceCallback, DEPushCallback,
		DESearchAndLoadAdapter.DESearchHolder
{
	/**
	 * Preference key for the contacts view mode. onCreate reads it with a default of true
	 * (classic), and showViewTypePopup writes it when the user picks a mode.
	 */
	public static final String NOTIFICATIONS_CLASSIC_MODE_TAG = "notificationsClassicMode";

	/**
	 * Recorder shared by the touch handler and the recording helpers. Its status code moves 0
	 * idle, 1 waiting to start, 2 recording, 3 canceled, and each helper checks that code before
	 * acting.
	 */
	private DEAudioRecorder recorder;

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
	 * update the recording permission flag.
	 */
	private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
	/**
	 * Overwritten in doInitControls from the "acceptRecordAudio" preference. While false, pressing
	 * the record button asks for permission instead of recording, and endRecording does nothing.
	 */
	private boolean permissionToRecordAccepted = false;
	/**
	 * Permission list given to requestPermissions when the record button is pressed without prior
	 * acceptance on API 23 or later.
	 */
	private String [] permissions = {Manifest.permission.RECORD_AUDIO};
	/**
	 * Bar shown in place of the text field, camera and send buttons while a recording is pending
	 * or running; showRecordProgress toggles it.
	 */
	private LinearLayout recordProgress;
	/**
	 * Attached to every short cue sound created in the record button handler, so each MediaPlayer
	 * frees itself as soon as its sound ends and none is left holding resources.
	 */
	private final MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			mp.release();
		}
	};

	private ListView messagesView = null;
	/**
	 * Adapter of the right-hand message list. Most service results end with a notifyDataSetChanged
	 * or setNotificationMessageList on it.
	 */
	private NotificationMessagesAdapter messagesAdapter = null;
	/**
	 * Adapter of the contacts list. It also holds the current selection that sendMessage,
	 * searches, channel details and message loads all read.
	 */
	private NotificationV3ContactsAdapter contactsAdapter = null;
	private DENotificationWhoViewedAdapter whoViewedAdapter = null;
	private DENotificationWhoDidntViewAdapter whoDidntViewAdapter = null;
	/**
	 * Model shared with every loader created here. Loaders fill its contacts, message lists, flags
	 * and drafts, and the adapters render from it.
	 */
	private DESchool school = new DESchool();
	private EditText editTextNotification = null;
	private ImageView contactImage = null;
	private TextView contactName = null;
	private TextView contactRole = null;
	private MenuItem scheduleMenu;
	/**
	 * Sliding pane built in doInitControls. In portrait, back and home reopen it, and picking a
	 * contact closes it.
	 */
	private DECustomPane panel = null;
	/**
	 * Panels by index: 0 messages, 1 who viewed, 2 who didn't view, 3 no contact selected.
	 * doInitControls fills the list in that order, and showPannel and onBackPressed rely on those
	 * indices.
	 */
	private ArrayList<View> panels = new ArrayList<View>();

	private ImageButton buttonSendNotification;
	private ImageButton cameraButton;
	private ImageButton buttonRecordAudio;
	/**
	 * Copied from the school after each contacts load. It decides whether the record button may
	 * appear, and the text watcher shows it only while the text field is empty.
	 */
	private boolean enableSendAudio = false;
	/**
	 * Toggled from the menu. Every contacts loader created here receives it, so a reload respects
	 * the current favorites filter.
	 */
	private boolean isFilterFavorites = false;
	/**
	 * Starts from the stored preference in onCreate, and every contacts loader receives it.
	 */
	private boolean isClassicMode = true;

	public boolean isClassicMode()
	{
		return isClassicMode;
	}

	public boolean isFilterFavorites()
	{
		return isFilterFavorites;
	}

	/**
	 * Turns on the contacts loading indicator only for loads the user started. Push-driven contact
	 * loads refresh quietly without it.
	 */
	@Override
    public void onServiceStart(DEServiceCaller caller)
	{
		if (caller instanceof DENotificationContactsLoader)
		{
			DENotificationContactsLoader tmpLoader = (DENotificationContactsLoader)caller;
			if (!tmpLoader.isForPushNotification())
			{
				contactsAdapter.setLoading(true);
			}
		}
	}

	/**
	 * Makes only the panel at the given index visible. The others become INVISIBLE rather than
	 * GONE, so they keep their layout space. An index outside 0..3 hides all four.
	 */
	private void showPannel(int index)
	{
		for(int i = 0; i < panels.size(); i++)
		{
			View v = panels.get(i);
			int vis = (i == index ? View.VISIBLE : View.INVISIBLE);
			v.setVisibility(vis);
		}
	}

	/**
	 * Before leaving, drops uploads that report done. If any remain, the user must confirm that
	 * they will be abandoned; declining leaves the activity open.
	 */
	private void checkPendingUploads()
	{
		// Walks backward so that removing an entry never shifts entries the loop has not yet
		// checked. For example, with done flags [true, false, true] it removes index 2, then index
		// 0, leaving one upload.
		for(int i = uploads.size() - 1; i >= 0; i--)
		{
			if (uploads.get(i).isDone())
			{
				uploads.remove(i);
			}
		}
		if (uploads.size() > 0)
		{
			DEWindowHelper.showDialogConfirm(
					this,
					getResources().getString(R.string.msg_confir_cancel_uploads),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							finishActivity();
						}
					},
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
		}
		else
		{
			finishActivity();
		}
	}

	/**
	 * Leaves with RESULT_OK on both exit paths, the direct one and the confirmed one.
	 */
	private void finishActivity()
	{
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Back handling runs in three steps. From the who-viewed or who-didn't-view panel it returns
	 * to messages. In portrait with the pane closed it reopens the pane and shows the action bar.
	 * Otherwise it goes through the pending-upload check before finishing. The
	 * onOptionsItemSelected home action and the portrait back button also route here.
	 */
	@Override
	public void onBackPressed()
	{
		if ((panels.get(1).getVisibility() == View.VISIBLE) || (panels.get(2).getVisibility() == View.VISIBLE))
		{
			showPannel(0);
		}
		else
		{
			if ((panel.isPortrait()) && !panel.isOpen())
			{
				getActionBar().show();
				panel.openPane();
			}
			else
			{
				checkPendingUploads();
			}
		}
	}

	/**
	 * Empties the model's contact list and refreshes the adapter at once, so stale rows disappear
	 * before the new non-push load fills the list again with the current mode and favorites
	 * filter.
	 */
	public void reloadContacts()
	{
		school.getNotificationContacts().clear();
		contactsAdapter.notifyDataSetChanged();
		(new DENotificationContactsLoader(this, this, school, false, isClassicMode, isFilterFavorites)).doExecute();
	}

	/**
	 * Reloads only when the term differs from the stored one. A null stored term counts as
	 * different, so the first search always loads.
	 */
	public void searchContacts(String search)
	{
		String currentSearch = school.getCurrentSearch(DESchool.SEARCH_NOTIFICATION_CONTACT);
		if (currentSearch == null || !currentSearch.equals(search))
		{
			school.setCurrentSearch(search, DESchool.SEARCH_NOTIFICATION_CONTACT);
			reloadContacts();
		}
	}

	/**
	 * A canceled call is handled exactly like a failed one.
	 */
	@Override
	public void onServiceCancel(DEServiceCaller caller)
	{
		onServiceResponseError(caller);
	}

	/**
	 * Posts to the UI thread because service callbacks may arrive elsewhere. Only errors with a
	 * mapped message produce a toast; others stay silent.
	 */
	private void toastOnUI(final DEServiceError err)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if ((err != null) && (err.isErrorMapped()))
				{
					Toast.makeText(DENotificationView.this, err.getMappedErrorMessage(DENotificationView.this), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Error routing by caller type. The response and its error are read null-safely, so a null
	 * caller or a missing response simply yields no error object.
	 */
	private void onServiceResponseError(DEServiceCaller caller)
	{
		DEServiceResponse serviceResponse = (caller != null ? caller.getServiceResponse() : null);
		DEServiceError err = (serviceResponse != null ? serviceResponse.getServiceError() : null);

		// A contacts load with a mapped error only shows a toast. Any other failure offers a retry
		// dialog that re-executes the same loader.
		if (caller instanceof DENotificationContactsLoader)
		{
			if ((err != null) && (err.isErrorMapped()))
			{
				toastOnUI(err);
			}
			else
			{
				retryLoadNotification((DENotificationContactsLoader) caller);
			}
		}
		else if (caller instanceof DENotificationSender)
		{
			((DENotificationSender)caller).getMessage().setSendStatus(DENotificationMessage.SendStatus.ERROR);
			// Marks the message as failed so its row redraws in the error state, and a tap on it
			// then opens the resend or remove menu.
			messagesAdapter.notifyDataSetChanged();

			if ((err != null) && (err.isErrorMapped()))
			{
				toastOnUI(err);
			}
		}
		else if (caller instanceof DEServiceCallerURLImageGet)
		{
			// A failed image download shows the error drawable in place of the image. The high-res
			// flag is cleared so a later success will not open the viewer unexpectedly.
			DEServiceCallerURLImageGet imgCaller = (DEServiceCallerURLImageGet)caller;
			DEImage image = imgCaller.getImage();
			image.setBitmapImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_error_send));
			image.setShowHighResImage(false);
			messagesAdapter.notifyDataSetChanged();
		}
		else if (caller instanceof DENotificationConfirmRead)
		{
			// ignora...
		}
		else
		{
			// Remaining caller types, read-confirmation excluded above, only toast a mapped error.
			if ((err != null) && (err.isErrorMapped()))
			{
				toastOnUI(err);
			}
		}
	}

    /**
     * Success routing by caller type. A response that is not OK goes to onServiceResponseError, so
     * the branches below may assume the call succeeded.
     */
    @Override
    public void onServiceFinish(DEServiceCaller caller)
	{
		if (caller.getServiceResponse().isResponseOk())
		{
			if (caller instanceof DEServiceCallerURLImageGet)
			{
				DEImage image = ((DEServiceCallerURLImageGet)caller).getImage();
				// Only a READY media status is saved to storage. The high-res flag set by
				// callImageLoaderForMessage makes the full image open in the viewer; otherwise it
				// is stored as a thumbnail or a full image.
				if (image.getMediaStatus().equals("READY"))
				{
					if (image.isShowHighResImage())
					{
						image.saveImage();
						image.showInImageViewer(this, "com.zalrato.school.fundamental");
					}
					else
					{
						if (image.isThumbnail())
						{
							image.saveImageThumbnail();
						}
						else
						{
							image.saveImage();
						}
					}
				}
				// Both lists and the header are refreshed because the downloaded image may appear
				// in a contact row, a message row or the title.
				contactsAdapter.notifyDataSetChanged();
				messagesAdapter.notifyDataSetChanged();
				setTitleTextAndImage();
			}
			else if (caller instanceof DENotificationRemover)
			{
				// The message is removed from the currently selected contact's list, not from a
				// list looked up through the message. The who-viewed adapters are refreshed too,
				// since they may still show it.
				DENotificationContact contact = contactsAdapter.getSelectedItem();
				if (contact != null)
				{
					DENotificationMessageList msgList = contact.getMessageList();
					if (msgList != null)
					{
						DENotificationRemover remover = (DENotificationRemover)caller;
						msgList.removeNotification(remover.getMessage());
						messagesAdapter.setNotificationMessageList(msgList);
						whoViewedAdapter.notifyDataSetChanged();
						whoDidntViewAdapter.notifyDataSetChanged();
						Toast.makeText(this, R.string.msg_notificaton_removed, Toast.LENGTH_SHORT).show();
					}
				}
			}
			else if (caller instanceof DENotificationWhoViewedLoader)
			{
				DENotificationWhoViewedLoader whoViewedLoader = (DENotificationWhoViewedLoader)caller;
				whoViewedAdapter.setNotification(whoViewedLoader.getNotification());
				whoViewedAdapter.notifyDataSetChanged();
				showPannel(1);
			}
			else if (caller instanceof DENotificationWhoDidntViewLoader)
			{
				DENotificationWhoDidntViewLoader whoDidntViewLoader = (DENotificationWhoDidntViewLoader)caller;
				whoDidntViewAdapter.setNotification(whoDidntViewLoader.getNotification());
				whoDidntViewAdapter.notifyDataSetChanged();
				showPannel(2);
			}
			else if (caller instanceof DENotificationMessagesLoader)
			{
				DENotificationMessagesLoader msgLoader = (DENotificationMessagesLoader)caller;
				// Drafts are merged from the file after each message load. A missing, empty or
				// unparsable file is ignored.
				String draftJsonStr = loadDraftsFile();

				if ((draftJsonStr != null) && (!draftJsonStr.isEmpty()))
				{
					try
					{
						JSONObject draftJson = new JSONObject(draftJsonStr);
						school.loadNotificationDrafts(draftJson);
					}
					catch (Exception draftErr)
					{
						// ignora..
					}
				}

				// When messages were loaded, the view keeps its scroll position for a load of
				// older messages (messagesAfterLoaded false) and jumps to the end for newer ones.
				if (msgLoader.getLoadedMessageCount() > 0)
				{
					displaySelectedItemMessages(!msgLoader.messagesAfterLoaded());
				}
				else
				{
					// No new messages: if the loader's owner is still the selected contact, an
					// empty list is installed so the adapter shows it, and a non-empty list just
					// redraws. Any other case only redraws.
					DENotificationContact contact = contactsAdapter.getSelectedItem();
					if ((contact != null) && (contact == msgLoader.getMessagesOwner()))
					{
						DENotificationMessageList msgList = contact.getMessageList();
						if (msgList != null)
						{
							if (msgList.getMessages().size() > 0)
							{
								messagesAdapter.notifyDataSetChanged();
							}
							else
							{
								messagesAdapter.setNotificationMessageList(msgList);
							}
						}
					}
					else
					{
						messagesAdapter.notifyDataSetChanged();
					}
				}
			}
			else if (caller instanceof DENotificationContactsLoader)
			{
				DENotificationContactsLoader contactsLoader = (DENotificationContactsLoader)caller;

				// Expects onCreateOptionsMenu to have run, since scheduleMenu is set only there.
				// The schedule menu and the record button follow the school's feature flags after
				// each contacts load.
				scheduleMenu.setVisible(school.isNotificationScheduleEnabled());
				enableSendAudio = school.isNotificationSendAudioEnabled();
				buttonRecordAudio.setVisibility(enableSendAudio ? View.VISIBLE : View.GONE);

				// Push-triggered loads only redraw the list. User-started loads also clear the
				// loading indicator and restore selection and panels.
				if (contactsLoader.isForPushNotification())
				{
					contactsAdapter.notifyDataSetChanged();
				}
				else
				{
					contactsAdapter.setLoading(false);
					onNotificationContactsLoaded();
				}
			}
			else if (caller instanceof DENotificationSender)
			{
				messagesAdapter.notifyDataSetChanged();
				whoViewedAdapter.notifyDataSetChanged();
				whoDidntViewAdapter.notifyDataSetChanged();
				setTitleTextAndImage();
			}
			else if (caller instanceof DENotificationMediaStatusVerifier)
			{
				messagesAdapter.notifyDataSetChanged();
			}
			else if (caller instanceof DENotificationConfirmRead)
			{
				// One second after the server confirms reading, the owner's unread count is zeroed
				// on the UI thread. A silent push-style contacts reload is also started so the
				// counts come back from the server.
				Timer timer = new Timer();
				DENotificationMessageList msgList = ((DENotificationConfirmRead)caller).getMessageList();
				final DENotificationContact theContact = msgList.getOwner();

				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						DENotificationView.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								theContact.setUnreadCount(0);
								contactsAdapter.notifyDataSetChanged();
							}
						});
					}
				}, 1000);

				(new DENotificationContactsLoader(this, this, school, true, isClassicMode, isFilterFavorites)).doExecute();
			}
			else if (caller instanceof DENotificationAttachmentLoader)
			{
				DENotificationAttachmentLoader loader = (DENotificationAttachmentLoader)caller;
				DENotificationMessage message = loader.getMessage();
				// Path of the downloaded attachment. For an mp4 message it is handed to the
				// message's video object, which then opens in the video viewer.
				String path = loader.getDownloadedFile().getFile().getAbsolutePath();
				if (message.getMimeType().equals("video/mp4"))
				{
					DEVideo video = (DEVideo) message.getImage();
					video.setAbsolutePath(path);
					video.showInVideoViewer(this, "com.zalrato.school.fundamental");
				}
				else
				{
					if (message.getMimeType().contains("audio"))
					{
						// Audio plays inside the message's own row, through the player view found
						// in that row, using a FileProvider uri whose authority is the package
						// name.
						DEAudioPlayer audioPlayer = (DEAudioPlayer)message.getView().findViewById(R.id.audioPlayer);
						audioPlayer.play(this, FileProvider.getUriForFile(this, getPackageName(), loader.getDownloadedFile().getFile()));
					}
					else
					{
						File file = loader.getDownloadedFile().getFile();
						// Every other type opens through a system chooser.
						showInViewer(file, message.getMimeType());
					}
				}
			}
			else if (caller instanceof DENotificationForwarder)
			{
				Toast.makeText(this, R.string.msg_notification_forwareded, Toast.LENGTH_SHORT).show();
				(new DENotificationContactsLoader(this, this, school, true, isClassicMode, isFilterFavorites)).doExecute();
			}
		}
		else
		{
			onServiceResponseError(caller);
		}
	}

	/**
	 * Opens any local file with an ACTION_VIEW chooser. The FileProvider uri is granted read
	 * permission for the receiving app. If no app can take it, startActivity throws, and the user
	 * gets an alert instead.
	 */
	private void showInViewer(File pdfFile, String mimeType)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileProvider.getUriForFile(DENotificationView.this, getPackageName(), pdfFile), mimeType);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(R.string.open_file)));
		}
		catch (Exception exOpenReader)
		{
			DEWindowHelper.showDialogAlert(this, getResources().getString(R.string.msg_no_pdf_viewer),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
		}
	}

	/**
	 * Connection-failure dialog. Confirming re-executes the same loader; declining finishes the
	 * activity with RESULT_OK.
	 */
	private void retryLoadNotification(final DENotificationContactsLoader tmpLoader)
	{
		DEWindowHelper.showDialogConfirm(
				this,
				getResources().getString(R.string.msg_err_connection_try_again),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						tmpLoader.doExecute();
					}
				},
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
	}

	/**
	 * Re-applies the previous selection after a contacts reload. The new list has new contact
	 * objects, so the old one is found by inbox id, and its message list moves over so loaded
	 * messages are kept. A contact that is no longer present leaves no selection.
	 */
	private void onNotificationContactsLoaded()
	{
		DENotificationContact oldSelContact = contactsAdapter.getSelectedItem();
		contactsAdapter.setSchool(school);

		if (oldSelContact != null)
		{
			DENotificationContact contact = school.getNotificationContactById(oldSelContact.getIdNotificationInbox());
			if (contact != null)
			{
				contact.setMessageList(oldSelContact.getMessageList());
				contactsAdapter.setSelectedItem(contact);
			}
		}

		// With contacts but no selection, the "no contact" panel (3) is shown; otherwise,
		// including an empty contact list, the messages panel (0).
		if ((contactsAdapter.getSelectedItem() == null) && (school.getNotificationContacts().size() > 0))
		{
			showPannel(3);
		}
		else
		{
			showPannel(0);
		}
		contactsAdapter.notifyDataSetChanged();

		// Messages and title are redrawn only when a selection existed before the reload. They use
		// the rematched contact, or nothing if it vanished.
		if (oldSelContact != null)
		{
			displaySelectedItemMessages(false);
			setTitleTextAndImage();
		}
	}

	/**
	 * The mode preference must be read before doInitControls, and both must run before the first
	 * loader is built, because the loader takes the mode and the adapters must already exist.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		DELogger.infoBegin(this.getClass().getName(), "onCreate");

		DEFileManager.setContext(this);
		isClassicMode = DEUserPreferences.getBoolean(this, NOTIFICATIONS_CLASSIC_MODE_TAG, true);
		setContentView(R.layout.view_notification);
		doInitControls();

		try
		{
			DENotificationContactsLoader tmpLoader = new DENotificationContactsLoader(this, this, school, false, isClassicMode, isFilterFavorites);

			// On recreation, the model is rebuilt from the notifications cache file and the drafts
			// file, skipping the network. A missing or unreadable cache falls back to a normal
			// contacts load.
			if (savedInstanceState != null)
			{
				String tmpStr = loadTmpFile();
				if (tmpStr != null)
				{
					ObjectMapper mapper = new ObjectMapper();
					JsonNode tmpJSON = mapper.readTree(tmpStr);
					if (tmpJSON != null)
					{
						school.loadNotifications(tmpJSON);

						tmpStr = loadDraftsFile();
						if ((tmpStr != null) && (!tmpStr.isEmpty()))
						{
							JSONObject draftJson = new JSONObject(tmpStr);
							school.loadNotificationDrafts(draftJson);
						}

						contactsAdapter.setSchool(school);
						// The index stored by onSaveInstanceState. If the key is missing, getInt
						// returns 0, and a negative value (no selection) also becomes 0, so the
						// first contact is selected.
						int selIndex = savedInstanceState.getInt("selectedContact");
						if (selIndex >= 0)
						{
							contactsAdapter.setSelectedIndex(selIndex);
						}
						else
						{
							contactsAdapter.setSelectedIndex(0);
						}

						displaySelectedItemMessages(false);
						setTitleTextAndImage();
					}
					else
					{
						tmpLoader.doExecute();
					}
				}
				else
				{
					tmpLoader.doExecute();
				}
			}
			else
			{
				tmpLoader.doExecute();
			}
		}
		catch (Exception err)
		{
			(new DEBug(this.getClass().getSimpleName(), "onCreate", err)).doReportBug();
		}
	}

	/**
	 * Read on each call, so it follows the current configuration.
	 */
	private boolean isLandscape()
	{
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Tries the stored full-resolution copy, identified by the image's prefix and media id.
	 * Returns false when it cannot be loaded, so the caller downloads it instead.
	 */
	private boolean showHighResolutionInImageViewer(DEImage image)
	{
		DEImage highResImage = new DEImage();
		highResImage.setPrefix(image.getPrefix());
		highResImage.setIdMedia(image.getIdMedia());
		if (highResImage.loadFromSD(2000))
		{
			highResImage.showInImageViewer(this, "com.zalrato.school.fundamental");
			return true;
		}
		return false;
	}

	/**
	 * Derives a local file name, then reuses the file if it exists or downloads it. Recorded audio
	 * that still has its upload file plays from that uri directly.
	 */
	public void downloadFile(DENotificationMessage message)
	{
		String name;
		if (message.getMimeType().equals("video/mp4"))
		{
			DEVideo video = new DEVideo();
			video.setIdMedia(message.getImage().getIdMedia());
			name = video.getFileName();
		}
		else
		{
			name = message.getOriginalFileName();
			// A name with a dot gets the media id inserted after its first dot-free part. For
			// example, "report.final.pdf" with media id 42 splits at the first dot into "report"
			// and "final.pdf", giving "report_42.final.pdf". A name without a dot is kept as is.
			if (!name.isEmpty())
			{
				if (name.contains("."))
				{
					String[] playStr = name.split("\\.", 2);
					name = String.format("%s_%d.%s", playStr[0], message.getImage().getIdMedia(), playStr[1]);
				}
			}
			else
			{
				// With no original name, the last path segment of the media URL is used. For
				// example, ".../files/a1.pdf" gives "a1.pdf".
				String url = message.getMediaURL();
				name = url.substring(url.lastIndexOf("/") + 1);
			}
		}

		if (message.getMimeType().equals("audio/x-m4a") && message.getUploadFile() != null)
		{
			DEAudioPlayer audioPlayer = (DEAudioPlayer)message.getView().findViewById(R.id.audioPlayer);
			audioPlayer.play(this, message.getUploadFile().getUri());
		}
		else
		{
			File file = DEFileManager.doCreateDownloadFile(this, name, message.getMimeType());
			DENotificationAttachmentLoader loader = new DENotificationAttachmentLoader(this, message, file);

			// An existing file skips the download. The loader is marked OK and fed straight into
			// onServiceFinish, which opens it exactly as after a download.
			if (file.exists())
			{
				loader.setResponseToOK();
				this.onServiceFinish(loader);
			}
			else
			{
				loader.doExecute();
			}
		}
	}

	/**
	 * Looks for the file under the original file name only. If it is not there, downloadFile
	 * builds its own name and fetches it.
	 */
	private void openMessageMedia(DENotificationMessage message)
	{
		File file = DEFileManager.doCreateDownloadFile(this, message.getOriginalFileName(), message.getMimeType());
		if (file.exists())
		{
			showInViewer(file, message.getMimeType());
		}
		else
		{
			downloadFile(message);
		}
	}

	/**
	 * Menu for a message that failed to send: 0 resend, 1 remove it locally, 2 cancel. Cancel has
	 * no case, so it just closes the dialog.
	 */
	private void retrySendNotification(final DENotificationMessage message)
	{
		String resend = getResources().getString(R.string.action_resend);
		String remove = getResources().getString(R.string.remove_notification);
		String cancel = getResources().getString(R.string.cancel);

		AlertDialog.Builder choiceOptionsBuilder = new AlertDialog.Builder(this);
		DEActionsAdapter choiceOptionsAdapter = new DEActionsAdapter();

		choiceOptionsAdapter.clearActions();
		choiceOptionsAdapter.addAction(resend, R.drawable.ic_forward_black_24dp);
		choiceOptionsAdapter.addAction(remove, R.drawable.ic_action_discard_dark);
		choiceOptionsAdapter.addAction(cancel, R.drawable.ic_action_cancel_dark);

		choiceOptionsBuilder.setTitle(getResources().getString(R.string.msg_err_notification_send));
		choiceOptionsBuilder.setAdapter(choiceOptionsAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:
						callNotificationSender(message);
						messagesAdapter.notifyDataSetChanged();
						break;
					case 1:
						// The removal is local only. The list is redisplayed and drafts are saved,
						// so the failed message does not reappear from the drafts file.
						DENotificationContact contact = contactsAdapter.getSelectedItem();
						contact.getMessageList().removeNotification(message);
						selectMessageList(contact.getMessageList(), false);
						saveDraftsFile();
						Toast.makeText(DENotificationView.this, R.string.msg_notificaton_removed, Toast.LENGTH_SHORT).show();
						break;
				} // case
			} // onClick
		}); // setAdapter
		choiceOptionsBuilder.show();
	}

	/**
	 * Starts only when the message has a thumbnail URL. It downloads the full media URL into the
	 * message's image with a progress observer. The high-res flag makes onServiceFinish open the
	 * viewer when it is done.
	 */
	private void callImageLoaderForMessage(DENotificationMessage message)
	{
		if (!message.getThumbnailURL().equals(""))
		{
			DEServiceCallerURLImageGet imgCaller = new DEServiceCallerURLImageGet(this, message.getImage(), message.getMediaURL());
			message.getImage().setShowHighResImage(true);
			imgCaller.setProgressObserver(new DENotificationDownloadProgressObserver(message));
			imgCaller.doExecute();
		}
	}

	/**
	 * Videos play from the download folder when present and are downloaded otherwise. Images open
	 * from the stored high-res copy when both the bitmap file and that copy exist; otherwise they
	 * are fetched. Any failure is reported as a bug, not shown.
	 */
	private void openImageToDisplay(DENotificationMessage message)
	{
		try
		{
			if (message.getImage() != null)
			{
				if (message.getImage() instanceof DEVideo)
				{
					DEVideo video = (DEVideo)message.getImage();
					File videoFile = DEFileManager.doCreateDownloadFile(this, video.getFileName(), video.getMimeType());
					if (videoFile.exists())
					{
						video.setAbsolutePath(videoFile.getAbsolutePath());
						video.showInVideoViewer(this, "com.zalrato.school.fundamental");
					}
					else
					{
						downloadFile(message);
					}
				}
				else
				{
					File imgFile = message.getImage().getBitmapImageFile();
					if ((imgFile != null) && (imgFile.exists()))
					{
						if (!showHighResolutionInImageViewer(message.getImage()))
						{
							callImageLoaderForMessage(message);
						}
					}
					else
					{
						callImageLoaderForMessage(message);
					}
				}
			}
		}
		catch(Exception errGetImg)
		{
			(new DEBug(this.getClass().getSimpleName(), "setOnItemClickListener", errGetImg)).doReportBug();
		}
	}

	/**
	 * Dialog with a filter view of possible recipients. On confirm, every selected filter item is
	 * cast to a contact, and a forwarder sends the message to them. Its success toast and silent
	 * contacts reload come from onServiceFinish.
	 */
	private void showForwardNotificationPopup(final DENotificationMessage message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DEFilterView view = (DEFilterView)this.getLayoutInflater().inflate(R.layout.view_filter_forward_notification, null);

		builder.setTitle(getResources().getString(R.string.forward_notification));
		builder.setView(view);

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
			}
		});

		builder.setPositiveButton(R.string.forward, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				ArrayList<DENotificationContact> contacts = new ArrayList<DENotificationContact>();
				ArrayList<iDEFilterItem> selItems = view.getSelectedItems();
				for(iDEFilterItem item : selItems)
				{
					contacts.add((DENotificationContact)item);
				}
				DENotificationForwarder forwarder = new DENotificationForwarder(DENotificationView.this, message, contacts);
				forwarder.doExecute();
			}
		});

		builder.create().show();
	}

	/**
	 * Action menu for file attachments. The item order must match the switch indices below. The
	 * remove action is only added when the message allows removal.
	 */
	private void handleMediaTap(int index,final DENotificationMessage message)
	{
		String open = getResources().getString(R.string.download_attachment);
		String whoViewed = getResources().getString(R.string.open_who_viewed);
		String whoDidntView = getResources().getString(R.string.open_who_didnt_view);
		String forward = getResources().getString(R.string.forward);
		String remove = getResources().getString(R.string.remove_notification);
		String favorite = (message.isFavorite() ? getResources().getString(R.string.unfavoriteBookmark) : getResources().getString(R.string.favoriteBookmark));
		String cancel = getResources().getString(R.string.cancel);

		AlertDialog.Builder choiceOptionsBuilder = new AlertDialog.Builder(this);
		DEActionsAdapter choiceOptionsAdapter = new DEActionsAdapter();

		choiceOptionsAdapter.clearActions();
		choiceOptionsAdapter.addAction(open, R.drawable.ic_action_download_dark);
		choiceOptionsAdapter.addAction(forward, R.drawable.ic_forward_black_24dp);
		choiceOptionsAdapter.addAction(whoViewed, R.drawable.ic_eye_action_dark);
		choiceOptionsAdapter.addAction(whoDidntView, R.drawable.ic_eye_not_action_dark);
		choiceOptionsAdapter.addAction(favorite, (message.isFavorite() ? R.drawable.favorite_off_dark : R.drawable.favorite_dark));

		if (message.canRemove()) choiceOptionsAdapter.addAction(remove, R.drawable.ic_action_discard_dark);
		choiceOptionsAdapter.addAction(cancel, R.drawable.ic_action_cancel_dark);

		choiceOptionsBuilder.setTitle(getResources().getString(R.string.choose_option));
		choiceOptionsBuilder.setAdapter(choiceOptionsAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Without the remove entry, position 5 is Cancel. It still maps to
				// confirmRemoveNotification, which checks canRemove and does nothing, so Cancel
				// only closes the dialog.
				switch (which)
				{
					case 0:
						openMessageMedia(message);
						break;
					case 1:
						showForwardNotificationPopup(message);
						break;
					case 2:
						whoViewedMessage(message);
						break;
					case 3:
						whoDidntViewMessage(message);
						break;
					case 4:
						changeNotificationMessageFavorite(index, message);
						break;
					case 5:
						confirmRemoveNotification(message);
						break;
				}
			}
		});
		choiceOptionsBuilder.show();
	}

	/**
	 * Asks the server to delete only when the message allows removal. Success is handled in the
	 * remover branch of onServiceFinish.
	 */
	private void removeNotification(DENotificationMessage message)
	{
		if (message.canRemove())
		{
			DENotificationRemover remover = new DENotificationRemover(this, message);
			remover.doExecute();
		}
	}

	/**
	 * Repeats the canRemove check so that menu positions hitting this case on non-removable
	 * messages do nothing.
	 */
	private void confirmRemoveNotification(final DENotificationMessage message)
	{
		if (message.canRemove())
		{
			DEWindowHelper.showDialogConfirm(
					this,
					getResources().getString(R.string.msg_confirm_notification_remove),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							removeNotification(message);
						}
					},
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
		}
	}

	/**
	 * Menu for text and audio messages. It has no open or download entry, so every index is one
	 * lower than in handleMediaTap. Index 4 is Remove or, when removal is not allowed, Cancel,
	 * which confirmRemoveNotification ignores.
	 */
	public void handleTextTap(int index,final DENotificationMessage message)
	{
		String whoViewed = getResources().getString(R.string.open_who_viewed);
		String whoDidntView = getResources().getString(R.string.open_who_didnt_view);
		String remove = getResources().getString(R.string.remove_notification);
		String forward = getResources().getString(R.string.forward);
		String favorite = (message.isFavorite() ? getResources().getString(R.string.unfavoriteBookmark) : getResources().getString(R.string.favoriteBookmark));
		String cancel = getResources().getString(R.string.cancel);

		AlertDialog.Builder choiceOptionsBuilder = new AlertDialog.Builder(this);
		DEActionsAdapter choiceOptionsAdapter = new DEActionsAdapter();

		choiceOptionsAdapter.clearActions();
		choiceOptionsAdapter.addAction(forward, R.drawable.ic_forward_black_24dp);
		choiceOptionsAdapter.addAction(whoViewed, R.drawable.ic_eye_action_dark);
		choiceOptionsAdapter.addAction(whoDidntView, R.drawable.ic_eye_not_action_dark);
		choiceOptionsAdapter.addAction(favorite, (message.isFavorite() ? R.drawable.favorite_off_dark : R.drawable.favorite_dark));

		if (message.canRemove()) choiceOptionsAdapter.addAction(remove, R.drawable.ic_action_discard_dark);
		choiceOptionsAdapter.addAction(cancel, R.drawable.ic_action_cancel_dark);

		choiceOptionsBuilder.setTitle(getResources().getString(R.string.choose_option));
		choiceOptionsBuilder.setAdapter(choiceOptionsAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:
						showForwardNotificationPopup(message);
						break;
					case 1:
						whoViewedMessage(message);
						break;
					case 2:
						whoDidntViewMessage(message);
						break;
					case 3:
						changeNotificationMessageFavorite(index, message);
						break;
					case 4:
						confirmRemoveNotification(message);
						break;
				}
			}
		});
		choiceOptionsBuilder.show();
	}

	/**
	 * Menu for image and video messages. The first entry reads open video for a DEVideo and open
	 * image otherwise. The item order again defines the switch indices.
	 */
	private void handleImageTap(final int index,final DENotificationMessage message)
	{
		String open = getResources().getString(R.string.open_image);
		String forward = getResources().getString(R.string.forward);
		String whoDidntView;

		if (message.getImage() instanceof DEVideo)
		{
			open = getResources().getString(R.string.open_video);
		}

		whoDidntView = getResources().getString(R.string.open_who_didnt_view);
		String whoViewed = getResources().getString(R.string.open_who_viewed);
		String remove = getResources().getString(R.string.remove_notification);
		String favorite = (message.isFavorite() ? getResources().getString(R.string.unfavoriteBookmark) : getResources().getString(R.string.favoriteBookmark));
		String cancel = getResources().getString(R.string.cancel);

		AlertDialog.Builder choiceOptionsBuilder = new AlertDialog.Builder(this);
		DEActionsAdapter choiceOptionsAdapter = new DEActionsAdapter();

		choiceOptionsAdapter.clearActions();
		choiceOptionsAdapter.addAction(open, R.drawable.ic_view_image_dark);
		choiceOptionsAdapter.addAction(forward, R.drawable.ic_forward_black_24dp);
		choiceOptionsAdapter.addAction(whoViewed, R.drawable.ic_eye_action_dark);
		choiceOptionsAdapter.addAction(whoDidntView, R.drawable.ic_eye_not_action_dark);
		choiceOptionsAdapter.addAction(favorite, (message.isFavorite() ? R.drawable.favorite_off_dark : R.drawable.favorite_dark));

		if (message.canRemove()) choiceOptionsAdapter.addAction(remove, R.drawable.ic_action_discard_dark);
		choiceOptionsAdapter.addAction(cancel, R.drawable.ic_action_cancel_dark);

		choiceOptionsBuilder.setTitle(getResources().getString(R.string.choose_option));
		choiceOptionsBuilder.setAdapter(choiceOptionsAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:
						openImageToDisplay(message);
						break;
					case 1:
						showForwardNotificationPopup(message);
						break;
					case 3:
						whoDidntViewMessage(message);
						break;
					case 2:
						whoViewedMessage(message);
						break;
					case 4:
						changeNotificationMessageFavorite(index, message);
						break;
					case 5:
						confirmRemoveNotification(message);
						break;
				}
			}
		});

		// The dialog is shown only when the media is READY. Taps on pending media do nothing.
		if (message.getImage().getMediaStatus().equals("READY"))
		{
			choiceOptionsBuilder.show();
		}
	}

	/**
	 * The result shows in panel 1 through the who-viewed branch of onServiceFinish.
	 */
	private void whoViewedMessage(DENotificationMessage message)
	{
		DENotificationWhoViewedLoader whoViewedLoader = new DENotificationWhoViewedLoader(this, message);
		whoViewedLoader.doExecute();
	}

	/**
	 * The result shows in panel 2 through the who-didn't-view branch of onServiceFinish.
	 */
	private void whoDidntViewMessage(DENotificationMessage message)
	{
		DENotificationWhoDidntViewLoader whoDidntViewedLoader = new DENotificationWhoDidntViewLoader(this, message);
		whoDidntViewedLoader.doExecute();
	}

	/**
	 * Builds all views, adapters and listeners. It must run before any loader finishes, because
	 * the service callbacks use the adapters, panels and buttons created here.
	 */
	private void doInitControls()
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
		LinearLayout laBackButton = (LinearLayout) findViewById(R.id.backButtonLayout);

		// The back button row exists only in portrait. In landscape both panes are visible, and
		// the action bar's home item handles back.
		if (isLandscape())
		{
			laBackButton.setVisibility(View.GONE);
		}
		else
		{
			laBackButton.setVisibility(View.VISIBLE);
			laBackButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onBackPressed();
				}
			});
		}

		// The stored answer lets a user who already granted recording start immediately without a
		// permission round trip.
		permissionToRecordAccepted = DEUserPreferences.getBoolean(this, "acceptRecordAudio");
		recordProgress = (LinearLayout)findViewById(R.id.recordProgress);
		recorder = new DEAudioRecorder(this);
		panel = new DECustomPane(this, R.id.notification_sliding_panel, R.id.left_panel, R.id.right_panel);

		contactImage = (ImageView)findViewById(R.id.imageViewMessageContact);
		contactName = (TextView)findViewById(R.id.textViewContactName);
		contactRole = (TextView)findViewById(R.id.textViewContactRole);

		// Added in the index order that showPannel and onBackPressed expect.
		panels.add(findViewById(R.id.messagesPanel));
		panels.add(findViewById(R.id.whoViewedPanel));
		panels.add(findViewById(R.id.whoDidntViewPanel));
		panels.add(findViewById(R.id.noContact));

		final LinearLayout barFooter = (LinearLayout) findViewById(R.id.bar_footer);
		final DESearchButton searchBar = (DESearchButton) findViewById(R.id.search_messages_button);
		ImageButton buttonOpenSearchBar = (ImageButton) findViewById(R.id.buttonOpenSearchBar);

		// Opening the search bar hides the footer bar. Cancel does the reverse and clears the
		// search term, which reloads the full message list.
		buttonOpenSearchBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				searchBar.setVisibility(View.VISIBLE);
				searchBar.activateSearch();
				barFooter.setVisibility(View.GONE);
			}
		});

		searchBar.setSearchListener(new DESearchButton.SearchListener()
		{
			@Override
			public void onActivateSearch()
			{
			}

			@Override
			public void onCancelSearch()
			{
				searchBar.setVisibility(View.GONE);
				barFooter.setVisibility(View.VISIBLE);
				doSearchMessages("");
			}

			@Override
			public void onDeactivateSearch()
			{
			}

			@Override
			public void onSearch(String textToSearch)
			{
				doSearchMessages(textToSearch);
			}
		});


		// Contacts List...
		ListView contactsListView = (ListView)findViewById(R.id.notification_contact_list);
		// Single choice so the list shows one selected contact row.
		contactsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		contactsListView.setDrawSelectorOnTop(true);

		contactsAdapter = new NotificationV3ContactsAdapter(school);
		contactsListView.setAdapter(contactsAdapter);

		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long idx)
			{
				boolean oneHeaderRow = school.isSearchActive();
				if (school.getMessagesVersion().equals("v3"))
				{
					oneHeaderRow = !oneHeaderRow;
				}
				else
				{
					oneHeaderRow = !school.isInternalMessagesEnabled();
				}

				// The first rows of the contacts list are not contacts, and taps on them are
				// ignored. For "v3" the search flag is inverted; for other versions only the
				// internal-messages flag counts. Example: "v3" with search off gives oneHeaderRow
				// true, so only row 0 is skipped. Any other version with internal messages enabled
				// skips rows 0 and 1.
				if (position >= (oneHeaderRow ? 1 : 2))
				{
					// Selecting a contact loads its newest messages, then shows its current list.
					// The messages panel, title and, in portrait, the closed pane follow, with the
					// action bar hidden.
					contactsAdapter.setSelectedItem((DENotificationContact)contactsAdapter.getItem(position));
					contactsAdapter.notifyDataSetChanged();

					DENotificationContact theContact = contactsAdapter.getSelectedItem();
					if (theContact != null)
					{
						DENotificationMessageList theMsgList = theContact.getMessageList();
						if (theMsgList != null)
						{
							loadLatestMessages(theMsgList);
							selectMessageList(theMsgList, false);
						}
					}

					showPannel(0);
					setTitleTextAndImage();

					if (!isLandscape() && (panel.isOpen()))
					{
						getActionBar().hide();
						panel.closePane();
					}
				}
			} // onItemClick
		});

		// Scrolling to the end of the contacts list requests the next page with the current mode
		// and filter.
		contactsListView.setOnScrollListener(new DEProgressiveLoadScrollHandler()
		{
			@Override
			protected void onReachTop()
			{
			}

			@Override
			protected void onReachBottom()
			{
				loadNextContacts();
			}
		});

		whoViewedAdapter = new DENotificationWhoViewedAdapter();
		((ListView)((ViewGroup)findViewById(R.id.whoViewedPanel)).findViewById(R.id.professionals_list)).setAdapter(whoViewedAdapter);

		whoDidntViewAdapter = new DENotificationWhoDidntViewAdapter();
		ViewGroup whoDidntViewPanel = (ViewGroup)findViewById(R.id.whoDidntViewPanel);
		((ListView)whoDidntViewPanel.findViewById(R.id.professionals_list)).setAdapter(whoDidntViewAdapter);
		((DETextView)whoDidntViewPanel.findViewById(R.id.textViewContactName)).setText(R.string.who_didnt_view_message);

		RelativeLayout messageHeader = (RelativeLayout)findViewById(R.id.bar_header);
		messageHeader.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showChannelDetails();
			}
		});

		messagesView = (ListView)findViewById(R.id.notification_message_list);
		messagesAdapter = new NotificationMessagesAdapter();
		messagesView.setAdapter(messagesAdapter);

		// Routes a tapped message to a menu by its state and mime type.
		messagesView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			private DENotificationMessage message = null;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long idx)
			{
				message = (DENotificationMessage)messagesAdapter.getItem(position);
				if (message != null)
				{
					// An own message in the ERROR send state gets the resend or remove menu
					// instead of the normal actions.
					if (message.getFrom() != null && message.getFrom().isMe() & (message.getSendStatus() == DENotificationMessage.SendStatus.ERROR))
					{
						retrySendNotification(message);
					}
					else if (message.getMimeType().equals("image/jpeg") || message.getMimeType().equals("video/mp4"))
					{
						// JPEG and MP4 messages open the image menu. Audio and plain text get the
						// text menu, which has no download entry. Every other mime type gets the
						// attachment menu with download.
						handleImageTap(position, message);
					}
					else if (message.getMimeType().contains("audio"))
					{
						handleTextTap(position, message);
					}
					else if (message.getMimeType().equals("text/plain"))
					{
						handleTextTap(position, message);
					}
					else
					{
						handleMediaTap(position, message);
					}
				}
			}
		});

		// Reaching the top pages in older messages; reaching the bottom asks for newer ones and
		// rechecks pending media.
		messagesView.setOnScrollListener(new DEProgressiveLoadScrollHandler()
		{
			@Override
			protected void onReachTop()
			{
				doLoadPreviousMessages();
			}

			@Override
			protected void onReachBottom()
			{
				loadLatestMessages();
			}
		});

		// Message Text
		editTextNotification = (EditText) findViewById(R.id.editTextNotification);

		editTextNotification.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Returns false even after sending, so the editor's default handling of the action
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					doSendText();
				}
				return false;
			}
		});
		editTextNotification.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{

			}

			// While audio sending is enabled, the record button appears only when the text is
			// empty, so the send and record actions never show at the same time.
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
				String content = charSequence.toString();
				if (!enableSendAudio)
				{
					buttonRecordAudio.setVisibility(View.GONE);
				}
				else
				{
					if (content.isEmpty())
					{
						buttonRecordAudio.setVisibility(View.VISIBLE);
					}
					else
					{
						buttonRecordAudio.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable)
			{

			}
		});

		buttonSendNotification = (ImageButton) findViewById(R.id.buttonNotificationNew);
		buttonSendNotification.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doSendText();
			}
		});

		cameraButton = (ImageButton) findViewById(R.id.buttonNotificationCamera);
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doPickImageAndVideo("com.zalrato.school.fundamental");
			}
		});

		buttonRecordAudio = (ImageButton)findViewById(R.id.buttonRecordAudio);
		// Press-and-hold recording. Down starts a pending recording, up ends it, and cancel aborts
		// it. Returning false leaves the event to other handlers.
		buttonRecordAudio.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
						// Event coordinates are relative to the button, so a release with negative
						// x or y means the finger slid off its top or left edge. That cancels with
						// the cancel sound instead of sending.
						if ((event.getY() < 0) || (event.getX() < 0))
						{
							cancelRecording();
							MediaPlayer mp = MediaPlayer.create(DENotificationView.this, R.raw.jbl_cancel);
							mp.setOnCompletionListener(releaseOnCompletion);
							mp.start();
						}
						else
						{
							endRecording();
							MediaPlayer mp = MediaPlayer.create(DENotificationView.this, R.raw.jbl_confirm);
							mp.setOnCompletionListener(releaseOnCompletion);
							mp.start();
						}
						break;
					case MotionEvent.ACTION_DOWN:
						// Status 1 is set before the begin sound and the delayed start. If the
						// finger lifts within the delay, endRecording or cancelRecording moves the
						// status away from 1, and startRecording then does nothing.
						if (permissionToRecordAccepted)
						{
							// waiting to start recording
							recorder.setRecordingStatus(1);
							showRecordProgress(true);
							MediaPlayer mpBegin = MediaPlayer.create(DENotificationView.this, R.raw.jbl_begin);
							mpBegin.setOnCompletionListener(releaseOnCompletion);
							mpBegin.start();
							// Recording starts 380 ms later on the timer thread, after the begin
							// cue sound has started.
							Timer timer = new Timer();
							timer.schedule(new TimerTask()
							{
								@Override
								public void run()
								{
									startRecording();
								}
							}, 380);
						}
						else
						{
							// On API 23 and later, the runtime permission is requested and the
							// recorder stays idle. The user has to press again after the
							// permission is granted.
							if (Build.VERSION.SDK_INT >= 23)
							{
								showRecordProgress(false);
								// idle
								recorder.setRecordingStatus(0);
								DENotificationView.this.requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION);
							}
							else
							{
								// Define a gravação como permitida e inicia a gravação...
								permissionToRecordAccepted = true;
								DEUserPreferences.setBoolean(DENotificationView.this, "acceptRecordAudio", permissionToRecordAccepted);
								recorder.setRecordingStatus(1);
								showRecordProgress(true);
								MediaPlayer mpBegin = MediaPlayer.create(DENotificationView.this, R.raw.jbl_begin);
								mpBegin.setOnCompletionListener(releaseOnCompletion);
								mpBegin.start();
								// The pre-23 path has no runtime dialog. It records permission as
								// accepted and starts the same way, with a 350 ms delay.
								Timer timer = new Timer();
								timer.schedule(new TimerTask()
								{
									@Override
									public void run()
									{
										startRecording();
									}
								}, 350);
							}
						}
						break;
					// A gesture taken over by the system counts as a cancel.
					case MotionEvent.ACTION_CANCEL:
						cancelRecording();
						break;
				}

				return false;
			}
		});

		// Initial state. Contacts loads and the text watcher update it afterwards.
		buttonRecordAudio.setVisibility(enableSendAudio ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stores the term on the selected contact and clears its loaded messages. It then reloads from
	 * scratch with both ids 0, so results come only from the new search. Without a selected
	 * contact or message list, nothing happens.
	 */
	private void doSearchMessages(String search)
	{
		DENotificationContact theContact = contactsAdapter.getSelectedItem();
		if (theContact != null)
		{
			theContact.setSearchTerm(search);
			DENotificationMessageList msgList = theContact.getMessageList();
			if (msgList != null)
			{
				msgList.getMessages().clear();
				DENotificationMessagesLoader msgLoader = new DENotificationMessagesLoader(this, theContact, school, 0, 0);
				msgLoader.doExecute();
				messagesAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Called from the timer thread. It starts only if the status is still 1, so a release or
	 * cancel during the delay prevents recording.
	 */
	private void startRecording()
	{
		// 1: waiting to start, 2: recording
		if (recorder.getRecordingStatus() == 1)
		{
			recorder.setRecordingStatus(2);
			recorder.startRecording(DENotificationView.this);
		}
	}

	/**
	 * True swaps the text field, camera and send buttons for the recording progress bar; false
	 * restores them.
	 */
	private void showRecordProgress(boolean bStart)
	{
		editTextNotification.setVisibility(bStart ? View.GONE : View.VISIBLE);
		cameraButton.setVisibility(bStart ? View.GONE : View.VISIBLE);
		buttonSendNotification.setVisibility(bStart ? View.GONE : View.VISIBLE);
		recordProgress.setVisibility(bStart ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets status 3, shows a long toast and restores the composer. Any pending delayed start then
	 * finds a status other than 1 and stays idle.
	 */
	private void setRecordingCanceled()
	{
		// canceled
		recorder.setRecordingStatus(3);
		Toast toast = Toast.makeText(DENotificationView.this, R.string.cancel_recording, Toast.LENGTH_LONG);
		toast.show();
		showRecordProgress(false);
	}

	/**
	 * Stops an active recording and checks the file. A missing file, a duration under 800 ms or a
	 * failure while reading it cancels with a toast. For example, a 500 ms tap is dropped, while a
	 * 1200 ms recording is sent as audio/x-m4a. A status other than 2 (released before recording
	 * began) also cancels.
	 */
	private void endRecording()
	{
		if (permissionToRecordAccepted)
		{
			showRecordProgress(false);
			if (recorder.getRecordingStatus() == 2)
			{
				recorder.stopRecording();
				String path = recorder.getCurrentRecordingFilePath();
				MediaPlayer mPlayer = null;
				try
				{
					File file = new File(path);
					if (file.exists())
					{
						Uri uri = FileProvider.getUriForFile(this, getPackageName(), new File(path));
						mPlayer = new MediaPlayer();
						mPlayer.setDataSource(DENotificationView.this, uri);
						mPlayer.prepare();
						// The file is opened in a MediaPlayer only to read its duration in
						// milliseconds. The player is released on every path, including failure.
						if (mPlayer.getDuration() < 800)
						{
							mPlayer.release();
							setRecordingCanceled();
						}
						else
						{
							sendMessage(new DEUploadFile(uri, "audio/x-m4a"));
							mPlayer.release();
						}
					}
					else
					{
						setRecordingCanceled();
					}
				}
				catch (Exception errDuration)
				{
					if (mPlayer != null)
					{
						mPlayer.release();
					}
					setRecordingCanceled();
				}
			}
			else
			{
				setRecordingCanceled();
			}
		}
	}

	/**
	 * Stops the recorder only if it actually started (status 2), then shows the cancel state in
	 * every case.
	 */
	private void cancelRecording()
	{
		if (recorder.getRecordingStatus() == 2)
		{
			recorder.stopRecording();
		}
		setRecordingCanceled();
	}

	/**
	 * Requests messages newer than the last loaded one. The newest id is used only when the list
	 * loaded successfully before; an UNKNOWN or ERROR list, or an empty one, passes 0.
	 */
	private void loadLatestMessages(DENotificationMessageList msgList)
	{
		int idLast = 0;
		if ((msgList.getServiceStatus() != DEServiceStatus.UNKNOWN) && (msgList.getServiceStatus() != DEServiceStatus.ERROR))
		{
			int idx = msgList.getMessages().size();
			if ((--idx) >= 0)
			{
				DENotificationMessage msg = msgList.getMessages().get(idx);
				idLast = msg.getIdMessage();
			}
		}
		DENotificationMessagesLoader msgLoader = new DENotificationMessagesLoader(this, msgList.getOwner(), school, 0, idLast);
		msgLoader.doExecute();
	}

	/**
	 * Uses the same model state, mode and filter as the first page. The loader decides what the
	 * next page is.
	 */
	private void loadNextContacts()
	{
		DENotificationContactsLoader tmpLoader = new DENotificationContactsLoader(this, this, school, false, isClassicMode, isFilterFavorites);
		tmpLoader.doExecute();
	}

	/**
	 * Pages in older messages before the first loaded one. This needs a selected contact with
	 * messages, previous paging enabled, a first message with a positive id and that message not
	 * still sending. The adapter shows an executing status meanwhile.
	 */
	protected void doLoadPreviousMessages()
	{
		DENotificationContact theContact = contactsAdapter.getSelectedItem();
		if (theContact != null)
		{
			DENotificationMessageList msgList = theContact.getMessageList();
			if ((msgList != null) && (msgList.getMessages().size() > 0) && (msgList.isPreviousMessagesEnabled()))
			{
				DENotificationMessage message = msgList.getMessages().get(0);
				int idFirst = message.getIdMessage();
				if ((message.getSendStatus() != DENotificationMessage.SendStatus.SENDING) && (idFirst > 0))
				{
					messagesAdapter.setMessageStatus(DEServiceStatus.EXCECUTING);
					messagesAdapter.notifyDataSetChanged();

					(new DENotificationMessagesLoader(this, theContact, school, idFirst, 0)).doExecute();
				}
			}
		}
	}

	/**
	 * Fills the header with the selected contact's image, name and extra info. The info line is
	 * hidden when the info is null or empty. With no selection, the header stays unchanged.
	 */
	private void setTitleTextAndImage()
	{
		DENotificationContact theContact = contactsAdapter.getSelectedItem();
		if (theContact != null)
		{
			theContact.putInImageView(contactImage);
			contactName.setText(theContact.getName());

			String info = theContact.getExtraInfo(this);
			if (info != null && !info.isEmpty())
			{
				contactRole.setVisibility(View.VISIBLE);
				contactRole.setText(info);
			}
			else
			{
				contactRole.setVisibility(View.GONE);
			}
		}
	}

	private void hideKeyboard()
	{
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Cache file of the whole notifications model, one per school and registration code, named by
	 * concatenating both.
	 */
	public File getTmpFile()
	{
		String fileName = "notifications_" + DEUserPreferences.getSchoolHash(this) + DEUserPreferences.getRegisterCode(this);
		return new File(getCacheDir(), fileName);
	}

	/**
	 * Drafts cache file, one per school and registration code like the notifications file.
	 */
	public File getDraftsFile()
	{
		String fileName = "notification_drafts" + DEUserPreferences.getSchoolHash(this) + DEUserPreferences.getRegisterCode(this);
		return new File(getCacheDir(), fileName);
	}


	/**
	 * Writes drafts only when contacts are loaded, so an empty model never creates or overwrites
	 * the file. Failures are reported as bugs, not thrown.
	 */
	public void saveDraftsFile()
	{
		try
		{
			if (school.getNotificationContacts().size() > 0)
			{
				File file = getDraftsFile();
				FileOutputStream outFile = new FileOutputStream(file);
				JSONObject json = new JSONObject();
				school.saveNotificationDrafts(json);
				outFile.write(json.toString().getBytes());
				outFile.close();
			}
		}
		catch (Exception errFileDrafts)
		{
			(new DEBug(this.getClass().getSimpleName(), "saveDraftsFile", errFileDrafts)).doReportBug();
		}
	}

	/**
	 * Returns the whole drafts file as a string in the default charset. It returns null when the
	 * file is absent or reading fails; callers treat null and empty alike.
	 */
	public String loadDraftsFile()
	{
		try
		{
			File file = getDraftsFile();
			if (file.exists())
			{
				FileInputStream inFile = new FileInputStream(file);
				try
				{
					// The buffer is sized to the file length and filled by a single read call.
					byte[] bytes = new byte[(int)file.length()];
					inFile.read(bytes);
					return new String(bytes);
				}
				finally
				{
					inFile.close();
				}
			}
		}
		catch (Exception errFileDrafts)
		{
			(new DEBug(this.getClass().getSimpleName(), "loadDraftsFile", errFileDrafts)).doReportBug();
		}
		return null;
	}

	/**
	 * Serializes the full notifications model to the cache file read back by onCreate on
	 * recreation. Errors are reported as bugs.
	 */
	public void saveTmpFile()
	{
		try
		{
			File file = getTmpFile();
			FileOutputStream outFile = new FileOutputStream(file);
			JSONObject json = new JSONObject();
			school.saveNotifications(json);
			outFile.write(json.toString().getBytes());
			outFile.close();
		}
		catch (Exception errFile)
		{
			(new DEBug(this.getClass().getSimpleName(), "saveTmpFile", errFile)).doReportBug();
		}
	}

	/**
	 * Same read pattern as loadDraftsFile. It returns null when absent or on failure, which makes
	 * onCreate fall back to a network load.
	 */
	public String loadTmpFile()
	{
		try
		{
			File file = getTmpFile();
			if (file.exists())
			{
				FileInputStream inFile = new FileInputStream(file);
				try
				{
					byte[] bytes = new byte[(int)file.length()];
					inFile.read(bytes);
					return new String(bytes);
				}
				finally
				{
					inFile.close();
				}
			}
		}
		catch (Exception errFile)
		{
			(new DEBug(this.getClass().getSimpleName(), "loadTmpFile", errFile)).doReportBug();
		}
		return null;
	}

	/**
	 * Saves the model to the cache file and the selected contact index to the bundle. Both are
	 * needed by the restore path in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (school != null)
		{
			try
			{
				saveTmpFile();
				outState.putInt("selectedContact", contactsAdapter.getSelectedIndex());
				System.gc();
			}
			catch (Exception errSaveInstanceState)
			{
				(new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", errSaveInstanceState)).doReportBug();
			}
		}
	}

	/**
	 * Decodes a drawable resource and puts its rounded version into the image view.
	 */
	private void roundedImageToView(ImageView classIcon, int idImage)
	{
		Resources resources =  getResources();
		DEImage image = new DEImage();
		image.setBitmapImage(BitmapFactory.decodeResource(resources,  idImage));
		classIcon.setImageBitmap(image.getRoundedShapeBitmapImage());
	}

	/**
	 * Adds one row per class name, each with the class icon. A missing "classes" array hides the
	 * section, and an empty array hides it too.
	 */
	private void fillStudentClassesForChannel(LinearLayout view, JSONObject channelDetails)
	{
		LinearLayout classesLayout = (LinearLayout) view.findViewById(R.id.classesLayout);

		try
		{
			JSONArray classes = channelDetails.getJSONArray("classes");
			for (int i = 0; i < classes.length(); i++)
			{
				String className = classes.getString(i);
				LinearLayout classView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.row_student_class_view, null);
				ImageView classIcon = (ImageView) classView.findViewById(R.id.classIcon);
				roundedImageToView(classIcon, R.drawable.ic_class_action_black);
				((DETextView)classView.findViewById(R.id.className)).setText(className);
				classesLayout.addView(classView);
			}
			classesLayout.setVisibility((classes.length() > 0) ? View.VISIBLE : View.GONE);
		}
		catch (JSONException noClasses)
		{
			classesLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same as the classes section, but reads "subsidiaries" and uses the subsidiary icon.
	 */
	private void fillStudentSubsidiariesForChannel(LinearLayout view, JSONObject channelDetails)
	{
		LinearLayout classesLayout = (LinearLayout) view.findViewById(R.id.subsidiariesLayout);

		try
		{
			JSONArray classes = channelDetails.getJSONArray("subsidiaries");
			for (int i = 0; i < classes.length(); i++)
			{
				String className = classes.getString(i);
				LinearLayout classView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.row_student_class_view, null);
				ImageView classIcon = (ImageView) classView.findViewById(R.id.classIcon);
				roundedImageToView(classIcon, R.drawable.ic_subsidiary);
				((DETextView)classView.findViewById(R.id.className)).setText(className);
				classesLayout.addView(classView);
			}
			classesLayout.setVisibility((classes.length() > 0) ? View.VISIBLE : View.GONE);
		}
		catch (JSONException noClasses)
		{
			classesLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Each student adds three rows: the student with photo and name, a row with their classes, and
	 * a spacer. Any missing field throws and hides the whole section, including rows already
	 * added.
	 */
	private void fillStudentsForResponsibleChannelDetails(LinearLayout view, JSONObject channelDetails)
	{
		LinearLayout studentsLayout = (LinearLayout) view.findViewById(R.id.studentsLayout);

		try
		{
			JSONArray students = channelDetails.getJSONArray("students");

			for (int i = 0; i < students.length(); i++)
			{
				JSONObject studentJson = students.getJSONObject(i);
				String studentName;

				LinearLayout studentView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.row_student_class_view, null);
				ImageView studentIcon = (ImageView) studentView.findViewById(R.id.classIcon);

				int idMediaStudent = studentJson.getInt("idMedia");
				String urlStudentMedia = studentJson.getString("thumbnailURL");
				String gender = studentJson.getString("gender");

				// A positive media id means a photo exists. Zero or less falls back to an avatar
				// drawable chosen by gender "M" or anything else.
				if (idMediaStudent > 0)
				{
					final DEImage image = new DEImage();
					image.setIdMedia(idMediaStudent);

					// Uses the cached thumbnail when present. Otherwise it downloads it with a
					// dedicated callback that saves the thumbnail and sets the view only when a
					// bitmap arrived.
					if (image.thumbnailFromSD())
					{
						studentIcon.setImageBitmap(image.getRoundedShapeBitmapImage());
					}
					else
					{
						DEServiceFragment.ServiceCallback callback = new DEServiceFragment.ServiceCallback()
						{
							@Override
							public void onServiceStart(DEServiceCaller caller)
							{
							}

							@Override
							public void onServiceCancel(DEServiceCaller caller)
							{
							}

							@Override
							public void onServiceFinish(DEServiceCaller caller)
							{
								if (image.hasBitmap())
								{
									image.saveImageThumbnail();
									studentIcon.setImageBitmap(image.getRoundedShapeBitmapImage());
								}
							}
						};

						DEServiceCallerURLImageGet imgLoader = new DEServiceCallerURLImageGet(callback, DENotificationView.this, image, urlStudentMedia);
						imgLoader.doExecute();
					}
				}
				else
				{
					if ("M".equals(gender))
					{
						roundedImageToView(studentIcon, R.drawable.avatar_menino);
					}
					else
					{
						roundedImageToView(studentIcon, R.drawable.avatar_menina);
					}
				}

				studentName = studentJson.getString("name");
				((DETextView)studentView.findViewById(R.id.className)).setText(studentName);
				studentsLayout.addView(studentView);

				LinearLayout classesView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.row_student_class_view, null);
				ImageView classIcon = (ImageView) classesView.findViewById(R.id.classIcon);
				roundedImageToView(classIcon, R.drawable.ic_class_action_black);

				String studentClass = studentJson.getString("studentClasses");
				((DETextView)classesView.findViewById(R.id.className)).setText(studentClass);
				studentsLayout.addView(classesView);
				LinearLayout spaceLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.row_list_space, null);
				studentsLayout.addView(spaceLayout);
			}
		}
		catch (JSONException err)
		{
			studentsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * One row per responsible, showing "name - kinshipName". Photos come from the thumbnail cache,
	 * then a download, and default to an avatar by gender. Any missing field hides the section.
	 */
	private void fillStudentResponsiblesForChannel(LinearLayout view, JSONObject channelDetails)
	{
		LinearLayout responsiblesLayout = (LinearLayout) view.findViewById(R.id.responsiblesLayout);

		try
		{
			JSONArray responsibles = channelDetails.getJSONArray("responsibles");

			for (int i = 0; i < responsibles.length(); i++)
			{
				JSONObject responsibleJSON = responsibles.getJSONObject(i);
				LinearLayout responsibleView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.row_student_class_view, null);
				ImageView responsibleIcon = (ImageView) responsibleView.findViewById(R.id.classIcon);

				int idMediaResponsible = responsibleJSON.getInt("idMedia");
				String urlResponsibleMedia = responsibleJSON.getString("thumbnailURL");
				String gender = responsibleJSON.getString("gender");

				if (idMediaResponsible > 0)
				{
					final DEImage image = new DEImage();
					image.setIdMedia(idMediaResponsible);

					if (image.thumbnailFromSD())
					{
						responsibleIcon.setImageBitmap(image.getRoundedShapeBitmapImage());
					}
					else
					{
						DEServiceFragment.ServiceCallback callback = new DEServiceFragment.ServiceCallback()
						{
							@Override
							public void onServiceStart(DEServiceCaller caller)
							{
							}

							@Override
							public void onServiceCancel(DEServiceCaller caller)
							{
							}

							@Override
							public void onServiceFinish(DEServiceCaller caller)
							{
								if (image.hasBitmap())
								{
									image.saveImageThumbnail();
									responsibleIcon.setImageBitmap(image.getRoundedShapeBitmapImage());
								}
							}
						};

						DEServiceCallerURLImageGet imgLoader = new DEServiceCallerURLImageGet(callback, DENotificationView.this, image, urlResponsibleMedia);
						imgLoader.doExecute();
					}
				}
				else
				{
					if ("M".equals(gender))
					{
						roundedImageToView(responsibleIcon, R.drawable.avatar_pai);
					}
					else
					{
						roundedImageToView(responsibleIcon, R.drawable.avatar_mae);
					}
				}

				((DETextView)responsibleView.findViewById(R.id.className)).setText(String.format("%s - %s",
						responsibleJSON.getString("name"), responsibleJSON.getString("kinshipName")));
				responsiblesLayout.addView(responsibleView);
			}
		}
		catch (JSONException err)
		{
			responsiblesLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * An empty or missing "pickers" array hides the section. Each picker row uses the same photo
	 * logic, with a single default avatar.
	 */
	private void fillStudentPickersForChannel(LinearLayout view, JSONObject channelDetails)
	{
		LinearLayout pickersLayout = (LinearLayout) view.findViewById(R.id.pickersLayout);

		try
		{
			JSONArray pickers = channelDetails.getJSONArray("pickers");
			if (pickers.length() < 1)
			{
				pickersLayout.setVisibility(View.GONE);
				return;
			}

			for (int i = 0; i < pickers.length(); i++)
			{
				JSONObject pickerJSON = pickers.getJSONObject(i);
				LinearLayout pickerView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.row_student_class_view, null);
				ImageView pickerIcon = (ImageView) pickerView.findViewById(R.id.classIcon);

				int idMediaPicker = pickerJSON.getInt("idMedia");
				String urlPickerMedia = pickerJSON.getString("thumbnailURL");

				if (idMediaPicker > 0)
				{
					final DEImage image = new DEImage();
					image.setIdMedia(idMediaPicker);

					if (image.thumbnailFromSD())
					{
						pickerIcon.setImageBitmap(image.getRoundedShapeBitmapImage());
					}
					else
					{
						DEServiceFragment.ServiceCallback callback = new DEServiceFragment.ServiceCallback()
						{
							@Override
							public void onServiceStart(DEServiceCaller caller)
							{
							}

							@Override
							public void onServiceCancel(DEServiceCaller caller)
							{
							}

							@Override
							public void onServiceFinish(DEServiceCaller caller)
							{
								if (image.hasBitmap())
								{
									image.saveImageThumbnail();
									pickerIcon.setImageBitmap(image.getRoundedShapeBitmapImage());
								}
							}
						};

						DEServiceCallerURLImageGet imgLoader = new DEServiceCallerURLImageGet(callback, DENotificationView.this, image, urlPickerMedia);
						imgLoader.doExecute();
					}
				}
				else
				{
					roundedImageToView(pickerIcon, R.drawable.avatar_pai);
				}

				DETextView name = (DETextView)pickerView.findViewById(R.id.className);
				String theName = pickerJSON.getString("name");
				String theKinship = pickerJSON.getString("kinshipName");
				String theObs = pickerJSON.getString("observation");
				String theDocument = pickerJSON.getString("document");

				// The row text has three lines: "name - kinship", then document, then observation,
				// each ending in a newline.
				StringBuilder content = new StringBuilder();
				content.append(String.format("%s - %s\n", theName, theKinship));
				content.append(String.format("%s\n%s\n", theDocument, theObs));
				name.setText(content.toString());

				pickersLayout.addView(pickerView);
			}
		}
		catch (JSONException err)
		{
			pickersLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the master channel row only when "masterChannelName" is present and not empty.
	 */
	private void fillChannel(LinearLayout view, JSONObject studentJson)
	{
		new DEImage();

		ImageView channelIcon = (ImageView)view.findViewById(R.id.channelIcon);
		roundedImageToView(channelIcon, R.drawable.ic_send_to_all_black);
		LinearLayout masterChannel = (LinearLayout) view.findViewById(R.id.masterChannelLayout);

		String master = "";
		try
		{
			master = studentJson.getString("masterChannelName");
		}
		catch (JSONException err)
		{
			master = "";
		}

		if (!master.isEmpty())
		{
			masterChannel.setVisibility(View.VISIBLE);

			DETextView channelName = (DETextView) view.findViewById(R.id.channelName);
			channelName.setText(master);
		}
		else
		{
			masterChannel.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the dialog at once with a spinner while the student channel details load. On a
	 * response with "data", it fills the channel, photo, name, classes, subsidiaries, responsibles
	 * and pickers.
	 */
	private void showStudentChannelDetails(final DENotificationContact theContact)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ScrollView details = (ScrollView) this.getLayoutInflater().inflate(R.layout.view_student_channel_details, null);

		final LinearLayout detailsPanel = (LinearLayout) details.findViewById(R.id.studentDetailsLayout);
		final ProgressBar progressBar = (ProgressBar) details.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		detailsPanel.setVisibility(View.GONE);

		DEServiceGenericSchool channelCaller = new DEServiceGenericSchool(this)
		{
			@Override
			public void fillServiceParameters() throws JSONException
			{
				serviceAddress = "https://backend.example/services/school/notifications";
				serviceClassName = "notifications";
				serviceMethodName = "getStudentChannelDetails";
				serviceParameters.put("idNotificationChannel", theContact.getIdChannel());
			}

			@Override
			public void onResponseOk(JSONObject result) throws JSONException
			{
				// A response without "data" leaves the details panel hidden.
				if (result.has("data"))
				{
					JSONObject studentChannelData = result.getJSONObject("data");

					detailsPanel.setVisibility(View.VISIBLE);

					fillChannel(detailsPanel, studentChannelData);

					ImageView imgStudent = (ImageView)details.findViewById(R.id.studentImage);
					theContact.putInImageView(imgStudent);

					DETextView studentsName = (DETextView)details.findViewById(R.id.studentName);
					studentsName.setText(studentChannelData.getString("name"));

					fillStudentClassesForChannel(detailsPanel, studentChannelData);
					fillStudentSubsidiariesForChannel(detailsPanel, studentChannelData);
					fillStudentResponsiblesForChannel(detailsPanel, studentChannelData);
					fillStudentPickersForChannel(detailsPanel, studentChannelData);

					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onResponseError(DEServiceError err)
			{
				super.onResponseError(err);
				progressBar.setVisibility(View.GONE);
			}
		};

		// The call is started before the dialog is built. Its views are already inflated, so a
		// fast response can fill them before the dialog appears.
		channelCaller.doExecute();

		builder.setTitle(getResources().getString(R.string.details));
		builder.setView(details);

		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
			}
		});

		builder.show();
	}

	/**
	 * Responsible variant of the details dialog. It calls a different service method and fills
	 * subsidiaries and students instead of classes, responsibles and pickers.
	 */
	private void showResponsibleChannelDetails(final DENotificationContact theContact)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ScrollView details = (ScrollView) this.getLayoutInflater().inflate(R.layout.view_responsible_channel_details, null);

		final LinearLayout detailsPanel = (LinearLayout) details.findViewById(R.id.studentDetailsLayout);
		final ProgressBar progressBar = (ProgressBar) details.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		detailsPanel.setVisibility(View.GONE);

		DEServiceGenericSchool channelCaller = new DEServiceGenericSchool(this)
		{
			@Override
			public void fillServiceParameters() throws JSONException
			{
				serviceAddress = "https://backend.example/services/school/notifications";
				serviceClassName = "notifications";
				serviceMethodName = "getResponsibleChannelDetails";
				serviceParameters.put("idNotificationChannel", theContact.getIdChannel());
			}

			@Override
			public void onResponseOk(JSONObject result) throws JSONException
			{
				if (result.has("data"))
				{
					JSONObject studentChannelData = result.getJSONObject("data");

					detailsPanel.setVisibility(View.VISIBLE);

					fillChannel(detailsPanel, studentChannelData);

					ImageView imgStudent = (ImageView)details.findViewById(R.id.studentImage);
					theContact.putInImageView(imgStudent);

					DETextView responsiblesName = (DETextView)details.findViewById(R.id.studentName);
					responsiblesName.setText(studentChannelData.getString("name"));

					fillStudentSubsidiariesForChannel(detailsPanel, studentChannelData);
					fillStudentsForResponsibleChannelDetails(detailsPanel, studentChannelData);

					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onResponseError(DEServiceError err)
			{
				super.onResponseError(err);
				progressBar.setVisibility(View.GONE);
			}
		};

		channelCaller.doExecute();

		builder.setTitle(getResources().getString(R.string.details));
		builder.setView(details);

		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
			}
		});

		builder.show();
	}

	/**
	 * Tapping the header opens details only for channel types without "MASTER". A STUDENT type
	 * takes priority over RESPONSIBLE; other types do nothing.
	 */
	private void showChannelDetails()
	{
		DENotificationContact theContact = contactsAdapter.getSelectedItem();
		if (theContact != null)
		{
			String channeltype = theContact.getChannelType();
			if (!channeltype.contains("MASTER"))
			{
				if (channeltype.contains("STUDENT"))
				{
					showStudentChannelDetails(theContact);
				}
				else if (channeltype.contains("RESPONSIBLE"))
				{
					showResponsibleChannelDetails(theContact);
				}
			}
		}
	}

	/**
	 * Keeps the schedule item so each contacts load can show or hide it. Inflation errors are
	 * reported and shown, but the menu still returns normally.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_notification, menu);
			scheduleMenu = menu.findItem(R.id.menu_schedule);
		}
		catch(Exception err)
		{
			(new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", err)).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, err);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both view options store the mode, open the pane, clear the selection and contact search, and
	 * reload contacts in the new mode. Cancel has no case.
	 */
	private void showViewTypePopup()
	{
		String contactsViewStr = getResources().getString(R.string.notification_classic_view);
		String recentsViewStr = getResources().getString(R.string.notification_recent_view);
		String cancel = getResources().getString(R.string.cancel);

		AlertDialog.Builder choiceOptionsBuilder = new AlertDialog.Builder(this);
		DEActionsAdapter choiceOptionsAdapter = new DEActionsAdapter();

		choiceOptionsAdapter.clearActions();
		choiceOptionsAdapter.addAction(contactsViewStr, R.drawable.ic_eye_action_dark);
		choiceOptionsAdapter.addAction(recentsViewStr, R.drawable.ic_eye_action_dark);
		choiceOptionsAdapter.addAction(cancel, R.drawable.ic_action_cancel_dark);

		choiceOptionsBuilder.setTitle(getResources().getString(R.string.choose_option));
		choiceOptionsBuilder.setAdapter(choiceOptionsAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:
						isClassicMode = true;
						if (!panel.isOpen())
						{
							panel.openPane();
						}
						DEUserPreferences.setBoolean(DENotificationView.this, NOTIFICATIONS_CLASSIC_MODE_TAG, isClassicMode);
						contactsAdapter.setSelectedItem(null);
						school.setCurrentSearch("", DESchool.SEARCH_NOTIFICATION_CONTACT);
						reloadContacts();
						break;
					case 1:
						isClassicMode = false;
						if (!panel.isOpen())
						{
							panel.openPane();
						}
						DEUserPreferences.setBoolean(DENotificationView.this, NOTIFICATIONS_CLASSIC_MODE_TAG, isClassicMode);
						contactsAdapter.setSelectedItem(null);
						school.setCurrentSearch("", DESchool.SEARCH_NOTIFICATION_CONTACT);
						reloadContacts();
						break;
				} // case
			} // onClick
		}); // onAdapter
		choiceOptionsBuilder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch(item.getItemId())
			{
				// In landscape, or in portrait with the pane open, home acts as back. In portrait
				// with the pane closed, it reopens the pane and shows the action bar.
				case android.R.id.home:
					if (isLandscape())
					{
						onBackPressed();
					}
					else
					{
						if (panel.isOpen())
						{
							onBackPressed();
						}
						else
						{
							getActionBar().show();
							panel.openPane();
						}
					}
					break;
				case R.id.menu_change_view:
					showViewTypePopup();
					break;
				case R.id.menu_filter_favorite:
					// Toggles the favorites filter, swaps the icon to match, and reloads contacts
					// with the new filter.
					isFilterFavorites = !isFilterFavorites;
					item.setIcon(isFilterFavorites ? getResources().getDrawable(R.drawable.favorite_white) : getResources().getDrawable(R.drawable.favorite_off_white));
					reloadContacts();
					break;
				case R.id.menu_schedule:
					startActivity(new Intent(DENotificationView.this, DENotificationScheduleList.class));
					break;
			}
		}
		catch(Exception err)
		{
			(new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", err)).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, err);
		}
		// Always reports the item as handled, even after an exception.
		return true;
	}

	/**
	 * Silent reload: the contacts loader runs in push mode without the loading indicator, and the
	 * selected contact's newer messages are fetched.
	 */
	private void callLoadersForPush()
	{
		DENotificationContactsLoader tmpLoader = new DENotificationContactsLoader(this, this, school, true, isClassicMode, isFilterFavorites);
		tmpLoader.doExecute();
		loadLatestMessages();
	}

	@Override
	public void onPushNotification(int command, JSONObject message)
	{
		// Only push command 2 triggers reloads. They are posted to the UI thread because loaders and
		// adapters are touched there.
		if (command == DEPushCallback.COMMAND_NOTIFICACTION)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					callLoadersForPush();
				}
			});
		}
	}

	/**
	 * Fetches messages newer than the last one in the selected contact's list, or all with ids 0
	 * when the list is empty. It then asks the verifier about every message whose media is not yet
	 * READY. Every message is expected to have an image object.
	 */
	private void loadLatestMessages()
	{
		DENotificationContact theContact = contactsAdapter.getSelectedItem();
		if (theContact != null)
		{
			DENotificationMessageList msgList = theContact.getMessageList();
			if (msgList != null)
			{
				DENotificationMessagesLoader msgLoader;
				int idx = msgList.getMessages().size();
				if ((--idx) >= 0)
				{
					DENotificationMessage message = msgList.getMessages().get(idx);
					msgLoader = new DENotificationMessagesLoader(this, theContact, school, 0, message.getIdMessage());
				}
				else
				{
					msgLoader = new DENotificationMessagesLoader(this, theContact, school, 0, 0);
				}
				msgLoader.doExecute();

				ArrayList<DENotificationMessage> msgToVerify = new ArrayList<DENotificationMessage>();
				for(DENotificationMessage message : msgList.getMessages())
				{
					if (!message.getImage().getMediaStatus().equals("READY"))
					{
						msgToVerify.add(message);
					}
				}

				if (msgToVerify.size() > 0)
				{
					(new DENotificationMediaStatusVerifier(this, msgToVerify)).doExecute();
				}
			}
		}
	}

	/**
	 * Registers this activity as the receiver of push callbacks while it is in the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		DEMessagingService.currentReceiver = DENotificationView.this;
	}

	/**
	 * Drafts are saved on every pause. The receiver is cleared only if it is still this activity,
	 * so another screen that registered since then is not unregistered.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveDraftsFile();
		if (DEMessagingService.currentReceiver == this)
		{
			DEMessagingService.currentReceiver = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Files from the picker keep their uri, and their mime type is resolved from it.
	 */
	@Override
    protected void onPickedFile(Uri uri)
    {
        DEUploadFile file = new DEUploadFile(uri, getMimeType(uri));
        sendMessage(file);
    }

	/**
	 * Builds an outgoing message from the picked content and adds it to the selected contact's
	 * current list. The mime type comes from the content's class: String, DEVideo, DEImage
	 * (DEVideo is checked first), or DEUploadFile's own type. Without a selected contact or
	 * current list, nothing is sent.
	 */
	private void sendMessage(Object content)
	{
		if (school != null)
		{
			DENotificationMessage message = new DENotificationMessage();
			message.setIdMessage(Integer.MAX_VALUE);
			message.setFrom(school.getSenders().getMyContact());
			if (content instanceof String)
			{
				message.setMimeType("text/plain");
				message.setMessage((String)content);
			}
			else if(content instanceof DEVideo)
			{
				message.setMimeType("video/mp4");
				message.setImage((DEVideo)content);
			}
			else if(content instanceof DEImage)
			{
				message.setMimeType("image/jpeg");
				message.setImage((DEImage)content);
			}
			else if(content instanceof DEUploadFile)
			{
				DEUploadFile fileUpload = (DEUploadFile)content;
				message.setMimeType(fileUpload.getMimeType());
				message.setOriginalFileName(getFileName(fileUpload.getUri()));
				message.setUploadFile(fileUpload);
			}

			DENotificationContact theContact = contactsAdapter.getSelectedItem();
			if (theContact != null)
			{
				DENotificationMessageList msgList = contactsAdapter.getCurrentMessageList();
				if (msgList != null)
				{
					message.setSendScope(theContact.getScope());

					// Scope-specific destination ids are set by scope name; an unknown scope sets
					// none. The channel id is then set for every scope after the switch.
					switch(theContact.getScope())
					{
						case "Student":
							message.setSendIdStudent(theContact.getIdStudent());
							break;

						case "ResponsibleChannel":
							message.setSendIdDestination(theContact.getIdReferenceOrigin());
							message.setSendIdChannel(theContact.getIdChannel());
							break;

						case "Class":
							message.setSendIdClass(theContact.getIdClass());
							break;

						case "ExternalChannel":
							message.setSendIdChannel(theContact.getIdChannel());
							break;

						case "Direct":
							message.setSendIdDestination(theContact.getIdReferenceOrigin());
							break;
					} // switch
					message.setSendIdChannel(theContact.getIdChannel());
					// Sending starts before the message is appended and shown. selectMessageList
					// then scrolls to the end so the new message is visible.
					callNotificationSender(message);
					msgList.getMessages().add(message);
					selectMessageList(msgList, false);
				} // if msgList != null
			} // if contact != null
		} // if school != null
	}

	private ArrayList<DENotificationUploader> uploads = new ArrayList<DENotificationUploader>();

	/**
	 * Plain text goes through a direct sender. Any other type gets an uploader that is kept in
	 * uploads until it finishes or fails, so checkPendingUploads can warn about it on exit.
	 */
	private void callNotificationSender(DENotificationMessage message)
	{
		if (message.getMimeType().equals("text/plain"))
		{
			DENotificationSender sender = new DENotificationSender(this, message);
			sender.doExecute();
		}
		else
		{
			// Both outcomes redraw the list and drop this uploader from uploads.
			DENotificationUploader uploader = new DENotificationUploader(this, message)
			{
				@Override
				public void onUploadFinish()
				{
					messagesAdapter.notifyDataSetChanged();
					uploads.remove(this);
				}

				@Override
				public void onError()
				{
					messagesAdapter.notifyDataSetChanged();
					uploads.remove(this);
				}
			};

			uploads.add(uploader);
		}
	}

	/**
	 * Shows the selected contact's messages. If the list was never loaded or last failed, a full
	 * load (ids 0, 0) starts first. keepSelection is passed through to control scrolling.
	 */
	private void displaySelectedItemMessages(boolean keepSelection)
	{
		DENotificationContact theContact = contactsAdapter.getSelectedItem();

		if (theContact != null)
		{
			DENotificationMessageList msgList = theContact.getMessageList();

			if (msgList != null)
			{
				if ((msgList.getServiceStatus() == DEServiceStatus.UNKNOWN) || (msgList.getServiceStatus() == DEServiceStatus.ERROR))
				{
					(new DENotificationMessagesLoader(this, theContact, school, 0, 0)).doExecute();
				}

				selectMessageList(msgList, keepSelection);
			}
		}
	}

	/**
	 * Installs the list in the adapter 50 ms later on the UI thread when it has messages, or
	 * immediately when empty. It then sends a read confirmation once per list when new ids are
	 * pending.
	 */
	private void selectMessageList(final DENotificationMessageList messageList, final boolean keepSelection)
	{
		int index = 0;
		final int oldIndex;

		if (messageList != null)
		{
			DENotificationMessage oldFirstVisible = messagesAdapter.getFirstVisible();

			if (keepSelection && (oldFirstVisible != null))
			{
				// Finds the previously first visible message in the refreshed list. If it is not
				// found, indexOf returns -1, and the later selection becomes 0, the top.
				index = messageList.getMessages().indexOf(oldFirstVisible);
			}

			oldIndex = index;

			if (messageList.getMessages().size() > 0)
			{
				Timer timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						DENotificationView.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								messagesAdapter.setNotificationMessageList(messageList);
								if (keepSelection && (oldFirstVisible != null))
								{
									// Selects one past the old index. For example, if 20 older
									// messages were prepended and the old first visible message is
									// now at index 20, the selection becomes 21. Otherwise it
									// scrolls to the end, at the list size.
									messagesView.setSelection(oldIndex + 1);
								}
								else
								{
									messagesView.setSelection(messageList.getMessages().size());
								} // keepSelection
							} // run
						}); // runOnUIthread
					} // run
				}, 50); // schedule
			} // size() > 0
			else
			{
				messagesAdapter.setNotificationMessageList(messageList);
			}

			// isConfirmReadSent limits this to one confirmation per list. The success branch then
			// zeroes the unread badge.
			if ((messageList.getNewNotificationIds().size() > 0) && !messageList.isConfirmReadSent())
			{
				DENotificationConfirmRead confirmRead = new DENotificationConfirmRead(this, messageList, school);
				confirmRead.doExecute();
			}
		}
	}

	/**
	 * Sends the message's current favorite state to the server and applies the state returned in
	 * the response. The contact's favorite mark then follows whether any loaded message is still a
	 * favorite. Failures show a short toast.
	 */
	protected void changeNotificationMessageFavorite(final int position, final DENotificationMessage message)
	{
		DEServiceGenericSchool service = new DEServiceGenericSchool(this)
		{
			@Override
			public void onResponseOk(JSONObject result) throws Exception
			{
				JSONObject jsonData = result.getJSONObject("data");
				JSONSafe jsonSafe = new JSONSafe(jsonData);

				boolean isFavorite = jsonSafe.getBoolean("isFavorite");
				message.setFavorite(isFavorite);
				messagesAdapter.notifyDataSetChanged();
				contactsAdapter.setFavorite(messagesAdapter.countFavoritesNotifications() > 0);
			}

			@Override
			public void fillServiceParameters() throws JSONException
			{
				serviceAddress = "https://backend.example/services/school/notifications.php";
				serviceClassName = "notifications";
				serviceMethodName = "changeNotificationMessageFavorite";
				serviceParameters.put("idNotification", message.getIdMessage());
				serviceParameters.put("idNotificationInbox", message.getIdNotificationInbox());
				serviceParameters.put("isFavorite", message.isFavorite());
			}

			@Override
			public void onResponseError(DEServiceError err)
			{
				super.onResponseError(err);
				Toast.makeText(activity, "Erro", Toast.LENGTH_SHORT).show();
			}
		};
		service.doExecute();
	}


	/**
	 * Loads the picked file as an image at 2000 and sends it only if it loaded.
	 */
	@Override
	protected void doPickImageFile(String fileName)
	{
		DEImage image = DEImage.fromFileName(fileName, 2000);
		if (image != null)
		{
			sendMessage(image);
		}
		System.gc();
	}

	@Override
    protected void onPickedImage(DEImage image)
    {
        sendMessage(image);
    }

    @Override
    protected void onPickedVideo(DEVideo video)
    {
        sendMessage(video);
    }

	/**
	 * Sends the text only when it is not empty. It then clears the field, drops focus and hides
	 * the keyboard so the composer resets.
	 */
	private void doSendText()
	{
		if (!editTextNotification.getText().toString().isEmpty())
		{
			sendMessage(editTextNotification.getText().toString());
			editTextNotification.setText("");
			editTextNotification.clearFocus();
			hideKeyboard();
		}
	}

	/**
	 * The search adapter's callback, forwarded to the contact search, which reloads only when the
	 * term changed.
	 */
	@Override
	public void search(String searchTerm, DESearchAndLoadAdapter adapter)
	{
		DENotificationView.this.searchContacts(searchTerm);
	}

	/**
	 * Saves the recording permission answer under the same preference read at startup, so later
	 * presses record immediately. The not-authorized toast appears whenever the flag is false
	 * after any permission result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION)
		{
			permissionToRecordAccepted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			DEUserPreferences.setBoolean(this, "acceptRecordAudio", permissionToRecordAccepted);
		}
		if (!permissionToRecordAccepted)
		{
			Toast.makeText(this, R.string.msg_audio_record_not_authorized, Toast.LENGTH_LONG).show();
		}
	}
}
