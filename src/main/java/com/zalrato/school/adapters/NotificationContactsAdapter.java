package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DENotificationContact;
import com.zalrato.school.models.DENotificationMessageList;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.views.DENotificationView;

/**
 * Contacts list of the messages screen (messages version "v2"). Rows are: search at 0, the
 * contact-type buttons at 1 while internal messages are enabled, then the school's contacts, then
 * a loading row while isLoading. The search text is kept in the contacts search slot.
 */
public class NotificationContactsAdapter extends DESearchAndLoadAdapter {
    /**
     * Contact rows use the types 0–10, one per scope, so these rows are never recycled as
     * contacts.
     */
    private static final int TYPE_CONTACT_TYPE = 11;
    private static final int TYPE_SEARCH = 12;
    private static final int TYPE_LOADING = 13;

    private static final int SELECTED_COLOR = 0xFFE3F2FD;

    private DENotificationContact selectedItem = null;

    public NotificationContactsAdapter(DESchool school) {
        this.school = school;
        this.searchType = DESchool.SEARCH_NOTIFICATION_CONTACT;
    }

    /**
     * The search row, plus the contact-type row while internal messages are enabled.
     */
    private int getHeaderCount() {
        return school.isInternalMessagesEnabled() ? 2 : 1;
    }

    @Override
    public int getCount() {
        int count = school.getNotificationContacts().size() + getHeaderCount();
        if (isLoading) {
            count++;
        }
        return count;
    }

    /**
     * Returns the contact at position, or null for the header and loading rows.
     */
    @Override
    public Object getItem(int position) {
        int index = position - getHeaderCount();
        if (index >= 0 && index < school.getNotificationContacts().size()) {
            return school.getNotificationContacts().get(index);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the types of NotificationV3ContactsAdapter too, which go up to 13.
        return 14;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_SEARCH;
        }
        if (position == 1 && school.isInternalMessagesEnabled()) {
            return TYPE_CONTACT_TYPE;
        }
        Object object = getItem(position);
        if (object == null) {
            return TYPE_LOADING;
        }
        switch (((DENotificationContact) object).getScope()) {
            case "School":
                return 0;
            case "Class":
                return 1;
            case "Student":
                return 2;
            case "Direct":
                return 3;
            case "Group":
                return 4;
            case "ExternalChannel":
                return 5;
            case "StudentChannel":
                return 7;
            case "Subject":
                return 8;
            case "Course":
                return 9;
            case "Subsidiary":
                return 10;
            // ResponsibleChannel and unknown scopes share the default row.
            default:
                return 6;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (position == 0) {
            return getSearchView(convertView, parent, inflater);
        }
        if (position == 1 && school.isInternalMessagesEnabled()) {
            return getContactTypeButtonView(convertView, parent, inflater, true);
        }
        Object object = getItem(position);
        if (object == null) {
            return getLoadingView(convertView, parent, inflater);
        }
        switch (((DENotificationContact) object).getScope()) {
            case "School":
                return getSchoolView(convertView, parent, inflater, object);
            case "Class":
                return getClassView(convertView, parent, inflater, object);
            case "Student":
                return getStudentView(convertView, parent, inflater, object);
            case "Direct":
                return getDirectView(convertView, parent, inflater, object);
            case "Group":
                return getGroupView(convertView, parent, inflater, object);
            case "ExternalChannel":
                return getExternalChannelView(convertView, parent, inflater, object);
            case "Subject":
                return getSubjectView(convertView, parent, inflater, object);
            case "Course":
                return getCourseView(convertView, parent, inflater, object);
            case "Subsidiary":
                return getSubsidiaryView(convertView, parent, inflater, object);
            default:
                return getDeafaulView(convertView, parent, inflater, object);
        }
    }

    /**
     * Buttons that choose which messages the contacts list holds, each with its unread count.
     * showAll adds a button for all messages. A tap stores the choice as the school's messages
     * filter and reloads the contacts.
     */
    protected View getContactTypeButtonView(View convertView, ViewGroup parent, LayoutInflater inflater, boolean showAll) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_notification_contact_type, parent, false);
        }
        Context context = parent.getContext();

        DETextView allButton = (DETextView) convertView.findViewById(R.id.contact_type_all);
        allButton.setVisibility(showAll ? View.VISIBLE : View.GONE);
        prepareContactTypeButton(allButton, context.getString(R.string.contact_type_all), "All");
        prepareContactTypeButton((DETextView) convertView.findViewById(R.id.contact_type_public),
                String.format("%s (%d)", context.getString(R.string.contact_type_public), school.getPublicMessageCount()), "Public");
        prepareContactTypeButton((DETextView) convertView.findViewById(R.id.contact_type_private),
                String.format("%s (%d)", context.getString(R.string.contact_type_private), school.getPrivateMessageCount()), "Private");
        prepareContactTypeButton((DETextView) convertView.findViewById(R.id.contact_type_external),
                String.format("%s (%d)", context.getString(R.string.contact_type_external), school.getExternalMessageCount()), "External");

        return convertView;
    }

    private void prepareContactTypeButton(DETextView button, String text, final String filter) {
        button.setText(text);
        // The current filter is drawn as a token. No filter at all means all messages.
        String currentFilter = school.getMessagesFilter().isEmpty() ? "All" : school.getMessagesFilter();
        button.setBackgroundResource(filter.equals(currentFilter) ? R.drawable.filter_token_shape : 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                school.setMessagesFilter(filter);
                ((DENotificationView) v.getContext()).reloadContacts();
            }
        });
    }

    /**
     * One contact row: name, the scope's extra line, image, favorite mark, unread count and
     * selection.
     */
    private View getContactView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        DENotificationContact contact = (DENotificationContact) object;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_notification_contact, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.notification_item_name)).setText(contact.getName());
        ((TextView) convertView.findViewById(R.id.notification_item_class)).setText(contact.getExtraInfo(parent.getContext()));
        contact.putInImageView((ImageView) convertView.findViewById(R.id.notification_student_image));
        convertView.findViewById(R.id.notification_favorite).setVisibility(contact.isFavorite() ? View.VISIBLE : View.GONE);

        updateUnreadDisplay(convertView, contact.getUnreadCount());
        setSelection(convertView, contact);
        return convertView;
    }

    protected View getSchoolView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    protected View getClassView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    protected View getStudentView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    protected View getDirectView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    protected View getGroupView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    protected View getExternalChannelView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    protected View getSubjectView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    protected View getCourseView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    protected View getSubsidiaryView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    /**
     * Channels of students and responsibles, and any scope without a view of its own.
     */
    protected View getDeafaulView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        return getContactView(convertView, parent, inflater, object);
    }

    /**
     * Shows the count in the row's notification_count, hidden at 0.
     */
    protected void updateUnreadDisplay(View view, int unreadCount) {
        TextView count = (TextView) view.findViewById(R.id.notification_count);
        count.setText(String.valueOf(unreadCount));
        count.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Highlights the row of the selected contact, compared by reference.
     */
    protected void setSelection(View view, DENotificationContact contact) {
        view.setBackgroundColor(contact == selectedItem ? SELECTED_COLOR : 0x00FFFFFF);
    }

    public DENotificationContact getSelectedItem() {
        return selectedItem;
    }

    /**
     * null clears the selection.
     */
    public void setSelectedItem(DENotificationContact contact) {
        this.selectedItem = contact;
    }

    /**
     * Index of the selected contact in the school's contacts, or -1 when none is selected.
     */
    public int getSelectedIndex() {
        return school.getNotificationContacts().indexOf(selectedItem);
    }

    /**
     * An index outside the contacts clears the selection.
     */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < school.getNotificationContacts().size()) {
            selectedItem = school.getNotificationContacts().get(index);
        } else {
            selectedItem = null;
        }
    }

    public void setSchool(DESchool school) {
        this.school = school;
        notifyDataSetChanged();
    }

    /**
     * Sets the favorite mark of the selected contact.
     */
    public void setFavorite(boolean favorite) {
        if (selectedItem != null) {
            selectedItem.setFavorite(favorite);
            notifyDataSetChanged();
        }
    }

    /**
     * The message list of the selected contact, or null when none is selected.
     */
    public DENotificationMessageList getCurrentMessageList() {
        return (selectedItem != null) ? selectedItem.getMessageList() : null;
    }
}
