/*
 * Feeds a chat-style list of notification messages in which adapter position 0 is a status row and
 * each later position p shows the message at index p-1 of the inherited objects list.
 * setNotificationMessageList replaces that list and the service status. getView then routes row 0
 * to getStatusView and every other row to getMessageView, which picks one of four layouts by
 * sender (the current user or not) and by whether the message is plain text. Non-text rows get
 * their thumbnail, audio player or file label from loadNotificationThumbnail, which may start an
 * image download. getItemViewType must choose the same layout as these builders so that recycled
 * rows keep a matching layout.
 */
package com.zalrato.school.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEAudioPlayer;
import com.zalrato.school.R;
import com.zalrato.school.models.DENotificationMessage;
import com.zalrato.school.models.DENotificationMessageList;
import com.zalrato.school.models.DENotificationSender;
import com.zalrato.school.views.DENotificationView;

import java.util.ArrayList;

public class NotificationMessagesAdapter extends ObjectsAdapter {

    /**
     * First message of the last list passed to setNotificationMessageList, or null when that list
     * was empty or before any list was set.
     */
    private DENotificationMessage firstVisible;
    /**
     * Service state of the message list; together with the list size it decides which layout row 0
     * shows. While it is null or not COMPLETED, row 0 uses the progress layout.
     */
    private DEServiceStatus messageStatus;

    public NotificationMessagesAdapter() {
        firstVisible = null;
    }


    /**
     * Builds the row for a message at a position above 0. A recycled convertView is reused with
     * the layout it already has, and getItemViewType is what keeps that layout matched to this
     * message's sender and type. Labels, icons and the link between message and view are rewritten
     * on every call, because a recycled row still shows whatever the previous message set.
     */
    private View getMessageView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // o convertView não pode estar setando o objeto antigo, pois altera o novo objeto
        if (convertView != null){
            // Unlink the message that owned this recycled row, or that message would keep pointing
            // at a row that now shows another message.
            DENotificationMessage oldObject = (DENotificationMessage) convertView.getTag();
            if(oldObject != null){
                oldObject.setView(null);
            }
        }
        final DENotificationMessage object = (DENotificationMessage) getItem(position);

        DENotificationSender from = object.getFrom();

        Boolean isText = false;

        // Messages sent by the current user use the outbox layouts with send-status icons. All
        // others, including those with a null sender, use the inbox layouts with an unread marker.
        if(from != null && from.isMe()){
            if(object.getMimeType().equals("text/plain")){
                isText = true;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_notification_message_outbox_text, parent, false);
                    // The listener is attached once, at inflation, and reads the tag at tap time,
                    // so a reused row reports the message it currently shows. Adding one to
                    // indexOf turns the list index back into the adapter position, because row 0
                    // is the status row: the message at index 2 is reported as position 3.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            DENotificationMessage message = (DENotificationMessage) view.getTag();

                            // abrimos a view conforme o tipo da mensagem
                            DENotificationView activity = (DENotificationView) view.getContext();
                            activity.handleTextTap(objects.indexOf(message) + 1, message);
                        }
                    });
                }
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_notification_message_outbox_image, parent, false);
                }
                loadNotificationThumbnail(object, convertView,
                        (Activity)parent.getContext());
            }
            final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressSendNotification);
            final ImageView sendOK = (ImageView) convertView.findViewById(R.id.notificationSendOK);
            final ImageView sendError = (ImageView) convertView.findViewById(R.id.notificationSendError);

            // Exactly one of the three indicators is visible for SENDING, SENT or ERROR; any other
            // send status hides all three.
            progress.setVisibility(object.getSendStatus() == DENotificationMessage.SendStatus.SENDING ? View.VISIBLE : View.GONE);
            sendOK.setVisibility(object.getSendStatus() == DENotificationMessage.SendStatus.SENT ? View.VISIBLE : View.GONE);
            sendError.setVisibility(object.getSendStatus() == DENotificationMessage.SendStatus.ERROR ? View.VISIBLE : View.GONE);

        } else {
            if(object.getMimeType().equals("text/plain")) {
                isText = true;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_notification_message_inbox_text, parent, false);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            DENotificationMessage message = (DENotificationMessage) view.getTag();

                            // abrimos a view conforme o tipo da mensagem
                            DENotificationView activity = (DENotificationView) view.getContext();
                            activity.handleTextTap(objects.indexOf(message) + 1, message);
                        }
                    });
                }

            }else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_notification_message_inbox_image, parent, false);
                }
                loadNotificationThumbnail(object, convertView,
                        (Activity)parent.getContext());
            }

            // The marker is looked up with a null check, so a layout without it is skipped; an
            // unread message shows it and a read one hides it.
            ImageView imageViewNew = (ImageView) convertView.findViewById(R.id.imageViewNew);
            if(imageViewNew != null){
                imageViewNew.setVisibility(object.isRead() ? View.GONE : View.VISIBLE);
            }
        }

        // atualizamos a tag
        convertView.setTag(object);
        // notificamos a view no objeto
        object.setView(convertView);

        // Each optional view below is null-checked before use. The date and the full time string
        // are joined with one space.
        TextView textView = (TextView) convertView.findViewById(R.id.textViewWhen);
        if(textView != null){
            textView.setText(object.getDate().getDateFormat() + " " + object.getTime().getStringFormatFull());
        }

        TextView textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
        showViewCount(object, textViewCount);

        // Only text layouts fill the message body here; non-text rows got their content from
        // loadNotificationThumbnail.
        if(isText){
            textView = (TextView) convertView.findViewById(R.id.textViewMessage);
            if(textView != null){
                textView.setText(object.getMessage());
            }
        }

        // Sender name and role fall back to empty text when the sender is null.
        textView = (TextView) convertView.findViewById(R.id.textViewName);
        if(textView != null){
            textView.setText(from != null ? from.getName() : "");
        }
        textView = (TextView) convertView.findViewById(R.id.textViewRole);
        if(textView != null){
            textView.setText(from != null ? from.getRole() : "");
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewContact);
        if(imageView != null && from != null){
            from.putInImageView(imageView);
        }

        imageView = (ImageView) convertView.findViewById(R.id.imageMessageFavorite);
        if(imageView != null) {
            imageView.setVisibility(object.isFavorite() ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    /**
     * Shows how many times the message was viewed. A count of 0 or less hides the view, exactly 1
     * uses the notification_view string, and more uses notification_views with each "x" character
     * replaced by the number, so a count of 4 puts "4" in place of the x.
     */
    private void showViewCount(DENotificationMessage object, TextView textViewCount) {
        if(textViewCount != null){
            int count = object.getViewCount();
            String message = Integer.valueOf(count).toString();

            if(count > 0){
                textViewCount.setVisibility(View.VISIBLE);

                if(count > 1){
                    message = textViewCount.getContext().getResources().
                            getString(R.string.notification_views).replace("x", message);
                } else {
                    message = textViewCount.getContext().getResources().
                            getString(R.string.notification_view);
                }

                textViewCount.setText(message);
            } else {
                textViewCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds row 0. A null convertView gets the no-message layout when the service completed with
     * an empty list, the start layout when it completed with messages, and the progress layout in
     * every other state. A non-null convertView is returned unchanged, because getItemViewType
     * gives these three layouts their own types (4, 5, 6) and only a matching row is recycled
     * here.
     */
    private View getStatusView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            if (messageStatus == DEServiceStatus.COMPLETED) {
                if (objects.size() == 0){
                    convertView = inflater.inflate(R.layout.row_notification_nomessage, parent, false);
                }else{
                    convertView = inflater.inflate(R.layout.row_notification_start, parent, false);
                }
            } else {
                convertView = inflater.inflate(R.layout.row_notification_progress, parent, false);
            }
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Row 0 is the status row; every later position maps to a message.
        if(position > 0) {
            return getMessageView(position, convertView, parent);
        } else {
            return getStatusView(convertView, parent);
        }


    }

    /**
     * Fills the media part of a non-text row. Rows are recycled, so each branch sets the
     * visibility of the image, spinner and file label it uses. The audio player is hidden first so
     * that only audio messages show it.
     */
    private void loadNotificationThumbnail(final DENotificationMessage message,
                                           final View parentView,
                                           Activity activity) {

        ProgressBar progress = (ProgressBar) parentView.findViewById(R.id.progressBar);
        ImageView imageView = (ImageView) parentView.findViewById(R.id.imageViewMessage);
        TextView originalFileName = (TextView) parentView.findViewById(R.id.textOriginalFileName);

        DEAudioPlayer audioPlayer = (DEAudioPlayer) parentView.findViewById(R.id.audioPlayer);
        audioPlayer.setVisibility(View.GONE);

        // mostramos que baixamos ou que precisa baixar
        if (!message.getMimeType().equals("text/plain")) {

            switch (message.getMimeType()) {
                case "image/jpeg":
                case "video/mp4":
                case "application/pdf":
                    DEImage image = message.getImage();
                    String uriThumb = message.getThumbnailURL();
                    String uriMedia = message.getMediaURL();

                    if (message.getMimeType().equals("video/mp4")) {
                        // A video whose media has an id but a PENDING media status shows the
                        // processing label instead of hiding the file name.
                        if (image.getIdMedia() > 0 && image.getMediaStatus().equals("PENDING")) {
                            originalFileName.setVisibility(View.VISIBLE);
                            originalFileName.setText(R.string.processing_video);
                        } else {
                            originalFileName.setVisibility(View.GONE);
                        }
                    } else if(message.getMimeType().equals("application/pdf")) {
                        originalFileName.setVisibility(View.VISIBLE);
                        originalFileName.setText(message.getOriginalFileName());
                    }else {
                        originalFileName.setVisibility(View.GONE);
                    }

                    // The stored copy is tried first through loadFromSD(800) when the media has an
                    // id and no bitmap is held yet.
                    if(image.getIdMedia() > 0 && image.getBitmapImage() == null) {
                        image.loadFromSD(800);
                    }
                    // thumbnailFromSD is only tried when no bitmap is held. If either step
                    // produced one, the else branch shows it; otherwise the image's service status
                    // decides what to show.
                    if ((image.getBitmapImage() == null) && !message.getImage().thumbnailFromSD()) {
                        switch (image.getServiceStatus()) {
                            case UNKNOWN:
                                // An unknown status with a media id and a thumbnail URL starts a
                                // download. Image types fetch the full media URL when one is given
                                // and are marked as not a thumbnail. Videos, PDFs and images
                                // without a media URL fetch the thumbnail instead. The message is
                                // set as the caller's tag, and the spinner replaces the image.
                                if (image.getIdMedia() > 0 && !uriThumb.isEmpty()) {
                                    DEServiceCallerURLImageGet processImageGet;
                                    // caso seja imagem tira do URL principal
                                    if (message.getMimeType().toLowerCase().contains("image") && !uriMedia.isEmpty()) {
                                        processImageGet = new DEServiceCallerURLImageGet(activity, image, uriMedia);
                                        image.setIsThumbnail(false);
                                    } else {
                                        processImageGet = new DEServiceCallerURLImageGet(activity, image, uriThumb);
                                        image.setIsThumbnail(true);
                                    }
                                    processImageGet.setTag(message);
                                    processImageGet.doExecute();
                                    imageView.setVisibility(View.GONE);
                                    progress.setVisibility(View.VISIBLE);
                                } else {
                                    // Without a media id or thumbnail URL a type icon is shown
                                    // instead: a video icon for videos, the attachment icon for
                                    // PDFs, and the error icon for images.
                                    if (message.getMimeType().equals("video/mp4")) {
                                        imageView.setImageResource(R.drawable.de_tube_grey);
                                    } else if(message.getMimeType().equals("application/pdf")) {
                                        imageView.setImageResource(R.drawable.ic_attachment);
                                    } else {
                                        imageView.setImageResource(R.drawable.ic_error_send);
                                    }

                                    imageView.setVisibility(View.VISIBLE);
                                    progress.setVisibility(View.GONE);
                                }
                                break;
                            // A finished or failed download that left no bitmap shows the error
                            // icon. Any other status counts as still loading and keeps the
                            // spinner.
                            case ERROR:
                            case COMPLETED:
                                imageView.setImageResource(R.drawable.ic_error_send);
                                imageView.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                                break;

                            default:
                                imageView.setVisibility(View.GONE);
                                progress.setVisibility(View.VISIBLE);
                                break;
                        }
                    } else {
                        imageView.setImageBitmap(image.getBitmapImage());
                        imageView.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                    }
                    break;

                default:
                    // Audio types get the player. Its tap asks the hosting context, which must be
                    // a DENotificationView, to download the message. Any other type shows the
                    // attachment icon with its original file name.
                    if (message.getMimeType().contains("audio")) {
                        audioPlayer.setVisibility(View.VISIBLE);
                        audioPlayer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DENotificationView activity = (DENotificationView) parentView.getContext();
                                activity.downloadFile(message);
                            }
                        });
                        imageView.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        originalFileName.setVisibility(View.GONE);
                    } else {
                        originalFileName.setVisibility(View.VISIBLE);
                        originalFileName.setText(message.getOriginalFileName());

                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageResource(R.drawable.ic_attachment);

                        progress.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    }

    /**
     * Replaces the whole list, in the given order, and the status that drives row 0. firstVisible
     * becomes the first message of the new list, or stays null when the list is empty.
     * notifyDataSetChanged runs after both are updated, so getCount and row 0 see the new values
     * together.
     */
    public void setNotificationMessageList(DENotificationMessageList notificationMessageList) {

        // reiniciamos a referencia dessa novas mensagens
        messageStatus = notificationMessageList.getServiceStatus();
        firstVisible = null;

        objects.clear();

        for (DENotificationMessage message : notificationMessageList.getMessages()) {

            if(firstVisible == null){
                firstVisible = message;
            }

            objects.add(message);
        }

        notifyDataSetChanged();
    }

    /**
     * Counts the messages whose favorite flag is set, and an empty list gives 0. The double cast
     * only lets the inherited list be read as messages.
     */
    public int countFavoritesNotifications() {
        int count = 0;
        for (DENotificationMessage notificationMessage : (ArrayList<DENotificationMessage>) (ArrayList) objects) {
            if (notificationMessage.isFavorite()) count++;
        }
        return count;
    }

    /**
     * The position itself serves as the id, so ids shift when messages are added or removed before
     * a row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the codes in step with the layouts chosen in getMessageView and getStatusView: 0
     * outbox text, 1 outbox media, 2 inbox text, 3 inbox media, 4 completed and empty, 5 completed
     * with messages, 6 progress. For example, a received PDF at position 2 gets type 3.
     */
    @Override
    public int getItemViewType(int position) {
        if(position > 0){
            DENotificationMessage object = (DENotificationMessage) getItem(position);

            DENotificationSender from = object.getFrom();

            if(from != null && from.isMe()){
                if(object.getMimeType().equals("text/plain")) {
                    return 0;
                }else{
                    return 1;
                }
            }else{
                if(object.getMimeType().equals("text/plain")) {
                    return 2;
                }else{
                    return 3;
                }
            }

        }else{
            if (messageStatus == DEServiceStatus.COMPLETED) {
                if (objects.size() == 0){
                    return 4;
                }else{
                    return 5;
                }
            } else {
                return 6;
            }
        }

    }

    /**
     * Must stay above every type that getItemViewType returns, which here run from 0 to 6.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * The extra row is the status row, so an empty list still has a count of 1 and shows the
     * no-message or progress row.
     */
    @Override
    public int getCount() {
        return objects.size() + 1;
    }

    /**
     * Position 0 has no item and gives null; position 3 returns the message at index 2.
     */
    @Override
    public Object getItem(int position) {
        if(position > 0){
            return objects.get(position - 1);
        }else{
            return null;
        }

    }

    public DENotificationMessage getFirstVisible() {
        return firstVisible;
    }

    /**
     * Only stores the status and does not call notifyDataSetChanged, so row 0 changes on the next
     * refresh of the list.
     */
    public void setMessageStatus(DEServiceStatus messageStatus) {
        this.messageStatus = messageStatus;
    }
}
