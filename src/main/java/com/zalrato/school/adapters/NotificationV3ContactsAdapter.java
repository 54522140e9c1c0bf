/*
 * Extends the contact list adapter with a layout used when the school's messages version is "v3";
 * for any other version each overridden method here defers to the parent. In v3 the list starts
 * with a search row, adds a row of contact-type buttons while search is active, then one row per
 * contact, and ends with a loading row while isLoading is set. getCount, getItem, getItemViewType
 * and getView each compute the same offset (1, or 2 with search active) so that positions line up.
 * The contact's scope string picks both the row builder and the view type.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.school.R;
import com.zalrato.school.models.DENotificationContact;
import com.zalrato.school.models.DESchool;

public class NotificationV3ContactsAdapter extends NotificationContactsAdapter {
    /**
     * View types for the non-contact rows, kept above the contact scope types 0 to 10 so they
     * never share a recycled row with a contact.
     */
    private static final int VIEW_BUTTONS = 11;
    private static final int VIEW_SEARCH = 12;
    private static final int VIEW_OTHER = 13;

    public NotificationV3ContactsAdapter(DESchool school) {
        super(school);
    }

    /**
     * Example: 5 contacts with search active and loading gives 5 + 2 + 1 = 8 rows; with neither,
     * it gives 5 + 1 = 6.
     */
    @Override
    public int getCount() {
        if(school.getMessagesVersion().equals("v3")) {
            int count = school.getNotificationContacts().size();
            int extra = 1;
            if (this.school.isSearchActive()){
                extra = 2;
            }
            if (this.isLoading){
                return count + extra + 1;
            }else{
                return count  + extra;
            }
        }else{
            return super.getCount();
        }
    }

    /**
     * Header and loading rows get a fresh placeholder Object, so callers can tell them from
     * contacts with instanceof; other positions subtract the offset. With search active, position
     * 4 returns contact index 2, and with 5 contacts while loading, position 7 is the placeholder.
     */
    @Override
    public Object getItem(int position) {
        if(school.getMessagesVersion().equals("v3")) {
            int extra = 1;
            if (this.school.isSearchActive()){
                extra = 2;
            }
            if (position == 0 || (extra == 2 && position == 1) || (this.isLoading && position == school.getNotificationContacts().size() + extra)) {
                // criar um item alvo
                return new Object();
            }
            return school.getNotificationContacts().get(position - extra);
        }else{
            return super.getItem(position);
        }
    }

    /**
     * Each scope gets its own type so that a recycled row keeps a layout built for that scope.
     * ResponsibleChannel, StudentChannel and unknown scopes share type 6, matching getView, which
     * builds all three with the default row. Among placeholders, position 0 is the search row,
     * position 1 is the buttons row while searching, and the loading row falls to VIEW_OTHER.
     */
    @Override
    public int getItemViewType(int position) {
        if (school.getMessagesVersion().equals("v3")) {
            Object object = getItem(position);
            if (object instanceof DENotificationContact) {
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
                    case "ResponsibleChannel":
                        return 6;
                    case "StudentChannel":
                        return 7;
                    case "Subject":
                        return 8;
                    case "Course":
                        return 9;
                    case "Subsidiary":
                        return 10;
                    // An unknown scope shares the default row, as in the parent.
                    default:
                        return 6;

                }
            }else{
                if(position == 0) {
                    return VIEW_SEARCH;
                }else if(position == 1 && school.isSearchActive()) {
                    return VIEW_BUTTONS;
                }
            }
            return VIEW_OTHER;
        }
        else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Second line chosen in order: name3 and name2 joined by a slash when name3 is non-empty and
     * the subject count is above 1, else name2 when non-empty, else the class name. For example
     * name3 "X", name2 "Y" and 2 subjects give "X/Y"; with 1 subject the line shows "Y". The two
     * text views are used without a null check, while the image views are checked.
     */
    @Override
    protected View getStudentView(View convertView, ViewGroup parent, LayoutInflater inflater, Object object) {
        DENotificationContact contact = (DENotificationContact) object;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_notification_student_header, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.notification_item_name);
        textView.setText(contact.getName());

        textView = convertView.findViewById(R.id.notification_item_class);

        if (!contact.getName3().isEmpty() && contact.getSubjectCount() > 1) {
            textView.setText(String.format("%s/%s", contact.getName3(), contact.getName2()));
        } else if (!contact.getName2().isEmpty()) {
            textView.setText(contact.getName2());
        } else {
            textView.setText(contact.getClassName());
        }

        ImageView imageView = convertView.findViewById(R.id.notification_student_image);
        if(imageView != null){
            contact.putInImageView(imageView);
        }

        imageView = convertView.findViewById(R.id.notification_favorite);
        if(imageView != null) {
            imageView.setVisibility(contact.isFavorite() ? View.VISIBLE : View.GONE);
        }

        // Unread count and selection state are reapplied through inherited helpers, because a
        // recycled row still carries the previous contact's values.
        updateUnreadDisplay(convertView, contact.getUnreadCount());

        setSelection(convertView, contact);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(school.getMessagesVersion().equals("v3")) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int extra = 1;
            if (this.school.isSearchActive()){
                extra = 2;
            }

            // The loading row sits at contact count plus offset, the same index getItem treats as
            // a placeholder; the search and buttons rows are checked after it.
            if (this.isLoading && position == school.getNotificationContacts().size() + extra) {
                return getLoadingView(convertView, parent, inflater);
            }

            if (position == 0) {
                return getSearchView(convertView, parent, inflater);
            }else if(position == 1 && this.school.isSearchActive()){
                return getContactTypeButtonView(convertView, parent, inflater, true);
            }
            Object object = getItem(position);

            // Scope dispatch mirrors getItemViewType: both channel scopes and any unknown scope
            // use the default row.
            if (object instanceof DENotificationContact) {
                String scope = ((DENotificationContact) object).getScope();
                switch (scope) {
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
                    case "ResponsibleChannel":
                        return getDeafaulView(convertView, parent, inflater, object);
                    case "StudentChannel":
                        return getDeafaulView(convertView, parent, inflater, object);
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
        }else{
            return super.getView(position, convertView, parent);
        }
        return null;
    }
}
