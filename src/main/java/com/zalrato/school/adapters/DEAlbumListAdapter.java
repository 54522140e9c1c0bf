/*
 * Backs a list of albums whose first row becomes an editing header whenever the host screen's
 * album mode is MODE_CREATE. In that mode every album row sits one position lower, and position 0
 * holds a schedule header and a title field. Those two widgets report back through listeners into
 * the adapter's timelines, date, time and title fields, which the host reads through the getters.
 * The context passed in must be the DEAlbumListView that owns the list, because the mode checks
 * cast it. The remove button on each album row asks for confirmation before dropping the album and
 * redrawing.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.models.DEAlbum;
import com.zalrato.school.models.DETimeline;
import com.zalrato.school.views.DEAlbumListView;
import com.zalrato.school.views.DEPostScheduleHeader;

import java.util.ArrayList;

public class DEAlbumListAdapter extends BaseAdapter {
    private Context context = null;

    /**
     * The header row's listeners fill these fields as the user edits, so they keep the last values
     * entered rather than values read back from the views.
     */
    private ArrayList<DETimeline> timelines=  new ArrayList<DETimeline>();
    private String albumTitle;
    private DEDate date = new DEDate();
    private DETime time = new DETime();

    private ArrayList<DEAlbum>  albumList = null;

    public DEAlbumListAdapter(Context context)
    {
        this.context = context;
        this.albumList = new ArrayList<DEAlbum>();
    }

    public ArrayList<DETimeline> getTimelines() {
        return timelines;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public DEDate getDate() {
        return date;
    }

    public DETime getTime() {
        return time;
    }

    /**
     * True only while the host reports MODE_CREATE. This is the mode that adds the header row and
     * shows the remove buttons.
     */
    private boolean isEditing()
    {
        DEAlbumListView albumView = ((DEAlbumListView)context);
        return albumView.getAlbumMode() == DEAlbumListView.MODE_CREATE;

    }

    /**
     * True only while the host reports MODE_CREATING. It is used just to skip clearing images on
     * recycled rows.
     */
    private boolean isCreating()
    {
        DEAlbumListView albumView = ((DEAlbumListView)context);
        return albumView.getAlbumMode() == DEAlbumListView.MODE_CREATING;

    }

    @Override
    public int getCount() {
        // For example, three albums in MODE_CREATE give four rows: the header plus the three
        // albums.
        if(isEditing())
            return albumList.size() + 1;
        else
            return albumList.size();
    }

    @Override
    public Object getItem(int i) {

        // Position 0 is the header and has no album, so a placeholder object is returned for it;
        // positions after it map to album i-1.
        if(isEditing()) {
            if(i == 0)
                return new Object();
            else
                return albumList.get(i-1);
        }
        else
            return albumList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header layout and type 1 is an album row, matching the two layouts
        // inflated in getView.
        if(isEditing() && position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        if(convertView == null){
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if( type == 0) {
                convertView = li.inflate(R.layout.row_album_edit_header, parent, false);
            }
            else {
                convertView = li.inflate(R.layout.row_album, parent, false);
            }
        }
        else if(type == 1 && convertView.getTag() != null ) {

            // A recycled album row still carries its previous album as its tag. Outside both
            // editing modes, that album's image is cleared and its status reset to UNKNOWN before
            // the row is rebound.
            if(!isEditing() && !isCreating()) {
                DEAlbum album = (DEAlbum) convertView.getTag();
                album.getImage().clearImage();
                album.getImage().setServiceStatus(DEServiceStatus.UNKNOWN);
            }
        }

        if( type == 0){

            fillItemTypeHeader(convertView);
        }

        if(type == 1){

            fillItemTypeAlbum(position, convertView);
        }

        return convertView;
    }

    private void fillItemTypeHeader(View convertView)
    {
        DEPostScheduleHeader scheduleHeader = (DEPostScheduleHeader) convertView.findViewById(R.id.postScheduleHeader);

        // The listener is set again on every bind, replacing the previous one, so only one
        // listener reports changes.
        scheduleHeader.setListener(new DEPostScheduleHeader.DEPostScheduleHeaderListener() {

            @Override
            public void onChangeTimelines(ArrayList<DETimeline> timelines) {

                DEAlbumListAdapter.this.timelines = timelines;

            }

            @Override
            public void onChangeDateTime(DEDate date, DETime time) {

                DEAlbumListAdapter.this.date = date;
                DEAlbumListAdapter.this.time = time;

            }

        });

        DEEditText e =  (DEEditText) convertView.findViewById(R.id.edit_album_title);
        // The tag marks an edit field that already has a watcher. Without it, each rebind of a
        // recycled header would stack another watcher onto the same field.
        if (e.getTag(R.id.edit_album_title) == null) {
        e.setTag(R.id.edit_album_title, Boolean.TRUE);
        e.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                albumTitle = s.toString();
            }
        });
        }

    }

    private void fillItemTypeAlbum(int position, View convertView){

        // getItem already accounts for the header offset, so the position can be passed as is.
        DEAlbum album = (DEAlbum) getItem(position);
        convertView.setTag(album);

        LinearLayout removeButton = (LinearLayout) convertView.findViewById(R.id.remove_button);
        removeButton.setTag(album);
        // The album is read from the button's tag at click time, so a recycled row removes the
        // album it currently shows.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DEAlbum tmpAlbum = (DEAlbum)view.getTag();
                removeAlbum(tmpAlbum);
            }


        });
        removeButton.setVisibility(isEditing() ? View.VISIBLE : View.GONE);

        ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.album_progress);
        ImageView image = (ImageView)convertView.findViewById(R.id.album_image_cover);
        album.putInImageView(image);

        DEServiceStatus status = album.getImage().getServiceStatus();
        // The cover appears only once the image service reports COMPLETED. The spinner stays
        // visible until then, and also while a video is still downloading.
        image.setVisibility(status == DEServiceStatus.COMPLETED ? View.VISIBLE : View.GONE);
        progress.setVisibility(status == DEServiceStatus.COMPLETED && !album.isDownloadingVideo() ? View.GONE : View.VISIBLE);

        ImageView videoBallImageView = (ImageView)convertView.findViewById(R.id.video_ball);

        // The video marker needs both a mime type containing "video" and a finished conversion.
        videoBallImageView.setVisibility(album.getMimeType().contains("video") && album.isVideoConverted() ? View.VISIBLE : View.GONE);
    }

    private void removeAlbum(final DEAlbum tmpAlbum)
    {
        String message = context.getResources().getString(R.string.msg_confirm_remove_image);

        // Only the positive button changes anything; the negative handler is empty, so cancelling
        // leaves the list as it is.
        DEWindowHelper.showDialogConfirm(context, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // ArrayList.remove(Object) drops the first element equal to this album, and the
                // redraw then removes its row.
                DEAlbumListAdapter.this.albumList.remove(tmpAlbum);
                DEAlbumListAdapter.this.notifyDataSetChanged();
            }
        },new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }


    public final ArrayList<DEAlbum> getAlbumList() {
        return albumList;
    }

    /**
     * The given list becomes the backing list itself, and later edits through getAlbumList or
     * addAlbumList change it directly.
     */
    public final void setAlbumList(ArrayList<DEAlbum> albumList) {
        this.albumList = albumList;
        this.notifyDataSetChanged();
    }

    public final void addAlbumList(DEAlbum album)
    {
        this.albumList.add(album);

        this.notifyDataSetChanged();

    }

}
