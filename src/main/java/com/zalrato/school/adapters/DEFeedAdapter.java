/*
 * Turns the posts of a DETimelineHolder into list rows, adding one loading row whose place depends
 * on the holder's loading status. getView picks a row layout from the item's class and, for a
 * post, clears and refills a reused post row. It fills the shared frame (schedule, author,
 * timeline, read badge, error, options and busy controls) and then hands off to a filler chosen by
 * post type. Each filler reads the post's JSON content and builds child rows. Click listeners open
 * albums, PDFs, images and links, or rerun uploads and removals, calling notifyDataSetChanged
 * after each one. JSON errors are caught and printed, so a malformed post leaves only part of its
 * row filled.
 */
package com.zalrato.school.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEAlbumUploader;
import com.zalrato.school.controlers.DEPostRecorder;
import com.zalrato.school.controlers.DEPostRemover;
import com.zalrato.school.models.DENewsAttachment;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DEPostAuthor;
import com.zalrato.school.models.DESurveyDocument;
import com.zalrato.school.models.DESurveyOption;
import com.zalrato.school.models.DESurveyQuestion;
import com.zalrato.school.models.DETimeline;
import com.zalrato.school.models.DETimelineHolder;
import com.zalrato.school.views.DEAlbumListView;
import com.zalrato.school.views.DETimelineView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for a timeline feed; it holds no post data of its own and reads the holder on every
 * call, so any change to the holder needs notifyDataSetChanged to show.
 */
public class DEFeedAdapter extends BaseAdapter {

    /**
     * Source of the post list, its loading status and timeline lookups; the same reference is
     * handed to DEPostRemover when a post is removed.
     */
    DETimelineHolder timelineHolder;

    /**
     * Keeps the holder by reference; count, items and view types are all derived from it live.
     */
    public DEFeedAdapter(DETimelineHolder timelineHolder) {
        this.timelineHolder = timelineHolder;
    }

    /**
     * One extra row is counted for the loading indicator whenever the status is anything but
     * LOANDING_NONE.
     */
    @Override
    public int getCount() {
        // Example: with 10 posts and LOANDING_TOP or LOANDING_BOTTOM the list reports 11 rows;
        // with LOANDING_NONE it reports 10.
        return timelineHolder.getPosts().getStatus() != DETimelineHolder.LOANDING_NONE ? timelineHolder.getPosts().size() + 1 : timelineHolder.getPosts().size();
    }

    /**
     * Type 0 is the loading row, 1 a post row and 2 any other item; getView inflates a different
     * layout for each.
     */
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return (0, 1 and 2), or ListView's recycler
        // can index past its scrap arrays.
        return 3;
    }

    // Feed status 1 shows the loading row first, status 2 shows it after the last post.
    @Override
    public int getItemViewType(int position) {
        // In every status an item that is not a DEPost is typed 2, so only a real post gets the
        // post layout.
        switch(timelineHolder.getPosts().getStatus()) {
            case DETimelineHolder.LOANDING_TOP:
                if (position == 0)
                    return 0;
                // getItem already applies the one-row shift for the top loading row, so this check
                // sees the right post.
                if (getItem(position) == null || (!(getItem(position) instanceof DEPost)))
                    return 2;
                return 1;
            case DETimelineHolder.LOANDING_BOTTOM:
                if (position == timelineHolder.getPosts().size())
                    return 0;
                if (getItem(position) == null || (!(getItem(position) instanceof DEPost)))
                    return 2;
                return 1;
            default:
                // With LOANDING_NONE there is no fixed loading position; only the DEPost test
                // decides between types 1 and 2.
                if (getItem(position) == null || (!(getItem(position) instanceof DEPost)))
                    return 2;
                return 1;
        }
    }

    /**
     * Maps a list position to a post, shifting the index by the loading row when needed, and
     * returns a fresh placeholder Object for the loading row or for any position past the end.
     */
    @Override
    public Object getItem(int position) {
        switch(timelineHolder.getPosts().getStatus()){
            case DETimelineHolder.LOANDING_TOP:
                // Example: with LOANDING_TOP, position 0 is the placeholder and position 3 returns
                // post index 2.
                return position == 0 ? new Object() : timelineHolder.getPosts().get(position - 1);
            case DETimelineHolder.LOANDING_BOTTOM:
                // With LOANDING_BOTTOM the posts keep their own indexes and the position equal to
                // the post count is the loading row.
                return position == timelineHolder.getPosts().size() ? new Object() : timelineHolder.getPosts().get(position);
            default:
                // Bounds-checked so an out-of-range position yields a placeholder instead of an
                // exception.
                return timelineHolder.getPosts().size() > position ? timelineHolder.getPosts().get(position) : new Object();
        }
    }

    /**
     * The id is just the position, so ids change whenever posts are inserted or removed above a
     * row.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * Null-safe on the view, the post and its author; when any is missing the view keeps whatever
     * image it had.
     */
    private void showAuthorImage(ImageView imgView, DEPost post){
        if (imgView != null && post != null){
            DEPostAuthor author = post.getAuthor();
            if (author != null){
                author.putImageInView(imgView);
            }
        }
    }

    /**
     * Builds a drawable name by prefixing "ic_" and resolves it at runtime. Example: "check"
     * becomes "ic_check". getIdentifier returns 0 when no such drawable exists.
     */
    private int getResourceIdFromIconName(String IconName, Context context){
        String resourceIdentifier = "ic_".concat(IconName);
        return context. getResources().getIdentifier(resourceIdentifier, "drawable", context.getPackageName());
    }


    /**
     * Adds one diary field row to items, with the field name and content. A "largeText" field is
     * treated as a comment: its name is hidden. Other fields are bold when fieldEnteredOn is later
     * than lastRead. A JSONException drops only this field, because the row is added last.
     */
    private void prepareDiaryField(ViewGroup items, JSONObject diaryItem, Timestamp lastRead, LayoutInflater inflater){
        try {
            View itemRow = inflater.inflate(R.layout.row_post_diary_item, items, false);
            DETextView statusText = (DETextView) itemRow.findViewById(R.id.diary_item_status_text);
            DETextView itemNameText = (DETextView) itemRow.findViewById(R.id.diary_item_name);
            itemNameText.setText(diaryItem.getString("fieldName"));
            String contents = diaryItem.getString("fieldContent");
            // Checked with isNull first, so a missing or JSON-null fieldType counts as an ordinary
            // field instead of throwing.
            boolean commentsField = !diaryItem.isNull("fieldType") && (diaryItem.getString("fieldType").equals("largeText"));

            if (commentsField){
                itemNameText.setVisibility(View.GONE);
            } else if (lastRead != null && diaryItem.has("fieldEnteredOn")) {
                // Timestamp.valueOf expects the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...] in the
                // fieldEnteredOn string.
                Timestamp fieldTimestamp = Timestamp.valueOf(diaryItem.getString("fieldEnteredOn"));
                // Strictly later than the read time means unread; a field entered at exactly
                // lastRead stays normal.
                if (fieldTimestamp.compareTo(lastRead) > 0){
                    itemNameText.setTypeface(null, Typeface.BOLD);
                    statusText.setTypeface(null, Typeface.BOLD);
                } else {
                    itemNameText.setTypeface(null, Typeface.NORMAL);
                    statusText.setTypeface(null, Typeface.NORMAL);
                }
            } else {
                itemNameText.setTypeface(null, Typeface.NORMAL);
                statusText.setTypeface(null, Typeface.NORMAL);
            }


            if (itemRow instanceof LinearLayout){
                LinearLayout tmpLayout = ((LinearLayout) itemRow);
                // Content of 30 or more characters is stacked under the name; shorter content sits
                // beside it. Example: a 12-character value stays on one line.
                if (contents.length() >= 30){
                    tmpLayout.setOrientation(LinearLayout.VERTICAL);
                } else {
                    tmpLayout.setOrientation(LinearLayout.HORIZONTAL);
                }
            }

            statusText.setText(contents);
            ImageView icon = (ImageView) itemRow.findViewById(R.id.diary_item_status_image);
            String iconName = diaryItem.getString("fieldIcon");
            // A comment field always shows an icon, even with an empty name; other fields hide the
            // icon when fieldIcon is empty. A missing fieldIcon key throws and drops the row.
            if (!commentsField && (iconName == null || iconName.isEmpty())) {
                icon.setVisibility(View.GONE);
            }else{
                Context context = items.getContext();
                icon.setVisibility(View.VISIBLE);
                // getResourceIdFromIconName returns 0 for an unknown name, and decodeResource then
                // has no resource to decode.
                icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), getResourceIdFromIconName(iconName, context)));
            }
            // Added only after every lookup succeeded, so no half-filled field row is left in the
            // list.
            items.addView(itemRow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the header title, and sets the date only for a non-empty date string; group headers
     * pass "" so their date view keeps its layout text.
     */
    private void prepareDiaryPostHeader(View itemRow, String title, String date){
        DETextView textView = (DETextView) itemRow.findViewById(R.id.diary_group_text_view);
        textView.setText(title);
        if (!date.equals("")) {
            textView = (DETextView) itemRow.findViewById(R.id.diary_group_date);
            // DEDate parses the raw content date and formats it for the device locale of the row's
            // context.
            textView.setText(new DEDate(date).getDateFormatLocale(itemRow.getContext()));
        }
    }

    /**
     * V1 diary layout: a visible header with title and date, followed by a flat list of fields
     * drawn without read-state highlighting.
     */
    private void prepareDiaryPostContentsV1(JSONObject postContents, View itemRow, LayoutInflater inflater) throws JSONException {
        View diaryPostHeader = itemRow.findViewById(R.id.diary_post_header);
        // V2 hides this same header, so V1 sets it visible explicitly.
        diaryPostHeader.setVisibility(View.VISIBLE);
        prepareDiaryPostHeader(itemRow, postContents.getString("postTitle"), postContents.getString("postContentDate"));
        ViewGroup items = (ViewGroup) itemRow.findViewById(R.id.post_diary_items);
        // Cleared first so re-binding the row does not append a second copy of the fields.
        clearViewChildren(items);
        JSONArray fields = postContents.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++){
            // null lastRead means no field is shown bold in V1.
            prepareDiaryField(items, (JSONObject)fields.get(i), null, inflater);
        }
    }

    /**
     * Used for diary JSON versions other than 1 and 2: the header still shows, followed by a
     * single "unsupported" row.
     */
    private void prepareDiaryPostContentsUnsuported(JSONObject postContents, View itemRow, LayoutInflater inflater) throws JSONException {
        prepareDiaryPostHeader(itemRow, postContents.getString("postTitle"), postContents.getString("postContentDate"));
        ViewGroup items = (ViewGroup) itemRow.findViewById(R.id.post_diary_items);
        clearViewChildren(items);
        items.addView(inflater.inflate(R.layout.row_post_diary_unsuported, items, false));
    }

    /**
     * Same placeholder without a header; album posts use it for unknown versions.
     */
    private void prepareContentsUnsuported(ViewGroup items, LayoutInflater inflater) throws JSONException {
        clearViewChildren(items);
        items.addView(inflater.inflate(R.layout.row_post_diary_unsuported, items, false));
    }

    /**
     * Chooses an album renderer by JSONVersion; a missing key counts as version 1, and version 1
     * is the only one drawn in full.
     */
    private void prepareAlbumPostContents(DEPost post, View itemRow, LayoutInflater inflater) {
        try {
            JSONObject postContents = post.getContentJSON();
            int jsonVersion = postContents.has("JSONVersion") ? postContents.getInt("JSONVersion") : 1;
            switch (jsonVersion) {
                case 1:
                    prepareAlbumPostContentsV1(post, itemRow, inflater);
                    break;
                default:
                    // Unknown album versions put the placeholder into post_placeholder, which the
                    // album layout is expected to contain.
                    ViewGroup items = (ViewGroup) itemRow.findViewById(R.id.post_placeholder);
                    prepareContentsUnsuported(items, inflater);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Album V1: sets the title, cover image, file count and progress indicators, and makes the
     * album clickable. Any exception stops filling at that point and is printed.
     */
    private void prepareAlbumPostContentsV1(final DEPost post, final View holder, final LayoutInflater inflater){
        try {
            JSONSafe json = new JSONSafe(post.getContentJSON());
            DETextView textView = (DETextView) holder.findViewById(R.id.album_title);
            final String postTitle = json.getString("postTitle");
            // While the upload runs, the title shows progress. Example: progress 42 gives
            // "<SENDING text>: 42%". The percent sign is passed as an argument so it needs no
            // escaping.
            if (post.getServiceStatus() == DEServiceStatus.EXCECUTING){
                textView.setText(String.format("%s: %d%s", holder.getContext().getResources().getString(R.string.SENDING), post.getUploadProgress(),"%"));
            } else if (postTitle.isEmpty()) {
                textView.setText(textView.getContext().getString(R.string.filter_post_album));
            } else {
                textView.setText(postTitle);
            }

            String imageURL = "";
            final JSONArray albumFiles = json.getJSONArray("files");

            // Picks the cover: the first file fills imageURL, and a later file flagged
            // isCoverPageImage replaces it and ends the loop. Example: [photo A, cover video B
            // with no thumbnail] ends with "pendingVideo". A file missing isCoverPageImage throws
            // and aborts the whole album row.
            for (int ix = 0; ix < albumFiles.length(); ix++) {
                JSONObject jsonObject = (JSONObject) albumFiles.get(ix);
                Boolean isCoverPageImage = jsonObject.getBoolean("isCoverPageImage");

                if (imageURL.isEmpty() || isCoverPageImage) {
                    // Videos use their thumbnailURL, because the media URL would be the video
                    // itself.
                    if (jsonObject.getString("mimeType").contains("video")) {
                        if (jsonObject.has("thumbnailURL") && !jsonObject.getString("thumbnailURL").isEmpty()) {
                            imageURL = jsonObject.getString("thumbnailURL");
                        } else {
                            // Sentinel for a video with no thumbnail yet; checked below to show a
                            // placeholder drawable instead of loading a URL.
                            imageURL = "pendingVideo";
                        }
                    } else {
                        imageURL = jsonObject.getString("mediaURL");
                    }

                    if (isCoverPageImage) {
                        break;
                    }
                }
            }

            DETextView countTextView = (DETextView) holder.findViewById(R.id.album_count);
            // The count includes every file, videos as well as images.
            countTextView.setText(String.valueOf(albumFiles.length()));

            View barBackground = holder.findViewById(R.id.album_title_background);
            View countBackground = holder.findViewById(R.id.album_count_background);
            ProgressBar progress = (ProgressBar) holder.findViewById(R.id.album_progress);

            ImageView uploadImage = (ImageView) holder.findViewById(R.id.album_image_cover);

            if (imageURL.equals("pendingVideo")) {
                uploadImage.setImageResource(R.drawable.de_tube_grey);
            } else {
                post.putInImageView(uploadImage, imageURL);
            }

            // The cover image's service status decides the overlay: COMPLETED shows the title bar,
            // and any other status shows the progress spinner instead.
            DEServiceStatus coverStatus = post.getAlbumCover().getServiceStatus();
            DELogger.info("bla","bla","Service Status:" + coverStatus);
            barBackground.setVisibility(coverStatus == DEServiceStatus.COMPLETED ? View.VISIBLE : View.GONE);
            progress.setVisibility(coverStatus == DEServiceStatus.COMPLETED ? View.GONE : View.VISIBLE);

            // While the post itself uploads, the count is hidden. Otherwise it appears only with a
            // completed cover and at least two files. Example: 1 file gives no badge.
            if (post.getServiceStatus() == DEServiceStatus.EXCECUTING) {
                countBackground.setVisibility(View.GONE );
                countTextView.setVisibility(View.GONE);
            } else {
                countBackground.setVisibility((coverStatus != DEServiceStatus.COMPLETED ||  albumFiles.length() <= 1) ? View.GONE : View.VISIBLE);
                countTextView.setVisibility((coverStatus != DEServiceStatus.COMPLETED || albumFiles.length() <= 1) ? View.GONE : View.VISIBLE);
            }

            final ViewGroup albumContent = (ViewGroup) holder.findViewById(R.id.album_content);
            // The post is stored on the view so the click listener reads its upload status at
            // click time. The files and title it opens were captured at bind time.
            albumContent.setTag(post);

            albumContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Activity activity = (Activity) view.getContext();
                        DEPost tmpPost = (DEPost) view.getTag();

                        // Taps are ignored while the album is still uploading.
                        if (tmpPost.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                            Intent intent = new Intent(activity.getApplicationContext(), DEAlbumListView.class);
                            // The file list goes to DEAlbumListView as its JSON string, so the
                            // receiving screen must parse it back.
                            intent.putExtra("albumFiles", albumFiles.toString());
                            intent.putExtra("postTitle", postTitle);
                            activity.startActivity(intent);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds a group header row carrying groupTitle with no date, then each field as a sibling row
     * in the same container, not nested inside the header.
     */
    private void prepareDiaryGroup(ViewGroup items, JSONObject group, Timestamp lastRead, LayoutInflater inflater) throws JSONException {
        View itemRow = inflater.inflate(R.layout.row_post_diary, items, false);
        prepareDiaryPostHeader(itemRow, group.getString("groupTitle"), "");
        items.addView(itemRow);
        JSONArray fields = group.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            prepareDiaryField(items, (JSONObject) fields.get(i), lastRead, inflater);
        }
    }

    /**
     * Adds a subject row, then all of its groups below it in the same container. If the subject's
     * name equals its level name, one "Série" line is shown. If they differ, "Série" and
     * "Disciplina" lines are shown. If the name is hidden, the generic diary title is shown.
     */
    private void prepareDiarySubject(ViewGroup items, JSONObject subject, Timestamp lastRead, LayoutInflater inflater, String postContentDate) throws JSONException {
        View itemRow = inflater.inflate(R.layout.row_post_diary_subject, items, false);
        // The subject row is added before it is filled, so a JSONException later leaves a partly
        // filled subject in the list.
        items.addView(itemRow);

        DETextView levelTextView = (DETextView) itemRow.findViewById(R.id.diary_subject_level_name);
        DETextView textView = (DETextView) itemRow.findViewById(R.id.diary_subject_name);

        if (subject.getBoolean("isSubjectNameDisplayed")) {
            String name = subject.getString("name");
            String levelName = subject.getString("levelName");
            if (name.equals(levelName)) {
                // Height 0 with weights lets the layout split the row: weight 0 collapses the
                // level line and weight 2 gives the name line the whole height.
                LinearLayout.LayoutParams levelNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2);
                levelTextView.setLayoutParams(levelNameParams);
                levelTextView.setText("");
                textView.setLayoutParams(nameParams);
                textView.setText("Série: " + name);
                textView.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // Equal weights of 1 split the height evenly, with the level text held against the
                // bottom and the name against the top so the two read as one block.
                LinearLayout.LayoutParams levelNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                levelTextView.setLayoutParams(levelNameParams);
                levelTextView.setText("Série: " + levelName);
                levelTextView.setGravity(Gravity.BOTTOM);
                textView.setLayoutParams(nameParams);
                textView.setText("Disciplina: " + name);
                textView.setGravity(Gravity.TOP);
            }
        } else {
            LinearLayout.LayoutParams levelNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2);
            levelTextView.setLayoutParams(levelNameParams);
            levelTextView.setText("");
            textView.setLayoutParams(nameParams);
            textView.setText(R.string.menu_diary);
            textView.setGravity(Gravity.CENTER_VERTICAL);
        }
        DETextView dateTextView = (DETextView) itemRow.findViewById(R.id.diary_subject_date);
        // An empty date is written as-is instead of being passed to DEDate for parsing.
        if (postContentDate.isEmpty()){
            dateTextView.setText(postContentDate);
        } else {
            dateTextView.setText(new DEDate(postContentDate).getDateFormatLocale(itemRow.getContext()));
        }

        JSONArray groups = subject.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            prepareDiaryGroup(items, (JSONObject) groups.get(i), lastRead, inflater);
        }
    }

    /**
     * V2 diary: the post header is hidden and each subject draws its own header. Every subject
     * shares the post-level postContentDate, and lastRead drives the bold highlighting of unread
     * fields.
     */
    private void prepareDiaryPostContentsV2(JSONObject postContents, Timestamp lastRead, View itemRow, LayoutInflater inflater) throws JSONException {
        View diaryPostHeader = itemRow.findViewById(R.id.diary_post_header);
        diaryPostHeader.setVisibility(View.GONE);
        ViewGroup items = (ViewGroup) itemRow.findViewById(R.id.post_diary_items);
        clearViewChildren(items);
        JSONArray subjects = postContents.getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++) {
            prepareDiarySubject(items, (JSONObject) subjects.get(i), lastRead, inflater, postContents.getString("postContentDate"));
        }
    }

    /**
     * Chooses a diary renderer by JSONVersion: 2 selects V2 with the post's read time, 1 or a
     * missing key selects V1, and anything else shows the unsupported row.
     */
    private void prepareDiaryPostContents(DEPost post, View itemRow, LayoutInflater inflater) {
        try {
            JSONObject postContents = post.getContentJSON();
            int jsonVersion = postContents.has("JSONVersion") ? postContents.getInt("JSONVersion") : 1;
            switch (jsonVersion) {
                case 2:
                    prepareDiaryPostContentsV2(postContents, post.getReadTimestamp(), itemRow, inflater);
                    break;
                case 1:
                    prepareDiaryPostContentsV1(postContents, itemRow, inflater);
                    break;
                default:
                    prepareDiaryPostContentsUnsuported(postContents, itemRow, inflater);
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes children from last to first; a null group is ignored so callers need not check the
     * findViewById result.
     */
    private void clearViewChildren(ViewGroup items) {
        if (items == null) return;
        for (int i = items.getChildCount() - 1; i >= 0; i--) {
            items.removeViewAt(i);
        }
    }

    /**
     * Builds a post row in two passes. First it inflates the content layout for the post type into
     * the cleared frame. Then it fills the shared frame, and then the content. Fillers look up ids
     * inside that inflated layout, so they must run after it. An unlisted post type gets an empty
     * frame and no filler.
     */
    private void preparePostView(View postView, DEPost post, LayoutInflater inflater) {
        ViewGroup items = (ViewGroup) postView.findViewById(R.id.post_contents_frame);
        // The row view is recycled across posts, so the previous post's content layout must go
        // before a new one is inflated.
        clearViewChildren(items);

        switch (post.getPostType()){
            case DEPost.POST_TYPE_ALBUM:
                items.addView(inflater.inflate(R.layout.row_post_album, items, false)); break;
            case DEPost.POST_TYPE_DIARY:
                items.addView(inflater.inflate(R.layout.row_post_diary, items, false)); break;
            case DEPost.POST_TYPE_FINANCE:
            // Finance and internal finance posts share a layout and a filler; the same holds for
            // news with class diary events, and for PDFs with test results and test contents.
            case DEPost.POST_TYPE_INTERNAL_FINANCE:
                items.addView(inflater.inflate(R.layout.row_post_finance, items, false)); break;
            case DEPost.POST_TYPE_SURVEY:
                items.addView(inflater.inflate(R.layout.row_post_survey, items, false)); break;
            case DEPost.POST_TYPE_MEAL:
                items.addView(inflater.inflate(R.layout.row_post_meal, items, false)); break;
            case DEPost.POST_TYPE_MEDICINE_RECORD:
                items.addView(inflater.inflate(R.layout.row_post_medicine, items, false)); break;
            case DEPost.POST_TYPE_ACCESS:
                items.addView(inflater.inflate(R.layout.row_post_access, items, false)); break;
            case DEPost.POST_TYPE_NEWS:
            case DEPost.POST_TYPE_CLASS_DIARY_EVENT:
                items.addView(inflater.inflate(R.layout.row_post_news, items, false)); break;
            case DEPost.POST_TYPE_PDF:
            case DEPost.POST_TYPE_TEST_RESULTS:
            case DEPost.POST_TYPE_TEST_CONTENTS:
                items.addView(inflater.inflate(R.layout.row_post_pdf, items, false)); break;
            case DEPost.POST_TYPE_TEXT:
                items.addView(inflater.inflate(R.layout.row_post_text, items, false)); break;
        }

        // Called between the two switches, so the author, schedule and status controls are set for
        // every post type, even one with no content layout.
        preparePostFrame(postView.getContext(), postView, post);

        switch (post.getPostType()) {
            case DEPost.POST_TYPE_ALBUM:
                prepareAlbumPostContents(post, postView, inflater); break;
            case DEPost.POST_TYPE_DIARY:
                prepareDiaryPostContents(post, postView, inflater); break;
            case DEPost.POST_TYPE_FINANCE:
            case DEPost.POST_TYPE_INTERNAL_FINANCE:
                prepareFinancePostContents(post, postView); break;
            case DEPost.POST_TYPE_SURVEY:
                prepareSurveyPostContents(post, postView, inflater); break;
            case DEPost.POST_TYPE_MEAL:
                prepareMealPostContents(post, postView, inflater); break;
            case DEPost.POST_TYPE_MEDICINE_RECORD:
                prepareMedicinePostContents(post, postView, inflater); break;
            case DEPost.POST_TYPE_ACCESS:
                prepareAccessPostContents(post, postView, inflater); break;
            case DEPost.POST_TYPE_NEWS:
            case DEPost.POST_TYPE_CLASS_DIARY_EVENT:
                prepareNewsPostContents(post, postView, inflater); break;
            case DEPost.POST_TYPE_PDF:
            case DEPost.POST_TYPE_TEST_RESULTS:
            case DEPost.POST_TYPE_TEST_CONTENTS:
                preparePDFPostContents(post, postView, inflater); break;
            case DEPost.POST_TYPE_TEXT:
                prepareTextPostContents(post, (DETextView) postView.findViewById(R.id.post_content_text)); break;
        }
    }

    /**
     * PDF post: shows the title and thumbnail. Tapping the thumbnail opens
     * "downloadedPDF<idPost>.pdf" from the download folder, downloading it first if it is not
     * there. Example: post 15 uses downloadedPDF15.pdf.
     */
    private void preparePDFPostContents(final DEPost post, final View view, LayoutInflater inflater){
        try {
            DETextView textView = (DETextView) view.findViewById(R.id.post_content_text);
            JSONSafe postJSON = new JSONSafe(post.getContentJSON());
            textView.setText(postJSON.getString("postTitle"));
            ImageView pdfThumbnail = (ImageView) view.findViewById(R.id.pdf_thumbnail);
            // Both URLs come from the nested "content" object rather than from the top level of
            // the post JSON.
            JSONSafe contentJSON = new JSONSafe(postJSON.getJSONObject("content"));
            String thumbnailURL = contentJSON.getString("thumbnailURL");
            final String fileURL = contentJSON.getString("fileURL");
            post.putInImageView(pdfThumbnail, thumbnailURL);

            pdfThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String downloadedPdfName = "downloadedPDF" + post.getIdPost() + ".pdf";
                        final File downloadedPdfFile = DEFileManager.doCreateDownloadFile(v.getContext(), downloadedPdfName, "application/pdf");

                        // A file already on disk is opened directly, with no new request.
                        if (downloadedPdfFile.exists()){
                            openPDF(v.getContext(), downloadedPdfFile);
                        } else {
                            (new DEServiceCallerFileGet((Activity)v.getContext(), fileURL, downloadedPdfFile){
                                @Override
                                public void onServiceFinished(DEServiceResponse response, JSONObject jsonResult) throws Exception {
                                    // Opens the file the service wrote once the download finishes.
                                    openPDF(activity, getDownloadedFile().getFile());
                                }

                                @Override
                                public JSONObject getInputServiceParameter() throws Exception {
                                    return null;
                                }
                            }).doExecute();
                        }
                    }
                });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * News post: the title comes from the JSON, the body from getContentText, and each attachment
     * becomes a thumbnail in the flow layout. Tapping a thumbnail opens the attachment viewer.
     */
    private void prepareNewsPostContents(DEPost post, View view, LayoutInflater inflater) {
        DETextView textViewTitle = (DETextView) view.findViewById(R.id.post_title);
        DETextView textViewContent = (DETextView) view.findViewById(R.id.post_content_text);
        FlowLayout thumbnailsFrame = (FlowLayout) view.findViewById(R.id.post_thumbnail_list);

        JSONSafe postJSON = new JSONSafe(post.getContentJSON());
        try {
            textViewTitle.setText(postJSON.getString("postTitle"));
            textViewContent.setText(post.getContentText());

            // Thumbnails are appended to the frame found in this row; the frame is not emptied
            // here first.
            for (final DENewsAttachment attachment : post.getAttachments()) {
                View thumbnailRow = inflater.inflate(R.layout.row_news_thumbnail, thumbnailsFrame, false);
                final ImageView thumbnail = (ImageView) thumbnailRow.findViewById(R.id.thumbnail);
                final ProgressBar thumbnailLoading = (ProgressBar) thumbnailRow.findViewById(R.id.thumbnail_loading);

                // The attachment is tagged on the thumbnail, while the click listener uses the
                // captured attachment directly.
                thumbnail.setTag(attachment);

                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachment.showInViewer((Activity) v.getContext());
                        // After asking the viewer to open, the spinner is set to the attachment's
                        // loading state; it is otherwise refreshed only when the row is bound
                        // again.
                        thumbnailLoading.setVisibility(attachment.isLoading() ? View.VISIBLE : View.GONE);
                    }
                });

                attachment.putThumbnailInImageView(thumbnail);
                thumbnailLoading.setVisibility(attachment.isLoading() ? View.VISIBLE : View.GONE);

                thumbnailsFrame.addView(thumbnailRow);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Access post: shows the short date from fields.date, then one row per timetable entry in a
     * cleared container.
     */
    private void prepareAccessPostContents(DEPost post, View itemRow, LayoutInflater inflater) {
        try {
            JSONObject postContents = post.getContentJSON();
            JSONObject postFields = postContents.getJSONObject("fields");
            DEDate dateTime = new DEDate(postFields.getString("date"));
            DETextView textView = (DETextView) itemRow.findViewById(R.id.access_date);
            textView.setText(dateTime.getDateFormatShort());
            ViewGroup items = (ViewGroup) itemRow.findViewById(R.id.access_items);

            clearViewChildren(items);
            JSONArray timetable = postFields.getJSONArray("timetable");
            for (int i = 0; i < timetable.length(); i++) {
                prepareAccessItem(items, (JSONObject) timetable.get(i), inflater);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One access row with a direction icon, location and time. E selects the enter icon, S the
     * exit icon and P the mobile entry icon; any other code keeps the layout's default icon.
     */
    private void prepareAccessItem(ViewGroup items, JSONObject accessItem, LayoutInflater inflater) {
        try {
            JSONSafe jsonSafe = new JSONSafe(accessItem);
            View itemRow = inflater.inflate(R.layout.row_post_access_item, items, false);

            ImageView iconImage = (ImageView) itemRow.findViewById(R.id.direction_icon);
            String direction = jsonSafe.getString("direction");
            switch (direction) {
                case "E":
                    iconImage.setImageResource(R.drawable.ic_enter);
                    break;
                case "S":
                    iconImage.setImageResource(R.drawable.ic_exit);
                    break;
                case "P":
                    iconImage.setImageResource(R.drawable.ic_enter_mobile);
                    break;
            }

            DETextView textView = (DETextView) itemRow.findViewById(R.id.access_location);
            textView.setText(jsonSafe.getString("location"));

            textView = (DETextView) itemRow.findViewById(R.id.access_time);
            textView.setText(jsonSafe.getString("time"));

            // Added last, so an exception leaves no partial access row.
            items.addView(itemRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Meal post: one day row for each mealWeekDays entry, in a container cleared first so
     * re-binding does not duplicate days.
     */
    private void prepareMealPostContents(DEPost post, View itemRow, LayoutInflater inflater) {
        try {
            JSONObject postContents = post.getContentJSON();
            ViewGroup items = (ViewGroup) itemRow.findViewById(R.id.post_meal_items);
            clearViewChildren(items);
            JSONArray mealWeekDays = postContents.getJSONArray("mealWeekDays");
            for (int i = 0; i < mealWeekDays.length(); i++) {
                prepareMealDay(items, (JSONObject) mealWeekDays.get(i), inflater);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One day row: the meal_of label plus the weekday name, the locale-formatted weekDate, and its
     * meal items. The row is added only after its items are built, so a failing day is skipped as
     * a whole.
     */
    private void prepareMealDay(ViewGroup items, JSONObject mealDayItem, LayoutInflater inflater) {
        try {
            JSONSafe jsonSafe = new JSONSafe(mealDayItem);
            View itemRow = inflater.inflate(R.layout.row_post_meal_day, items, false);

            DETextView textView = (DETextView) itemRow.findViewById(R.id.meal_day_name);
            textView.setText(items.getContext().getString(R.string.meal_of) +  " " + jsonSafe.getString("weekDay"));

            DEDate date = new DEDate(jsonSafe.getString("weekDate"));
            textView = (DETextView) itemRow.findViewById(R.id.meal_day_date);
            textView.setText(date.getDateFormatLocale(items.getContext()));

            ViewGroup itemsContainer = (ViewGroup) itemRow.findViewById(R.id.meal_day_items);
            JSONArray mealItems = jsonSafe.getJSONArray("mealItems");
            for (int i = 0; i < mealItems.length(); i++) {
                prepareMealItem(itemsContainer, (JSONObject) mealItems.get(i), inflater);
            }
            items.addView(itemRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One meal item row with name, time, a largeText body and an attachment link. Unlike the day
     * row, it is added before filling, so a failure part-way leaves a partial item visible.
     */
    private void prepareMealItem(ViewGroup items, JSONObject mealItem, LayoutInflater inflater) {
        try {
            View itemRow = inflater.inflate(R.layout.row_post_meal_item, items, false);
            items.addView(itemRow);

            DETextView mealNameTextView = (DETextView) itemRow.findViewById(R.id.meal_name);
            DETextView mealTimeTextView = (DETextView) itemRow.findViewById(R.id.meal_time);
            DETextView contentsTextView = (DETextView) itemRow.findViewById(R.id.meal_contents);
            DETextView fileNameTextView = (DETextView) itemRow.findViewById(R.id.attachment_file_name);
            ImageView thumbnailImageView = (ImageView) itemRow.findViewById(R.id.attachment_thumbnail);
            LinearLayout attachFrame = ((LinearLayout) itemRow.findViewById(R.id.attachment_frame));

            mealNameTextView.setText(mealItem.getString("mealItemName"));
            mealTimeTextView.setText(mealItem.getString("time"));
            JSONArray itemFields = mealItem.getJSONArray("fields");

            // Both extras start hidden and are shown only if a matching field exists; with
            // repeated field types, the last field of each type wins.
            contentsTextView.setVisibility(View.GONE);
            attachFrame.setVisibility(View.GONE);

            for (int i = 0; i < itemFields.length(); i++) {
                JSONObject field = (JSONObject) itemFields.get(i);
                String fieldType = field.getString("fieldType");
                if (fieldType.equals("largeText")) {
                    contentsTextView.setVisibility(View.VISIBLE);
                    contentsTextView.setText(field.getString("fieldContent"));
                } else if (fieldType.equals("attachment")) {
                    final JSONObject fieldContent = field.getJSONObject("fieldContent");
                    final String fileName = fieldContent.getString("fileName");
                    final String mediaURL = fieldContent.getString("mediaURL");
                    final String mimeType = fieldContent.getString("mimeType");
                    int idMediaContent = fieldContent.has("idMediaContent") ? fieldContent.getInt("idMediaContent") : 0;
                    String thumbnailURL = fieldContent.has("thumbnailURL") ? fieldContent.getString("thumbnailURL") : "";
                    // An image attachment without its own thumbnail uses the full media URL as its
                    // thumbnail.
                    if (thumbnailURL.isEmpty() && mimeType.contains("image")) {
                        thumbnailURL = mediaURL;
                    }

                    // A thumbnail is attempted only with a positive media id and a URL. It is read
                    // from the cached file under the DEMealThumbnail prefix, or else fetched once
                    // while the generic attachment icon shows.
                    if (idMediaContent > 0 && !thumbnailURL.isEmpty()) {
                        DEImage thumbnailImage = new DEImage();
                        thumbnailImage.setPrefix("DEMealThumbnail");
                        thumbnailImage.setIdMedia(idMediaContent);
                        if (thumbnailImage.loadHighResFromSD()) {
                            thumbnailImageView.setImageBitmap(thumbnailImage.getBitmapImage());
                        } else {
                            thumbnailImageView.setImageResource(R.drawable.ic_attachment);
                            // The downloadingThumbnail flag written into fieldContent stops a
                            // later bind that sees the same object from starting a second fetch.
                            if (!fieldContent.has("downloadingThumbnail")) {
                                fieldContent.put("downloadingThumbnail", true);
                                DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet((Activity) items.getContext(), thumbnailImage, thumbnailURL);
                                serviceCaller.setTag(fieldContent);
                                thumbnailImage.setServiceStatus(DEServiceStatus.EXCECUTING);
                                serviceCaller.doExecute();
                            }
                        }
                    }
                    attachFrame.setVisibility(View.VISIBLE);
                    fileNameTextView.setText(fileName);
                    attachFrame.setTag(fieldContent);
                    attachFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The local file is named by fileName in the download folder, so
                            // attachments sharing a name share one file.
                            final File file = DEFileManager.doCreateDownloadFile(v.getContext(), fileName, mimeType);
                            if (file.exists()) {
                                // PDFs open in a PDF viewer; any other type is loaded as an image
                                // and shown in the image viewer.
                                if (mimeType.contains("pdf")) {
                                    openPDF(v.getContext(), file);
                                } else {
                                    DEImage image = new DEImage();
                                    image.loadImageIfExists(file, 2000);
                                    image.showInImageViewer((Activity) v.getContext(), "com.zalrato.school.fundamental");
                                }
                            } else {
                                // When the file is missing, a toast is shown and the file is
                                // downloaded, and then the same PDF or image branch runs.
                                Toast.makeText(v.getContext(), R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();
                                new DEServiceCallerFileGet((Activity) v.getContext(), mediaURL, file){
                                    @Override
                                    public void onServiceFinished(DEServiceResponse response, JSONObject jsonResult) throws Exception {
                                        if (mimeType.contains("pdf")) {
                                            openPDF(activity, getDownloadedFile().getFile());
                                        } else {
                                            DEImage image = new DEImage();
                                            image.loadImageIfExists(file, 2000);
                                            image.showInImageViewer(activity, "com.zalrato.school.fundamental");
                                        }
                                    }

                                    @Override
                                    public JSONObject getInputServiceParameter() throws Exception {
                                        return null;
                                    }
                                }.doExecute();
                            }
                        }
                    });
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Joins the time strings with ", ". Example: ["08:00","14:00"] gives "08:00, 14:00"; an empty
     * array gives "", which the caller replaces with the whenever text.
     */
    private String bluidTimesString(JSONArray times) throws JSONException {
        String result = "";
        boolean first = true;
        for (int i = 0; i < times.length(); i++) {
            String timetext = times.getString(i);
            if (first) {
                result = timetext;
            } else {
                result += ", " + timetext;
            }
            first = false;
        }
        return result;
    }

    /**
     * Medicine post: shows the operation label, a "dose presentation of medicine" line, the
     * period, the administration times and an optional prescription image. An unknown operation
     * leaves the label as the layout has it.
     */
    private void prepareMedicinePostContents(DEPost post, View itemRow, LayoutInflater inflater) {
        try {
            Context context = itemRow.getContext();
            DETextView operationTextView = (DETextView) itemRow.findViewById(R.id.medicine_operation);
            DETextView nameTextView = (DETextView) itemRow.findViewById(R.id.medicine_name);
            DETextView periodTextView = (DETextView) itemRow.findViewById(R.id.medicine_period);
            DETextView timesTextView = (DETextView) itemRow.findViewById(R.id.medicine_times);
            DETextView noPictureText = (DETextView) itemRow.findViewById(R.id.medicine_no_picture);
            ImageView prescriptionImage = (ImageView) itemRow.findViewById(R.id.medicine_prescription);
            JSONObject postContent = post.getContentJSON();
            String operation = postContent.getString("operation");
            switch (operation) {
                case "MEDICINE_CREATE":
                    operationTextView.setText(R.string.medicine_create_operation); break;
                case "MEDICINE_UPDATE":
                    operationTextView.setText(R.string.medicine_update_operation); break;
                case "MEDICINE_DELETE":
                    operationTextView.setText(R.string.medicine_remove_operation); break;
                case "MEDICINE_ADMINISTRATION":
                    operationTextView.setText(R.string.medicine_administration_operation); break;
            }
            String dose = postContent.getString("dose");
            String presentationName = postContent.getString("presentationName");
            String of = context.getString(R.string.medicine_of);
            String medicineName = postContent.getString("medicineName");
            // Example: dose "5", presentation "ml" and medicine "X" give "5 ml <medicine_of> X".
            nameTextView.setText(String.format("%s %s %s %s", dose, presentationName, of, medicineName));
            DEDate startDate = new DEDate(postContent.getString("startDate"));
            DEDate endDate = new DEDate(postContent.getString("endDate"));
            // An administration is a single event, so only the start date is shown; other
            // operations show "start - end".
            if (operation.equals("MEDICINE_ADMINISTRATION")) {
                periodTextView.setText(startDate.getDateFormatLocale(context));
            } else {
                periodTextView.setText(String.format("%s - %s", startDate.getDateFormatLocale(context), endDate.getDateFormatLocale(context)));
            }
            String times = bluidTimesString(postContent.getJSONArray("times"));
            if (times.equals("")){
                times = context.getString(R.string.medicine_whenever);
            }
            timesTextView.setText(times);

            String prescriptionURL = postContent.has("mediaURL") ? postContent.getString("mediaURL") : "";
            if (!prescriptionURL.equals("")) {
                noPictureText.setVisibility(View.GONE);
                prescriptionImage.setVisibility(View.VISIBLE);
                // The prescription is loaded through the post, and getAlbumCover is then read as
                // the image that holds it.
                post.putInImageView(prescriptionImage, prescriptionURL);
                final DEImage image = post.getAlbumCover();
                // The tap-to-enlarge listener is attached only if the bitmap was already loaded at
                // bind time; otherwise the image becomes tappable only on a later bind.
                if (image.hasBitmap()) {
                    prescriptionImage.setTag(image);
                    prescriptionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DEImage image = (DEImage) v.getTag();
                            image.showInImageViewer((Activity)v.getContext(), "com.zalrato.school.fundamental");
                        }
                    });
                }
            } else {
                prescriptionImage.setVisibility(View.GONE);
                noPictureText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a question row, followed by either a radio group of its options or a text answer field,
     * both enabled only when the question is.
     */
    private void prepareSurveyQuestion(DESurveyQuestion question, ViewGroup items, LayoutInflater inflater) {
        View row = inflater.inflate(R.layout.row_survey_question, items, false);
        DETextView textView = (DETextView) row.findViewById(R.id.survey_question);
        textView.setText(question.getQuestionText());
        items.addView(row);

        if (question.isOption()) {
            View optionsView = inflater.inflate(R.layout.row_survey_options, items, false);
            RadioGroup optionsGroup = (RadioGroup) optionsView.findViewById(R.id.survey_options_group);
            optionsGroup.setEnabled(question.isEnabled());
            optionsGroup.removeAllViews();
            for (DESurveyOption surveyOption : question.getOptions()) {
                RadioButton radioButton = new RadioButton(items.getContext());
                radioButton.setText(surveyOption.getOption());
                radioButton.setChecked(surveyOption.getSelected());
                radioButton.setEnabled(question.isEnabled());
                // Ids follow 2000 + question sort * 50 + option sort, so RadioGroup can tell
                // buttons apart. Example: question 3, option 2 gives 2152. Ids stay distinct
                // across questions only while option sort values stay below 50.
                radioButton.setId(2000 + question.getSortField() * 50 + surveyOption.getSortField());
                radioButton.setTag(surveyOption);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = 20;
                params.topMargin = 20;
                // The typeface is created from the asset file again for every button.
                radioButton.setTypeface(Typeface.createFromAsset(items.getContext().getAssets(), "GothamRnd-Light.otf"));
                optionsGroup.addView(radioButton, params);
            }
            items.addView(optionsView);
        } else {
            View answerView = inflater.inflate(R.layout.row_survey_answer, items, false);
            DEEditText editText = (DEEditText) answerView.findViewById(R.id.survey_answer);
            editText.setEnabled(question.isEnabled());
            editText.setText(question.getAnswer().getAnswer());
            editText.setTag(question.getAnswer());
            // On focus, the field is recorded as the current input of the hosting screen; this
            // cast requires the context to be a DETimelineView.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        DETimelineView tmp = (DETimelineView) v.getContext();
                        tmp.currentInputFocus = (DEEditText) v;
                    }
                }
            });
            items.addView(answerView);
        }
    }

    /**
     * Opens a PDF through a FileProvider content Uri, using the package name as authority and
     * granting read access. On any exception, such as a file outside the provider's paths or no
     * handler, it retries with a file Uri through a chooser.
     */
    private void openPDF(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
            intent.setDataAndType(contentUri,"application/pdf");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
        } catch (Exception e){
            intent.setDataAndType(Uri.fromFile(file),"application/pdf");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_pdf)));
        }
    }

    /**
     * Survey post: reads the survey from the post's loaded data and fills the title, status,
     * optional description, optional attachment, one block per question and the report button.
     */
    private void prepareSurveyPostContents(DEPost post, View itemRow, LayoutInflater inflater) {
        try {
            DESurveyDocument surveyDocument = (DESurveyDocument) post.getLoadedData();
            DETextView titleTextView = (DETextView) itemRow.findViewById(R.id.survey_title);
            titleTextView.setText(surveyDocument.getTitle());

            DETextView statusTextView = (DETextView) itemRow.findViewById(R.id.survey_status);
            statusTextView.setText(surveyDocument.getStatusText(itemRow.getContext()));

            DETextView surveyText = (DETextView) itemRow.findViewById(R.id.survey_text);
            String surveyTextStr = surveyDocument.getDescription();
            if (surveyTextStr != null && !surveyTextStr.isEmpty()){
                surveyText.setText(surveyTextStr);
                surveyText.setVisibility(View.VISIBLE);
            } else {
                surveyText.setVisibility(View.GONE);
            }

            String surveyAttachmentURL = surveyDocument.getAttachmentURL();
            ImageView attachmentImageView = (ImageView) itemRow.findViewById(R.id.survey_attachment);
            // The image is bound even when there is no attachment URL, and the view is then
            // hidden.
            surveyDocument.putInImageView(attachmentImageView);
            attachmentImageView.setTag(surveyDocument);
            if (surveyAttachmentURL != null && !surveyAttachmentURL.isEmpty()){
                attachmentImageView.setVisibility(View.VISIBLE);
                attachmentImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DESurveyDocument tmpSurveyDocument = (DESurveyDocument) v.getTag();
                        // Downloaded survey PDFs are cached as "enquete_<idSurveyDocument>.pdf"
                        // and reused once present.
                        String downloadedPdfName = "enquete_" + tmpSurveyDocument.getIdSurveyDocument() + ".pdf";
                        final File downloadedPdfFile = DEFileManager.doCreateDownloadFile(v.getContext(), downloadedPdfName, "application/pdf");

                        if (downloadedPdfFile.exists()){
                            openPDF(v.getContext(), downloadedPdfFile);
                        } else {
                            (new DEServiceCallerFileGet((Activity)v.getContext(), tmpSurveyDocument.getAttachmentURL(), downloadedPdfFile){
                                @Override
                                public void onServiceFinished(DEServiceResponse response, JSONObject jsonResult) throws Exception {
                                    openPDF(activity, getDownloadedFile().getFile());
                                }

                                @Override
                                public JSONObject getInputServiceParameter() throws Exception {
                                    return null;
                                }
                            }).doExecute();
                        }
                    }
                });
            } else {
                attachmentImageView.setVisibility(View.GONE);
            }

            // Question blocks are appended to survey_questions; the container is not emptied here
            // first.
            LinearLayout items = (LinearLayout) itemRow.findViewById(R.id.survey_questions);
            for (DESurveyQuestion question : surveyDocument.getQuestions()) {
                prepareSurveyQuestion(question, items, inflater);
            }

            DEButton reportButton = (DEButton) itemRow.findViewById(R.id.survey_report_button);
            reportButton.setTag(surveyDocument);
            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSurveyReport((DESurveyDocument)v.getTag(), v.getContext());
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void openSurveyReport(DESurveyDocument surveyDocument, Context mContext){
        try {
            String userData = String.format("{\"registerCode\": \"%s\", \"password\": \"%s\", \"idSurveyDocument\": %d}",
                    DEUserPreferences.getRegisterCode(mContext),
                    DEUserPreferences.getPassword(mContext),
                    surveyDocument.getIdSurveyDocument());
            String userDataBase64 = Base64.encodeToString(userData.getBytes("UTF-8"), Base64.DEFAULT);
            Intent i = new Intent(Intent.ACTION_VIEW);

            String url = "https://app.school-portal.example/fundamental/escola/#/surveyReport/" + userDataBase64;
            i.setData(Uri.parse(url));
            mContext.startActivity(i);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the row kind from the item's class: DEPost gives 1, DEDate gives 2, and anything
     * else gives 0, the loading row. A recycled view is reused only when this kind matches
     * getItemViewType. Loading rows need no binding.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int type = 0;
        Object item = getItem(position);

        if (item != null) {
            if (item instanceof DEPost)
                type = 1;
            else if (item instanceof DEDate)
                type = 2;
        }

        // Re-inflates when the computed kind and getItemViewType differ, so a view from one pool
        // is never bound as another kind.
        if ((convertView == null) || (type != getItemViewType(position))) {
            switch(type) {
                case 0:
                    convertView = inflater.inflate(R.layout.row_loading_posts, parent, false);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.row_post, parent, false);
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.row_post_date, parent, false);
                    break;
            }
        }

        switch(type) {
            case 1:
                preparePostView(convertView, (DEPost) item, inflater);
                break;
            case 2:
                prepareDateView(convertView, (DEDate) item);
                break;
        }

        return convertView;
    }

    /**
     * The text view is null-checked, so a layout without post_date is left as it is.
     */
    private void prepareDateView(View dateView, DEDate date){
        DETextView textView = (DETextView) dateView.findViewById(R.id.post_date);
        if (textView != null) {
            textView.setText(date.getDateFormatLocale(dateView.getContext()));
        }
    }

    /**
     * Finance post: title, formatted date, the first field's content as the message, and up to
     * three action buttons. An empty fields array throws on get(0) and stops filling at that
     * point.
     */
    private void prepareFinancePostContents(DEPost post, View itemRow) {
        try {
            JSONSafe postContents = new JSONSafe(post.getContentJSON());

            DETextView text = (DETextView) itemRow.findViewById(R.id.header_text_view);
            String title = postContents.getString("postTitle");
            text.setText(title);
            text = (DETextView) itemRow.findViewById(R.id.header_date);
            String contentDate = postContents.getString("postContentDate");
            DEDate postDate = new DEDate(contentDate);
            text.setText(postDate.getDateFormat());
            JSONArray fields = postContents.getJSONArray("fields");
            JSONObject financeMessage = (JSONObject) fields.get(0);
            text = (DETextView) itemRow.findViewById(R.id.financial_message);
            text.setText(financeMessage.getString("fieldContent"));
            JSONArray actions = postContents.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                prepareActionButton((JSONObject) actions.get(i), itemRow, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the action URL to whatever app handles ACTION_VIEW; no handler is checked for first.
     */
    private void openFinanceLink(Context context, String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Shows the action at index 0, 1 or 2 on its matching button; index 3 and above have no button
     * and are skipped.
     */
    private void prepareActionButton(JSONObject action, View itemRow, int index) throws Exception{
        Button button0 = (Button) itemRow.findViewById(R.id.action_button0);
        Button button1 = (Button) itemRow.findViewById(R.id.action_button1);
        Button button2 = (Button) itemRow.findViewById(R.id.action_button2);
        // Hidden once, before the first action, so every action keeps its button.
        if (index == 0) {
            button0.setVisibility(View.INVISIBLE);
            button1.setVisibility(View.INVISIBLE);
            button2.setVisibility(View.INVISIBLE);
        }
        Button button = null;
        switch(index) {
            case 0:
                button = (Button) itemRow.findViewById(R.id.action_button0); break;
            case 1:
                button = (Button) itemRow.findViewById(R.id.action_button1); break;
            case 2:
                button = (Button) itemRow.findViewById(R.id.action_button2); break;
        }
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(action.getString("actionName"));
            // The action object is stored on the button so the click reads actionValue at tap
            // time.
            button.setTag(action);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject action = (JSONObject) v.getTag();
                        String link = action.getString("actionValue");
                        openFinanceLink(v.getContext(), link);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows a two-entry dialog. The entries are added in order, so index 0 is remove and starts
     * the confirmation; cancel just closes.
     */
    private void showPostOptions(final DEPost tmpPost, final Context tmpContext) {

        final String removeOption = tmpContext.getResources().getString(R.string.remove_post);
        final String cancelOption = tmpContext.getResources().getString(R.string.cancel);

        AlertDialog.Builder listDialog = new AlertDialog.Builder(tmpContext);
        final DEActionsAdapter adapter = new DEActionsAdapter();

        adapter.clearActions();
        adapter.addAction(removeOption,R.drawable.ic_action_discard_dark);
        adapter.addAction(cancelOption,R.drawable.ic_action_cancel_dark);

        listDialog.setTitle(tmpContext.getResources().getString(R.string.choose_option));
        listDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    confirmRemovePost(tmpPost, tmpContext);
                }
            }
        });

        listDialog.show();
    }

    /**
     * Asks for confirmation; the negative handler is empty, so declining only closes the dialog.
     */
    private void confirmRemovePost(final DEPost tmpPost, final Context tmpContext2) {
        DEWindowHelper.showDialogConfirm(tmpContext2, tmpContext2.getResources().getString(R.string.msg_confirm_post_remove),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        removePost(tmpPost, tmpContext2);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
    }

    /**
     * Starts removal through DEPostRemover with the shared holder, then refreshes the list right
     * away, before the removal's outcome is known.
     */
    private void removePost(DEPost tmpPost, final Context tmpContext) {
        new DEPostRemover((Activity) tmpContext, this.timelineHolder, tmpPost).doExecute();
        notifyDataSetChanged();
    }

    /**
     * Fills the parts every post row shares: schedule line, timeline name and image, author, time,
     * unread badge, and the error, options and busy controls.
     */
    private void preparePostFrame(Context context, View holder, DEPost post){

        Timestamp scheduleTo = post.getScheduleTo();
        DETextView scheduleText = (DETextView) holder.findViewById(R.id.scheduleText);

        if (scheduleTo != null) {
            // The "dd/MM/yyyy HH:mm" pattern is applied in the device's default locale and time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String scheduleDate = sdf.format(scheduleTo.getTime());
            scheduleText.setText(context.getString(R.string.scheduledTo) + " " + scheduleDate);
            scheduleText.setVisibility(View.VISIBLE);
        } else {
            scheduleText.setVisibility(View.GONE);
        }

        ((TextView) holder.findViewById(R.id.timeline_name)).setText(post.getTimelineName());

        // The image view is updated only when the post's timeline is found in the holder;
        // otherwise it keeps its current image.
        ImageView timelineImage = (ImageView) holder.findViewById(R.id.timeline_image);
        this.prepareTimelineImage(post, timelineImage);

        ((TextView) holder.findViewById(R.id.post_author)).setText(post.getAuthor().getName());
        ((TextView) holder.findViewById(R.id.post_time)).setText(post.getFormatedTime(context));
        // The unread badge on the next line is shown for any post not yet read.
        showAuthorImage((ImageView) holder.findViewById(R.id.author_image), post);
        ((ImageView) holder.findViewById(R.id.new_post_image)).setVisibility(post.isRead() ? View.GONE : View.VISIBLE);

        final ImageButton btnOptions = (ImageButton) holder.findViewById(R.id.post_options);
        final ImageButton btnError = (ImageButton) holder.findViewById(R.id.post_error);
        final ProgressBar posting = (ProgressBar) holder.findViewById(R.id.post_busy);
        // The error button retries the failed work. A created album restarts its uploader, kept as
        // the post's tag. A created text post is recorded again. A removal is run again. Other
        // combinations do nothing.
        btnError.setTag(post);
        btnError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DEPost tmpPost = (DEPost) v.getTag();

                switch (tmpPost.getOperation()){
                    case OPERATION_CREATE :
                        switch (tmpPost.getPostType()){
                            case DEPost.POST_TYPE_ALBUM:
                                DEAlbumUploader albumUploader = (DEAlbumUploader) tmpPost.getTag();
                                albumUploader.startUpload();
                                notifyDataSetChanged();
                                break;
                            case DEPost.POST_TYPE_TEXT:
                                new DEPostRecorder((Activity)v.getContext(), tmpPost).doExecute();
                                notifyDataSetChanged();
                                break;
                        }
                        break;
                    case OPERATION_REMOVE:
                        new DEPostRemover((Activity)v.getContext(), DEFeedAdapter.this.timelineHolder, tmpPost).doExecute();
                        notifyDataSetChanged();
                        break;
                }
            }
        });

        // An error state wins: only the retry button shows. Otherwise options appear for editable
        // posts, and a busy post hides options and shows the spinner.
        if (post.getServiceStatus() == DEServiceStatus.ERROR) {
            btnError.setVisibility(View.VISIBLE);
            posting.setVisibility(View.GONE);
            btnOptions.setVisibility(View.GONE);
        } else {
            btnError.setVisibility(View.GONE);
            if (post.canEdit()) {
                btnOptions.setVisibility(View.VISIBLE);
                btnOptions.setTag(post);
                btnOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DEPost tmpPost = (DEPost) v.getTag();
                        if (tmpPost != null)
                            showPostOptions(tmpPost, v.getContext());
                    }
                });
            } else {
                btnOptions.setVisibility(View.GONE);
            }

            // Checked after canEdit, so a busy editable post still hides its options button.
            if (post.isBusy()){
                btnOptions.setVisibility(View.GONE);
                posting.setVisibility(View.VISIBLE);
            } else {
                posting.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the post's timeline by id in the holder and lets it draw its own image.
     */
    private void prepareTimelineImage(DEPost post, ImageView imageView) {
        DETimeline timeline = this.timelineHolder.getTimelineById(post.getIdTimeline());
        if (timeline != null) {
            timeline.putTimelineImageInView(imageView);
        }
    }

    /**
     * Text posts show only the post's content text.
     */
    private void prepareTextPostContents(DEPost post, TextView contents) {
        contents.setText(post.getContentText());
    }
}
