/* Part of the stand-in for the school backend, which can't be had (see Backend.java): NotificationsService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service class "notifications" (messages, their groups and schedules) and the four message calls of "school".
 * Conversations are "notificationInboxes", messages "notificationMessages" (read confirmations per login in readBy,
 * views in views, favourites in favoriteBy), schedules "notificationSchedules". Every inbox carries an idChannel,
 * the only destination key a schedule keeps. An inbox's changeSequence grows on each change; it is the
 * currentTimestamp that getMessageGroupsUpdates compares with.
 */
public class NotificationsService {

    private static final int MESSAGE_PAGE_SIZE = 30;
    private static final int SCHEDULE_PAGE_SIZE = 40;
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DIGITS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    static void register(Backend backend) {
        backend.register("notifications", "getMessageGroups", call -> getMessageGroups(call, false));
        backend.register("notifications", "getMessageGroupsUpdates", call -> getMessageGroups(call, true));
        backend.register("notifications", "sendNotification", NotificationsService::sendNotification);
        backend.register("notifications", "forwardNotification", NotificationsService::forwardNotification);
        backend.register("notifications", "checkNotificationMediaStatus",
                NotificationsService::checkNotificationMediaStatus);
        backend.register("notifications", "whoDidNotViewNotification", NotificationsService::whoDidNotViewNotification);
        backend.register("notifications", "getStudentChannelDetails", NotificationsService::getStudentChannelDetails);
        backend.register("notifications", "getResponsibleChannelDetails",
                NotificationsService::getResponsibleChannelDetails);
        backend.register("notifications", "changeNotificationMessageFavorite",
                NotificationsService::changeNotificationMessageFavorite);
        backend.register("notifications", "getNotificationSchedules", NotificationsService::getNotificationSchedules);
        backend.register("notifications", "setNotificationSchedule", NotificationsService::setNotificationSchedule);
        backend.register("notifications", "deleteNotificationSchedule",
                NotificationsService::deleteNotificationSchedule);
        backend.register("school", "confirmReadNotifications", NotificationsService::confirmReadNotifications);
        backend.register("school", "getNotificationMessages", NotificationsService::getNotificationMessages);
        backend.register("school", "removeNotification", NotificationsService::removeNotification);
        backend.register("school", "whoViewedNotification", NotificationsService::whoViewedNotification);
    }

    /** Unread messages of the login over all its conversations (the main menu's notificationCount). */
    public static int unreadCount(Call call) {
        int count = 0;
        for (JsonNode inbox : call.store.list("notificationInboxes")) {
            if (isVisible(call, inbox)) {
                count += unreadCount(call, inbox);
            }
        }
        return count;
    }

    // ---- message groups ----

    /** getMessageGroups (a page, searched and filtered) and getMessageGroupsUpdates (the groups changed since). */
    private static JsonNode getMessageGroups(Call call, boolean isForPush) {
        sendDueSchedules(call);
        String searchTerm = call.params.path("searchTerm").asText("").toLowerCase();
        int since = isForPush ? parseInt(call.params.path("timestamp").asText()) : 0;
        String filter = call.params.path("filter").asText("");
        List<ObjectNode> groups = new ArrayList<>();
        int currentTimestamp = 0;
        Map<String, Integer> unreadByKind = new LinkedHashMap<>(Map.of("Public", 0, "Private", 0, "External", 0));
        for (JsonNode inbox : call.store.list("notificationInboxes")) {
            currentTimestamp = Math.max(currentTimestamp, inbox.path("changeSequence").asInt());
            if (!isVisible(call, inbox)) {
                continue;
            }
            unreadByKind.merge(kind(inbox), unreadCount(call, inbox), Integer::sum);
            if (isForPush && inbox.path("changeSequence").asInt() <= since
                    || !filter.isEmpty() && !filter.equalsIgnoreCase("all") && !filter.equals(kind(inbox))) {
                continue;
            }
            ObjectNode group = messageGroup(call, inbox);
            if (!isForPush && (!(group.path("name").asText() + " " + group.path("turma").asText() + " "
                    + group.path("aluno").asText()).toLowerCase().contains(searchTerm)
                    || call.params.path("filterFavorites").asBoolean() && !group.path("isFavorite").asBoolean())) {
                continue;
            }
            groups.add(group);
        }
        groups.sort((a, b) -> b.path("timestamp").asText().compareTo(a.path("timestamp").asText()));
        if (!isForPush) {
            int offset = Math.min(call.params.path("pageOffset").asInt(), groups.size());
            groups = groups.subList(offset, Math.min(offset + call.params.path("pageSize").asInt(20), groups.size()));
        }

        JsonNode school = call.store.root().path("school");
        ObjectNode data = call.object();
        data.put("currentTimestamp", String.valueOf(currentTimestamp));
        data.putArray("messageGroups").addAll(groups);
        ArrayNode contacts = data.putArray("contacts");
        for (JsonNode professional : call.store.list("professionals")) {
            contacts.add(sender(call, professional, false));
        }
        for (JsonNode responsible : call.store.list("responsibles")) {
            contacts.add(sender(call, responsible, true));
        }
        data.put("enableSchedule", school.path("enableSchedule").asBoolean());
        data.put("enableSendAudio", school.path("enableSendAudio").asBoolean());
        data.put("canRemove", call.login.path("isPrincipal").asBoolean());
        data.put("messagesVersion", school.path("messagesVersion").asText("v2"));
        data.put("isInternalMessagesEnabled", school.path("isInternalMessagesEnabled").asBoolean());
        data.putObject("notificationByScope").put("publicMessages", unreadByKind.get("Public"))
                .put("privateMessages", unreadByKind.get("Private"))
                .put("externalMessages", unreadByKind.get("External"));
        return data;
    }

    /** The contact-type filter an inbox falls under: messages to many (Public), external channels, or Private. */
    private static String kind(JsonNode inbox) {
        switch (inbox.path("scope").asText()) {
            case "School":
            case "Class":
                return "Public";
            case "ExternalChannel":
                return "External";
            default:
                return "Private";
        }
    }

    /** «MessageGroup» of an inbox as the login sees it; names come from the school, class or person it is about. */
    private static ObjectNode messageGroup(Call call, JsonNode inbox) {
        Store store = call.store;
        ObjectNode group = call.object();
        group.put("idNotificationInbox", inbox.path("idNotificationInbox").asInt());
        group.put("scope", inbox.path("scope").asText());
        group.put("idClass", inbox.path("idClass").asInt());
        group.put("idStudent", inbox.path("idStudent").asInt());
        group.put("idReferenceOrigin", inbox.path("idReferenceOrigin").asInt());
        group.put("idChannel", inbox.path("idChannel").asInt());
        group.put("channelType", inbox.path("channelType").asText());
        String name = inbox.path("name").asText();
        String turma = "";
        String aluno = "";
        String role = "";
        JsonNode person = null;
        switch (inbox.path("scope").asText()) {
            case "School":
                name = store.root().path("school").path("name").asText();
                break;
            case "Class":
                name = className(store, inbox.path("idClass").asInt());
                turma = name;
                break;
            case "Student":
                person = store.find("students", "idStudent", inbox.path("idStudent").asInt());
                name = person.path("name").asText();
                aluno = name;
                turma = classNames(store, person);
                break;
            case "Direct":
            case "ResponsibleChannel":
                person = byReference(store, inbox.path("idReferenceOrigin").asInt());
                name = person.path("name").asText();
                role = role(store, person);
                List<String> classes = new ArrayList<>();
                List<String> students = new ArrayList<>();
                for (JsonNode student : studentsOf(store, person.path("idResponsible").asInt())) {
                    students.add(student.path("name").asText());
                    classes.add(classNames(store, student));
                }
                turma = String.join(", ", classes);
                aluno = String.join(", ", students);
                break;
            default:
                break;
        }
        group.put("name", name);
        group.put("turma", turma);
        group.put("aluno", aluno);
        group.put("role", role);
        if (person != null) {
            group.put("gender", person.path("gender").asText("F"));
            group.put("thumbnailURL", SchoolService.mediaUrl(call, person.path("idMedia").asInt()));
            group.put("idMedia", person.path("idMedia").asInt());
        } else {
            group.put("idMedia", 0);
        }
        String timestamp = "";
        boolean isFavorite = false;
        for (JsonNode message : messages(store, inbox)) {
            String messageTimestamp = timestamp(message);
            if (messageTimestamp.compareTo(timestamp) > 0) {
                timestamp = messageTimestamp;
            }
            isFavorite |= contains(message.path("favoriteBy"), me(call));
        }
        group.put("unreadCount", unreadCount(call, inbox));
        group.put("timestamp", timestamp);
        group.put("isFavorite", isFavorite);
        return group;
    }

    /** Whether the login takes part in the conversation: staff see the school, their classes and their students'. */
    private static boolean isVisible(Call call, JsonNode inbox) {
        Store store = call.store;
        switch (inbox.path("scope").asText()) {
            case "Class":
                return myClasses(call).contains(inbox.path("idClass").asInt());
            case "Student":
                return isMyStudent(call, store.find("students", "idStudent", inbox.path("idStudent").asInt()));
            case "Direct":
            case "ResponsibleChannel":
                JsonNode person = byReference(store, inbox.path("idReferenceOrigin").asInt());
                if (!person.has("idResponsible")) {
                    return true;
                }
                for (JsonNode student : studentsOf(store, person.path("idResponsible").asInt())) {
                    if (isMyStudent(call, student)) {
                        return true;
                    }
                }
                return false;
            case "Group":
                return contains(inbox.path("idProfessionals"), me(call));
            default:
                return true;
        }
    }

    /** The people a message in the inbox is meant for, as «Sender»s. */
    private static List<ObjectNode> recipients(Call call, JsonNode inbox) {
        Store store = call.store;
        List<ObjectNode> recipients = new ArrayList<>();
        switch (inbox.path("scope").asText()) {
            case "School":
                for (JsonNode responsible : store.list("responsibles")) {
                    recipients.add(sender(call, responsible, true));
                }
                break;
            case "Class":
            case "Student":
                Set<Integer> added = new HashSet<>();
                for (JsonNode student : store.list("students")) {
                    if (inbox.path("scope").asText().equals("Class")
                            ? contains(student.path("classes"), inbox.path("idClass").asInt())
                            : student.path("idStudent").asInt() == inbox.path("idStudent").asInt()) {
                        for (JsonNode kinship : store.list("kinships")) {
                            if (kinship.path("idStudent").asInt() == student.path("idStudent").asInt()
                                    && added.add(kinship.path("idResponsible").asInt())) {
                                recipients.add(sender(call, store.find("responsibles", "idResponsible",
                                        kinship.path("idResponsible").asInt()), true));
                            }
                        }
                    }
                }
                break;
            case "Direct":
            case "ResponsibleChannel":
                JsonNode person = byReference(store, inbox.path("idReferenceOrigin").asInt());
                recipients.add(sender(call, person, person.has("idResponsible")));
                break;
            case "Group":
                for (JsonNode idProfessional : inbox.path("idProfessionals")) {
                    recipients.add(sender(call, store.find("professionals", "idProfessional", idProfessional.asInt()),
                            false));
                }
                break;
            default:
                break;
        }
        return recipients;
    }

    /** «Sender» of a professional or a responsible. */
    private static ObjectNode sender(Call call, JsonNode person, boolean isResponsible) {
        ObjectNode sender = call.object();
        int id = person.path(isResponsible ? "idResponsible" : "idProfessional").asInt();
        sender.put("id", id);
        sender.put("isResponsible", isResponsible);
        sender.put("isPrincipal", !isResponsible && person.path("isPrincipal").asBoolean());
        sender.put("isMe", !isResponsible && id == me(call));
        sender.put("name", person.path("name").asText());
        sender.put("role", role(call.store, person));
        sender.put("gender", person.path("gender").asText("F"));
        sender.put("thumbnailURL", SchoolService.mediaUrl(call, person.path("idMedia").asInt()));
        sender.put("idMedia", person.path("idMedia").asInt());
        return sender;
    }

    /** A professional's role name; a responsible's kinships, e.g. "Mãe de Pedro Henrique Alves". */
    static String role(Store store, JsonNode person) {
        if (!person.has("idResponsible")) {
            ObjectNode role = store.find("professionalRoles", "idProfessionalRole",
                    person.path("idProfessionalRole").asInt());
            return role == null ? "" : role.path("name").asText();
        }
        List<String> kinships = new ArrayList<>();
        for (JsonNode kinship : store.list("kinships")) {
            if (kinship.path("idResponsible").asInt() == person.path("idResponsible").asInt()) {
                kinships.add(kinshipName(store, kinship) + " de "
                        + store.find("students", "idStudent", kinship.path("idStudent").asInt()).path("name").asText());
            }
        }
        return String.join(", ", kinships);
    }

    // ---- messages ----

    private static JsonNode getNotificationMessages(Call call) {
        sendDueSchedules(call);
        ObjectNode inbox = call.store.find("notificationInboxes", "idNotificationInbox",
                call.params.path("idNotificationInbox").asInt());
        String search = call.params.path("search").asText("").toLowerCase();
        int before = call.params.path("messagesBefore").asInt();
        int after = call.params.path("messagesAfter").asInt();
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode message : messages(call.store, inbox)) {
            int id = message.path("idNotification").asInt();
            if (message.path("contents").asText().toLowerCase().contains(search)
                    && (before == 0 || id < before) && (after == 0 || id > after)) {
                found.add(message);
            }
        }
        found.sort((a, b) -> a.path("idNotification").asInt() - b.path("idNotification").asInt());
        // Newer messages come from the oldest on; otherwise the latest page before the cursor.
        List<JsonNode> page = after > 0 ? found.subList(0, Math.min(MESSAGE_PAGE_SIZE, found.size()))
                : found.subList(Math.max(0, found.size() - MESSAGE_PAGE_SIZE), found.size());
        ObjectNode data = call.object();
        ArrayNode notifications = data.putArray("notifications");
        for (JsonNode message : page) {
            notifications.add(message(call, message));
        }
        data.put("serviceStatus", "COMPLETED");
        return data;
    }

    /** «Message» as the login sees it. */
    private static ObjectNode message(Call call, JsonNode stored) {
        ObjectNode message = call.object();
        message.put("idNotification", stored.path("idNotification").asInt());
        message.put("idNotificationInbox", stored.path("idNotificationInbox").asInt());
        message.put("mimeType", stored.path("mimeType").asText());
        message.put("idMedia", stored.path("idMedia").asInt());
        message.put("date", stored.path("date").asText());
        message.put("time", stored.path("time").asText());
        message.put("isRead", isRead(call, stored));
        message.put("contents", stored.path("contents").asText());
        message.put("viewCount", stored.path("views").size());
        message.put("originalFileName", stored.path("originalFileName").asText());
        message.put("mediaURL", SchoolService.mediaUrl(call, stored.path("idMedia").asInt()));
        message.put("thumbnailURL", thumbnailUrl(call, stored.path("idMedia").asInt()));
        message.put("canRemove", canRemove(call, stored));
        message.put("isFavorite", contains(stored.path("favoriteBy"), me(call)));
        message.put("fromID", stored.path("fromID").asInt());
        message.put("isFromResponsible", stored.path("isFromResponsible").asBoolean());
        return message;
    }

    private static JsonNode sendNotification(Call call) throws ServiceException {
        ObjectNode data = call.data();
        ObjectNode inbox = findInbox(call.store, data.path("sendScope").asText(), data.path("idClass").asInt(),
                data.path("idStudent").asInt(), data.path("idReferenceDestination").asInt(),
                data.path("idChannel").asInt());
        if (inbox == null) {
            throw new ServiceException("ER33", "Destino da mensagem não encontrado");
        }
        String mimeType = data.path("mimeType").asText();
        int idMedia = 0;
        if (data.hasNonNull("schoolFileName")) {
            idMedia = SchoolService.addMedia(call, mimeType, data.path("schoolFileName").asText());
            if (data.hasNonNull("thumbnailFileName")) {
                call.store.find("media", "idMedia", idMedia)
                        .put("thumbnailFilePath", data.path("thumbnailFileName").asText());
            }
            if (mimeType.startsWith("video/")) {
                // A video is converted after its upload; a status check asked for later finds it done.
                call.store.find("media", "idMedia", idMedia).put("isConverting", true);
            }
        }
        ObjectNode message = addMessage(call, inbox, me(call), mimeType,
                mimeType.equals("text/plain") ? data.path("bytes").asText() : "",
                data.path("originalFileName").asText(""), idMedia);
        ObjectNode result = call.object();
        result.put("idNotification", message.path("idNotification").asInt());
        result.put("idMedia", idMedia);
        result.put("mediaURL", SchoolService.mediaUrl(call, idMedia));
        result.put("thumbnailURL", thumbnailUrl(call, idMedia));
        result.put("mediaStatus", message.path("mediaStatus").asText());
        result.put("canRemove", true);
        return result;
    }

    /** Copies the message, with its media, into every destination conversation once. */
    private static JsonNode forwardNotification(Call call) {
        Store store = call.store;
        ObjectNode data = call.data();
        JsonNode original = store.find("notificationMessages", "idNotification", data.path("idNotification").asInt());
        Map<Integer, ObjectNode> inboxes = new LinkedHashMap<>();
        List<ObjectNode> found = new ArrayList<>();
        if (data.path("forwardToSchool").asBoolean()) {
            found.add(findInbox(store, "School", 0, 0, 0, 0));
        }
        for (JsonNode idClass : data.path("classes")) {
            found.add(findInbox(store, "Class", idClass.asInt(), 0, 0, 0));
        }
        for (JsonNode idStudent : data.path("students")) {
            found.add(findInbox(store, "Student", 0, idStudent.asInt(), 0, 0));
        }
        for (JsonNode idReference : data.path("directDestinations")) {
            found.add(findInbox(store, "Direct", 0, 0, idReference.asInt(), 0));
        }
        for (String channels : new String[] {"groups", "externalChannels"}) {
            for (JsonNode idChannel : data.path(channels)) {
                found.add(findInbox(store, "", 0, 0, 0, idChannel.asInt()));
            }
        }
        for (JsonNode channel : data.path("responsibleChannels")) {
            found.add(findInbox(store, "", 0, 0, 0, channel.path("idChannel").asInt()));
        }
        for (ObjectNode inbox : found) {
            if (inbox != null) {
                inboxes.put(inbox.path("idNotificationInbox").asInt(), inbox);
            }
        }
        for (ObjectNode inbox : inboxes.values()) {
            addMessage(call, inbox, me(call), original.path("mimeType").asText(), original.path("contents").asText(),
                    original.path("originalFileName").asText(), original.path("idMedia").asInt());
        }
        return null;
    }

    private static JsonNode checkNotificationMediaStatus(Call call) {
        ArrayNode data = call.array();
        for (JsonNode id : call.params.path("noficationIds")) {
            ObjectNode message = call.store.find("notificationMessages", "idNotification", id.asInt());
            if (message == null) {
                continue;
            }
            int idMedia = message.path("idMedia").asInt();
            ObjectNode media = call.store.find("media", "idMedia", idMedia);
            if (media != null) {
                media.remove("isConverting");
            }
            message.put("mediaStatus", mediaStatus(call.store, idMedia));
            ObjectNode status = data.addObject();
            status.put("idNotification", id.asInt());
            status.put("thumbnailURL", thumbnailUrl(call, idMedia));
            status.put("mediaURL", SchoolService.mediaUrl(call, idMedia));
            status.put("mediaStatus", message.path("mediaStatus").asText());
        }
        return data;
    }

    /** Marks the messages read by the login (and viewed by it); answers the ids now read. */
    private static JsonNode confirmReadNotifications(Call call) {
        ObjectNode data = call.object();
        ArrayNode read = data.putArray("notificationsRead");
        for (JsonNode id : call.params.path("notificationsRead")) {
            ObjectNode message = call.store.find("notificationMessages", "idNotification", id.asInt());
            if (message == null || message.path("removed").asBoolean()) {
                continue;
            }
            if (!isRead(call, message)) {
                message.withArray("readBy").add(me(call));
                message.withArray("views").addObject().put("id", me(call)).put("isResponsible", false)
                        .put("timestamp", LocalDateTime.now().format(TIMESTAMP));
                touch(call.store, inbox(call.store, message));
            }
            read.add(id.asInt());
        }
        return data;
    }

    private static JsonNode removeNotification(Call call) throws ServiceException {
        ObjectNode message = call.store.find("notificationMessages", "idNotification",
                call.params.path("idNotification").asInt());
        if (!canRemove(call, message)) {
            throw new ServiceException("ER33", "Usuário não possui permissão para remover esta mensagem");
        }
        message.put("removed", true);
        touch(call.store, inbox(call.store, message));
        return null;
    }

    private static JsonNode whoViewedNotification(Call call) {
        JsonNode message = call.store.find("notificationMessages", "idNotification",
                call.params.path("idNotification").asInt());
        ObjectNode data = call.object();
        ArrayNode viewers = data.putArray("whoViewedList");
        for (JsonNode view : message.path("views")) {
            boolean isResponsible = view.path("isResponsible").asBoolean();
            viewers.add(sender(call, isResponsible
                    ? call.store.find("responsibles", "idResponsible", view.path("id").asInt())
                    : call.store.find("professionals", "idProfessional", view.path("id").asInt()), isResponsible));
        }
        return data;
    }

    /** The recipients of the message's conversation that have no view of it (the sender left out). */
    private static JsonNode whoDidNotViewNotification(Call call) {
        JsonNode message = call.store.find("notificationMessages", "idNotification",
                call.params.path("idNotification").asInt());
        ObjectNode data = call.object();
        ArrayNode viewers = data.putArray("whoDidNotViewList");
        for (ObjectNode recipient : recipients(call, inbox(call.store, message))) {
            int id = recipient.path("id").asInt();
            boolean isResponsible = recipient.path("isResponsible").asBoolean();
            boolean hasViewed = !isResponsible && contains(message.path("readBy"), id)
                    || id == message.path("fromID").asInt()
                    && isResponsible == message.path("isFromResponsible").asBoolean();
            for (JsonNode view : message.path("views")) {
                hasViewed |= view.path("id").asInt() == id && view.path("isResponsible").asBoolean() == isResponsible;
            }
            if (!hasViewed) {
                viewers.add(recipient);
            }
        }
        return data;
    }

    private static JsonNode changeNotificationMessageFavorite(Call call) {
        ObjectNode message = call.store.find("notificationMessages", "idNotification",
                call.params.path("idNotification").asInt());
        boolean isFavorite = !call.params.path("isFavorite").asBoolean();
        ArrayNode favoriteBy = message.withArray("favoriteBy");
        removeValue(favoriteBy, me(call));
        if (isFavorite) {
            favoriteBy.add(me(call));
        }
        touch(call.store, inbox(call.store, message));
        ObjectNode data = call.object();
        data.put("isFavorite", isFavorite);
        return data;
    }

    // ---- channel details ----

    private static JsonNode getStudentChannelDetails(Call call) {
        Store store = call.store;
        JsonNode inbox = store.find("notificationInboxes", "idChannel",
                call.params.path("idNotificationChannel").asInt());
        JsonNode student = store.find("students", "idStudent", inbox.path("idStudent").asInt());
        ObjectNode data = call.object();
        data.put("name", student.path("name").asText());
        ArrayNode classes = data.putArray("classes");
        for (JsonNode idClass : student.path("classes")) {
            classes.add(className(store, idClass.asInt()));
        }
        data.set("subsidiaries", store.root().path("school").path("subsidiaries").deepCopy());
        ArrayNode responsibles = data.putArray("responsibles");
        for (JsonNode kinship : store.list("kinships")) {
            if (kinship.path("idStudent").asInt() == student.path("idStudent").asInt()) {
                JsonNode responsible = store.find("responsibles", "idResponsible",
                        kinship.path("idResponsible").asInt());
                responsibles.addObject().put("idMedia", responsible.path("idMedia").asInt())
                        .put("thumbnailURL", SchoolService.mediaUrl(call, responsible.path("idMedia").asInt()))
                        .put("gender", responsible.path("gender").asText("F"))
                        .put("name", responsible.path("name").asText())
                        .put("kinshipName", kinshipName(store, kinship));
            }
        }
        ArrayNode pickers = data.putArray("pickers");
        for (JsonNode picker : store.list("pickers")) {
            if (picker.path("idStudent").asInt() == student.path("idStudent").asInt()
                    && picker.path("isActive").asBoolean()) {
                ObjectNode kinshipType = store.find("kinshipTypes", "idKinshipType",
                        picker.path("FK_idKinshipType").asInt());
                pickers.addObject().put("idMedia", picker.path("FK_idMediaContent").asInt())
                        .put("thumbnailURL", SchoolService.mediaUrl(call, picker.path("FK_idMediaContent").asInt()))
                        .put("name", picker.path("name").asText())
                        .put("kinshipName", kinshipType == null ? "" : kinshipType.path("name").asText())
                        .put("observation", picker.path("observation").asText())
                        .put("document", picker.path("document").asText());
            }
        }
        return data;
    }

    private static JsonNode getResponsibleChannelDetails(Call call) {
        Store store = call.store;
        JsonNode inbox = store.find("notificationInboxes", "idChannel",
                call.params.path("idNotificationChannel").asInt());
        JsonNode responsible = byReference(store, inbox.path("idReferenceOrigin").asInt());
        ObjectNode data = call.object();
        data.put("name", responsible.path("name").asText());
        data.set("subsidiaries", store.root().path("school").path("subsidiaries").deepCopy());
        ArrayNode students = data.putArray("students");
        for (JsonNode student : studentsOf(store, responsible.path("idResponsible").asInt())) {
            students.addObject().put("idMedia", student.path("idMedia").asInt())
                    .put("thumbnailURL", SchoolService.mediaUrl(call, student.path("idMedia").asInt()))
                    .put("gender", student.path("gender").asText("F"))
                    .put("name", student.path("name").asText())
                    .put("studentClasses", classNames(store, student));
        }
        return data;
    }

    // ---- schedules ----

    /** With idNotificationSchedule: that schedule; otherwise a page of the login's schedules, newest first. */
    private static JsonNode getNotificationSchedules(Call call) {
        sendDueSchedules(call);
        ArrayNode data = call.array();
        int idNotificationSchedule = call.params.path("idNotificationSchedule").asInt();
        if (idNotificationSchedule > 0) {
            data.add(schedule(call.store.find("notificationSchedules", "idNotificationSchedule",
                    idNotificationSchedule)));
            return data;
        }
        String search = call.params.path("search").asText("").toLowerCase();
        List<JsonNode> schedules = new ArrayList<>();
        for (JsonNode schedule : call.store.list("notificationSchedules")) {
            StringBuilder text = new StringBuilder(schedule.path("messageText").asText());
            for (JsonNode destination : schedule.path("destinations")) {
                text.append(' ').append(destination.path("name").asText());
            }
            if (schedule.path("idProfessional").asInt() == me(call) && text.toString().toLowerCase().contains(search)) {
                schedules.add(schedule);
            }
        }
        schedules.sort((a, b) -> b.path("scheduleTo").asText().compareTo(a.path("scheduleTo").asText()));
        int offset = Math.min(call.params.path("pageOffset").asInt(), schedules.size());
        for (JsonNode schedule : schedules.subList(offset, Math.min(offset + SCHEDULE_PAGE_SIZE, schedules.size()))) {
            data.add(schedule(schedule));
        }
        return data;
    }

    private static ObjectNode schedule(JsonNode stored) {
        ObjectNode schedule = stored.deepCopy();
        schedule.remove("idProfessional");
        schedule.remove("isSent");
        return schedule;
    }

    /** Stores the schedule (lists replaced as sent; new attachments become media) and sends it when due. */
    private static JsonNode setNotificationSchedule(Call call) throws ServiceException {
        Store store = call.store;
        JsonNode sent = call.params.path("schedule");
        ObjectNode schedule = store.find("notificationSchedules", "idNotificationSchedule",
                sent.path("idNotificationSchedule").asInt());
        if (schedule == null) {
            schedule = store.list("notificationSchedules").addObject();
            schedule.put("idNotificationSchedule", store.nextId("notificationSchedules", "idNotificationSchedule"));
            schedule.put("idProfessional", me(call));
            schedule.put("isSent", false);
        } else if (schedule.path("idProfessional").asInt() != me(call) || schedule.path("isSent").asBoolean()) {
            throw new ServiceException("ER33", "Usuário não possui permissão para esse serviço");
        }
        schedule.put("date", sent.path("date").asText());
        schedule.put("time", sent.path("time").asText());
        schedule.put("scheduleTo", normalizedTimestamp(sent.path("scheduleTo").asText()));
        schedule.put("messageText", sent.path("messageText").asText());
        int idDestination = 0;
        int idAttachment = 0;
        for (JsonNode other : store.list("notificationSchedules")) {
            for (JsonNode destination : other.path("destinations")) {
                idDestination = Math.max(idDestination, destination.path("idDestination").asInt());
            }
            for (JsonNode attachment : other.path("attachments")) {
                idAttachment = Math.max(idAttachment, attachment.path("idAttachment").asInt());
            }
        }
        ArrayNode destinations = call.array();
        for (JsonNode sentDestination : sent.path("destinations")) {
            ObjectNode destination = destinations.addObject();
            destination.put("idDestination", sentDestination.path("idDestination").asInt() > 0
                    ? sentDestination.path("idDestination").asInt() : ++idDestination);
            destination.put("name", sentDestination.path("name").asText());
            destination.put("idChannel", sentDestination.path("idChannel").asInt());
        }
        ArrayNode attachments = call.array();
        for (JsonNode sentAttachment : sent.path("attachments")) {
            ObjectNode attachment = attachments.addObject();
            boolean isNew = sentAttachment.path("idAttachment").asInt() == 0;
            attachment.put("idAttachment", isNew ? ++idAttachment : sentAttachment.path("idAttachment").asInt());
            attachment.put("idMedia", isNew ? SchoolService.addMedia(call, sentAttachment.path("mimeType").asText(),
                    sentAttachment.path("filePath").asText()) : sentAttachment.path("idMedia").asInt());
            attachment.put("originalFileName", sentAttachment.path("originalFileName").asText());
            attachment.put("mimeType", sentAttachment.path("mimeType").asText());
            attachment.put("filePath", sentAttachment.path("filePath").asText());
        }
        schedule.set("destinations", destinations);
        schedule.set("attachments", attachments);
        sendDueSchedules(call);
        return null;
    }

    private static JsonNode deleteNotificationSchedule(Call call) throws ServiceException {
        ArrayNode schedules = call.store.list("notificationSchedules");
        for (int i = 0; i < schedules.size(); i++) {
            JsonNode schedule = schedules.get(i);
            if (schedule.path("idNotificationSchedule").asInt() == call.params.path("idNotificationSchedule").asInt()) {
                if (schedule.path("idProfessional").asInt() != me(call) || schedule.path("isSent").asBoolean()) {
                    throw new ServiceException("ER33", "Usuário não possui permissão para esse serviço");
                }
                schedules.remove(i);
                break;
            }
        }
        return null;
    }

    /** Sends every schedule whose time has come: its text and each attachment, from its owner, to each destination. */
    private static void sendDueSchedules(Call call) {
        String now = LocalDateTime.now().format(TIMESTAMP);
        for (JsonNode node : call.store.list("notificationSchedules")) {
            ObjectNode schedule = (ObjectNode) node;
            if (schedule.path("isSent").asBoolean() || schedule.path("scheduleTo").asText().compareTo(now) > 0) {
                continue;
            }
            int from = schedule.path("idProfessional").asInt();
            for (JsonNode destination : schedule.path("destinations")) {
                ObjectNode inbox = findInbox(call.store, "", 0, 0, 0, destination.path("idChannel").asInt());
                if (inbox == null) {
                    continue;
                }
                if (!schedule.path("messageText").asText().isEmpty()) {
                    addMessage(call, inbox, from, "text/plain", schedule.path("messageText").asText(), "", 0);
                }
                for (JsonNode attachment : schedule.path("attachments")) {
                    addMessage(call, inbox, from, attachment.path("mimeType").asText(), "",
                            attachment.path("originalFileName").asText(), attachment.path("idMedia").asInt());
                }
            }
            schedule.put("isSent", true);
        }
    }

    // ---- store helpers ----

    /** A new message from a professional in the inbox, read by its sender. */
    private static ObjectNode addMessage(Call call, ObjectNode inbox, int fromId, String mimeType, String contents,
            String originalFileName, int idMedia) {
        LocalDateTime now = LocalDateTime.now();
        ObjectNode message = call.store.list("notificationMessages").addObject();
        message.put("idNotification", call.store.nextId("notificationMessages", "idNotification"));
        message.put("idNotificationInbox", inbox.path("idNotificationInbox").asInt());
        message.put("fromID", fromId);
        message.put("isFromResponsible", false);
        message.put("mimeType", mimeType);
        message.put("contents", contents);
        message.put("originalFileName", originalFileName);
        message.put("idMedia", idMedia);
        message.put("mediaStatus", mediaStatus(call.store, idMedia));
        message.put("date", now.format(DateTimeFormatter.BASIC_ISO_DATE));
        message.put("time", now.format(DateTimeFormatter.ofPattern("HH:mm")));
        message.put("removed", false);
        message.putArray("readBy").add(fromId);
        message.putArray("favoriteBy");
        message.putArray("views");
        touch(call.store, inbox);
        return message;
    }

    /** The inbox of a scope's target, or of a channel when idChannel is given. */
    private static ObjectNode findInbox(Store store, String scope, int idClass, int idStudent, int idReference,
            int idChannel) {
        for (JsonNode inbox : store.list("notificationInboxes")) {
            boolean matches;
            if (idChannel > 0) {
                matches = inbox.path("idChannel").asInt() == idChannel;
            } else if (!inbox.path("scope").asText().equals(scope)) {
                matches = false;
            } else {
                switch (scope) {
                    case "Class":
                        matches = inbox.path("idClass").asInt() == idClass;
                        break;
                    case "Student":
                        matches = inbox.path("idStudent").asInt() == idStudent;
                        break;
                    case "Direct":
                    case "ResponsibleChannel":
                        matches = inbox.path("idReferenceOrigin").asInt() == idReference;
                        break;
                    default:
                        matches = true;
                        break;
                }
            }
            if (matches) {
                return (ObjectNode) inbox;
            }
        }
        return null;
    }

    private static ObjectNode inbox(Store store, JsonNode message) {
        return store.find("notificationInboxes", "idNotificationInbox", message.path("idNotificationInbox").asInt());
    }

    /** The inbox's messages that are not removed. */
    private static List<JsonNode> messages(Store store, JsonNode inbox) {
        List<JsonNode> messages = new ArrayList<>();
        for (JsonNode message : store.list("notificationMessages")) {
            if (message.path("idNotificationInbox").asInt() == inbox.path("idNotificationInbox").asInt()
                    && !message.path("removed").asBoolean()) {
                messages.add(message);
            }
        }
        return messages;
    }

    private static int unreadCount(Call call, JsonNode inbox) {
        int count = 0;
        for (JsonNode message : messages(call.store, inbox)) {
            if (!isRead(call, message)) {
                count++;
            }
        }
        return count;
    }

    /** Marks a change of the inbox for getMessageGroupsUpdates. */
    private static void touch(Store store, ObjectNode inbox) {
        inbox.put("changeSequence", store.nextId("notificationInboxes", "changeSequence"));
    }

    private static boolean isRead(Call call, JsonNode message) {
        return !message.path("isFromResponsible").asBoolean() && message.path("fromID").asInt() == me(call)
                || contains(message.path("readBy"), me(call));
    }

    private static boolean canRemove(Call call, JsonNode message) {
        return !message.path("isFromResponsible").asBoolean() && message.path("fromID").asInt() == me(call)
                || call.login.path("isPrincipal").asBoolean();
    }

    /** "yyyy-MM-dd HH:mm:ss" of a message's date and time. */
    private static String timestamp(JsonNode message) {
        String digits = message.path("date").asText() + message.path("time").asText().replace(":", "") + "00";
        return LocalDateTime.parse(digits, DIGITS).format(TIMESTAMP);
    }

    /** A client date-time (e.g. "yyyy-MM-dd HH:mm[:ss]" or "yyyyMMddHHmm") as "yyyy-MM-dd HH:mm:ss". */
    private static String normalizedTimestamp(String value) {
        String digits = (value.replaceAll("\\D", "") + "00000000000000").substring(0, 14);
        return LocalDateTime.parse(digits, DIGITS).format(TIMESTAMP);
    }

    private static String mediaStatus(Store store, int idMedia) {
        ObjectNode media = idMedia > 0 ? store.find("media", "idMedia", idMedia) : null;
        return media == null || store.hasFile(media.path("filePath").asText()) && !media.has("isConverting")
                ? "READY" : "PENDING";
    }

    /** The media's thumbnail file, or the image itself; "" for other kinds. */
    private static String thumbnailUrl(Call call, int idMedia) {
        ObjectNode media = idMedia > 0 ? call.store.find("media", "idMedia", idMedia) : null;
        if (media == null) {
            return "";
        }
        if (media.hasNonNull("thumbnailFilePath")) {
            return call.fileUrl(media.path("thumbnailFilePath").asText());
        }
        return media.path("mimeType").asText().startsWith("image/")
                ? call.fileUrl(media.path("filePath").asText()) : "";
    }

    private static int me(Call call) {
        return call.login.path("idProfessional").asInt();
    }

    /** The classes the login works with: all for the principal, else those it teaches. */
    private static Set<Integer> myClasses(Call call) {
        Set<Integer> classes = new HashSet<>();
        for (JsonNode schoolClass : call.store.list("classes")) {
            if (call.login.path("isPrincipal").asBoolean()) {
                classes.add(schoolClass.path("idClass").asInt());
            }
        }
        for (JsonNode link : call.store.list("classTeachers")) {
            if (link.path("idProfessional").asInt() == me(call)) {
                classes.add(link.path("idClass").asInt());
            }
        }
        return classes;
    }

    private static boolean isMyStudent(Call call, JsonNode student) {
        Set<Integer> classes = myClasses(call);
        for (JsonNode idClass : student.path("classes")) {
            if (classes.contains(idClass.asInt())) {
                return true;
            }
        }
        return false;
    }

    /** The professional or responsible with the idReference. */
    private static JsonNode byReference(Store store, int idReference) {
        ObjectNode professional = store.find("professionals", "idReference", idReference);
        return professional != null ? professional : store.find("responsibles", "idReference", idReference);
    }

    private static List<JsonNode> studentsOf(Store store, int idResponsible) {
        List<JsonNode> students = new ArrayList<>();
        for (JsonNode kinship : store.list("kinships")) {
            if (kinship.path("idResponsible").asInt() == idResponsible) {
                students.add(store.find("students", "idStudent", kinship.path("idStudent").asInt()));
            }
        }
        return students;
    }

    private static String className(Store store, int idClass) {
        ObjectNode schoolClass = store.find("classes", "idClass", idClass);
        return schoolClass == null ? "" : schoolClass.path("name").asText();
    }

    private static String classNames(Store store, JsonNode student) {
        List<String> names = new ArrayList<>();
        for (JsonNode idClass : student.path("classes")) {
            names.add(className(store, idClass.asInt()));
        }
        return String.join(", ", names);
    }

    private static String kinshipName(Store store, JsonNode kinship) {
        ObjectNode kinshipType = store.find("kinshipTypes", "idKinshipType", kinship.path("idKinshipType").asInt());
        return kinshipType == null ? "" : kinshipType.path("name").asText();
    }

    private static boolean contains(JsonNode array, int value) {
        for (JsonNode item : array) {
            if (item.asInt() == value) {
                return true;
            }
        }
        return false;
    }

    private static void removeValue(ArrayNode array, int value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).asInt() == value) {
                array.remove(i);
            }
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
