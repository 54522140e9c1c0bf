/*
 * Loads notification contacts from the "notifications" service in one of two modes chosen at
 * construction. A full load uses getMessageGroups and pages through contacts using the school's
 * current search, filter and favorites setting. A push update uses getMessageGroupsUpdates and
 * sends only the filter and the school's notification timestamp. Apart from the filter, which is
 * read when the request is built, every request value is captured in the constructor. When the
 * JsonNode reply is OK, its "data" goes to DESchool.loadNotificationContacts.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DESchool;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONObject;

public class DENotificationContactsLoader extends DEServiceCaller {

    private boolean isForPush;
    private String registerCode;
    private String password;
    private DESchool school;
    private String timestamp;
    private String searchTerm;
    private int pageSize;
    private int pageOffset;
    private boolean isClassicMode;
    private boolean addContacts;
    private boolean filterFavorites;

    public DENotificationContactsLoader(DEServiceFragment.ServiceCallback serviceCallback, Activity activity, DESchool school, boolean isForPush, boolean isClassicMode, boolean isFilterFavorites) {
        super(serviceCallback, activity, "notifications", (!isForPush ? "getMessageGroups" : "getMessageGroupsUpdates"));
        this.timestamp = school.getNotificationTimestamp();
        this.isForPush = isForPush;
        this.registerCode = DEUserPreferences.getRegisterCode(activity);
        this.password = DEUserPreferences.getPassword(activity);
        this.school = school;
        this.searchTerm = school.getCurrentSearch(DESchool.SEARCH_NOTIFICATION_CONTACT);
        this.pageSize = 20;
        // The offset is the number of contacts already loaded, so the next page starts after them.
        // For example, with 40 contacts loaded and a pageSize of 20, the request asks for contacts
        // from position 40 onward.
        this.pageOffset = school.getNotificationContacts().size() == 0 ? 0 : school.getNotificationContacts().size();
        this.isClassicMode = isClassicMode;
        this.timestamp = school.getNotificationTimestamp();
        // The addContacts flag is true only when the school has no senders yet.
        this.addContacts = school.getSenders().size() == 0;
        this.useJackson = true;
        this.filterFavorites = isFilterFavorites;
    }

    public boolean isForPushNotification() {
        return this.isForPush;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject params = new JSONObject();

        params.put("registerCode", this.registerCode);
        params.put("password", this.password);

        if (this.isForPush) {
            params.put("filter", school.getMessagesFilter());
            params.put("timestamp", this.timestamp);
        } else {
            params.put("pageSize", this.pageSize);
            String filter = school.getMessagesFilter();
            // In paged mode, a null or empty filter is left out of the request; push mode puts the
            // filter without this check.
            if (filter != null && !filter.isEmpty()) {
                params.put("filter", filter);
            }
            params.put("pageOffset", this.pageOffset);
            params.put("searchTerm", this.searchTerm);
            params.put("addContacts", this.addContacts);

            params.put("extraOffset", 0);
            params.put("classicMode", this.isClassicMode);
            params.put("filterFavorites", this.filterFavorites);
        }

        return params;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JsonNode jsonResult) throws Exception {
        if (serviceResponse.isResponseOk()) {
            school.loadNotificationContacts(jsonResult.get("data"));
        }
    }

    @Override
    protected String getServiceAddress() {
        return "https://api.example/services/school/notifications";
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputParameters) throws Exception {
    }
}
