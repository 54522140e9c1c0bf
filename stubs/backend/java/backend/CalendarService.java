/* Part of the stand-in for the school backend, which can't be had (see Backend.java): CalendarService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Service class "calendarService": the new calendar. Events are in "calendarEvents" (each occurrence of a
 * repeated event is a row of its own whose idCalendarEventMaster names the first one), whom they are for in
 * "calendarDestinations", their reminders in "calendarReminders" and the answers of the people asked to confirm
 * in "calendarConfirmations". A destination is (scope, id): the school by idSchool, a class by idClass, a
 * student, professional or responsible by idReference. The Google side can't be had: a login's authorization
 * is a flag on the professional, and a Meet asked for is made ready, with a link of the stand-in's own, when the
 * event is next read.
 */
public class CalendarService {

    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /** The reminders the app offers, in minutes before the event. */
    private static final List<Integer> REMINDER_MINUTES = List.of(15, 30, 60, 120, 240, 480, 1440, 10080);

    static void register(Backend backend) {
        backend.register("calendarService", "searchEvents", CalendarService::searchEvents);
        backend.register("calendarService", "getEvent", CalendarService::getEvent);
        backend.register("calendarService", "getReport", CalendarService::getReport);
        backend.register("calendarService", "getGoogleCalendarAuthorizationURL",
                CalendarService::getGoogleCalendarAuthorizationURL);
        backend.register("calendarService", "isGoogleCalendarAuthorizationProvided",
                CalendarService::isGoogleCalendarAuthorizationProvided);
        backend.register("calendarService", "saveEvent", CalendarService::saveEvent);
        backend.register("calendarService", "removeEvent", CalendarService::removeEvent);
        backend.register("calendarService", "checkEvent", CalendarService::checkEvent);
        backend.register("calendarService", "getDestinations", CalendarService::getDestinations);
    }

    // ---- reading events ----

    /**
     * The active events overlapping the dates, for the sent destinations (saved as the login's filter) or the
     * saved filter, and matching the search term.
     */
    private static JsonNode searchEvents(Call call) {
        if (call.params.path("resetFilter").asBoolean()) {
            call.login.remove("calendarFilter");
        }
        if (call.params.has("destinations")) {
            ArrayNode filter = call.login.putArray("calendarFilter");
            for (JsonNode destination : call.params.get("destinations")) {
                filter.addObject().put("scope", destination.path("scope").asText())
                        .put("id", destination.path("id").asInt());
            }
        }
        ArrayNode filter = call.login.withArray("calendarFilter");
        String startDate = digits(call.params.path("startDate").asText());
        String endDate = digits(call.params.path("endDate").asText());
        String term = call.params.path("searchTerm").asText("").toLowerCase(Locale.ROOT);

        List<JsonNode> found = new ArrayList<>();
        for (JsonNode stored : call.store.list("calendarEvents")) {
            if (stored.path("isActive").asBoolean() && stored.path("startDate").asText().compareTo(endDate) <= 0
                    && stored.path("endDate").asText().compareTo(startDate) >= 0 && isForFilter(call, stored, filter)
                    && (stored.path("name").asText() + " " + stored.path("description").asText() + " "
                    + stored.path("location").asText()).toLowerCase(Locale.ROOT).contains(term)) {
                found.add(stored);
            }
        }
        found.sort(Comparator.comparing((JsonNode stored) -> stored.path("startDate").asText())
                .thenComparing(stored -> stored.path("startTime").asText()));
        ObjectNode data = call.object();
        ArrayNode events = data.putArray("events");
        for (JsonNode stored : found) {
            events.add(event(call, (ObjectNode) stored));
        }
        ArrayNode destinations = data.putObject("filter").putArray("destinations");
        for (JsonNode chosen : filter) {
            ObjectNode destination = destination(call, chosen.path("scope").asText(), chosen.path("id").asInt());
            if (destination != null) {
                destinations.add(destination);
            }
        }
        return data;
    }

    /** One event by id, or a new one ("new"), with the event types. A Meet being created is ready now. */
    private static JsonNode getEvent(Call call) {
        ObjectNode event;
        if (call.params.path("idCalendarEvent").asText().equals("new")) {
            event = newEvent(call);
        } else {
            ObjectNode stored = call.store.find("calendarEvents", "idCalendarEvent",
                    call.params.path("idCalendarEvent").asInt());
            if (stored.path("googleCalendarStatus").asText().equals("CREATING")) {
                String code = "evt-" + stored.path("idCalendarEvent").asInt();
                stored.put("googleCalendarStatus", "READY");
                stored.put("googleCalendarEventId", code);
                stored.put("conferenceLink", "https://meet.google.example/" + code);
            }
            event = event(call, stored);
        }
        ObjectNode data = call.object();
        data.set("event", event);
        ArrayNode types = data.putArray("types");
        for (JsonNode type : call.store.list("calendarEventTypes")) {
            types.add(type.deepCopy());
        }
        return data;
    }

    /** The unsaved event the editor starts from: the first common type, today from this hour, the usual reminders. */
    private static ObjectNode newEvent(Call call) {
        LocalTime start = LocalTime.now().withMinute(0);
        String today = LocalDate.now().format(DATE);
        ObjectNode type = null;
        for (JsonNode candidate : call.store.list("calendarEventTypes")) {
            if (type == null && !candidate.path("isInternal").asBoolean()
                    && !candidate.path("isAnniversary").asBoolean()) {
                type = (ObjectNode) candidate;
            }
        }
        ObjectNode stored = call.object();
        stored.put("idCalendarEvent", 0);
        stored.put("idProfessional", call.login.path("idProfessional").asInt());
        stored.put("name", "");
        stored.put("description", "");
        stored.put("location", "");
        stored.put("startDate", today);
        stored.put("endDate", today);
        stored.put("startTime", start.format(TIME));
        stored.put("endTime", start.plusHours(1).format(TIME));
        stored.put("isAllDay", type.path("options").path("isAllDay").asBoolean());
        stored.put("idCalendarRecurrency", "none");
        stored.put("recurrencyEndDate", "");
        stored.put("idCalendarEventMaster", "");
        stored.put("idCalendarType", type.path("idCalendarType").asInt());
        stored.put("idCalendarScope", "student");
        stored.put("isConfirmationRequired", type.path("options").path("isConfirmationRequired").asBoolean());
        stored.put("confirmDueDate", today);
        stored.put("isActive", true);
        stored.put("idExternal", "");
        stored.put("idMedia", 0);
        stored.put("googleCalendarStatus", "");
        stored.put("googleCalendarEventId", "");
        stored.put("conferenceLink", "");
        ObjectNode event = event(call, stored);
        ArrayNode reminders = event.putArray("reminders");
        reminders.addObject().put("idCalendarReminder", 0).put("minutes", 60);
        reminders.addObject().put("idCalendarReminder", 0).put("minutes", 1440);
        return event;
    }

    /** The event as the app reads it («CalendarEventFull»), for the login. */
    private static ObjectNode event(Call call, ObjectNode stored) {
        int idCalendarEvent = stored.path("idCalendarEvent").asInt();
        ObjectNode event = call.object();
        event.put("idCalendarEvent", idCalendarEvent);
        for (String field : new String[] {"name", "description", "location", "startDate", "endDate", "startTime",
                "endTime", "idCalendarRecurrency", "recurrencyEndDate", "idCalendarEventMaster", "idCalendarScope",
                "confirmDueDate", "idExternal", "googleCalendarEventId", "conferenceLink"}) {
            event.put(field, stored.path(field).asText());
        }
        event.put("isAllDay", stored.path("isAllDay").asBoolean());
        event.put("isConfirmationRequired", stored.path("isConfirmationRequired").asBoolean());
        event.put("isActive", stored.path("isActive").asBoolean());
        event.put("idCalendarType", stored.path("idCalendarType").asInt());
        ObjectNode type = call.store.find("calendarEventTypes", "idCalendarType",
                stored.path("idCalendarType").asInt());
        event.put("idCalendarIcon", type == null ? "" : type.path("idCalendarIcon").asText());
        event.put("isReadOnly", stored.path("idProfessional").asInt() != call.login.path("idProfessional").asInt()
                && !call.login.path("isPrincipal").asBoolean());

        int idMedia = stored.path("idMedia").asInt();
        ObjectNode media = idMedia > 0 ? call.store.find("media", "idMedia", idMedia) : null;
        String mimeType = media == null ? "" : media.path("mimeType").asText();
        event.put("idMedia", idMedia);
        event.put("mimeType", mimeType);
        event.put("mediaURL", SchoolService.mediaUrl(call, idMedia));
        event.put("thumbnailURL", mimeType.startsWith("image/") ? SchoolService.mediaUrl(call, idMedia) : "");

        // A login that has not let the school use its Google calendar is asked to, before a Meet can be made.
        String status = stored.path("googleCalendarStatus").asText();
        if (status.isEmpty()) {
            status = call.login.path("isGoogleCalendarAuthorized").asBoolean() ? "IDDLE" : "AUTHORIZATION";
        }
        event.put("googleCalendarStatus", status);

        if (stored.path("isConfirmationRequired").asBoolean()) {
            int[] counts = new int[3];
            for (JsonNode answer : confirmations(call, idCalendarEvent)) {
                counts[status(answer)]++;
            }
            event.putObject("confirmations").put("confirmed", counts[0]).put("notConfirmed", counts[1])
                    .put("notAnswered", counts[2]);
        }
        ArrayNode destinations = event.putArray("destinations");
        for (JsonNode link : call.store.list("calendarDestinations")) {
            if (link.path("idCalendarEvent").asInt() == idCalendarEvent) {
                ObjectNode destination = destination(call, link.path("scope").asText(), link.path("id").asInt());
                if (destination != null) {
                    destination.put("idCalendarDestination", link.path("idCalendarDestination").asInt());
                    destinations.add(destination);
                }
            }
        }
        ArrayNode reminders = event.putArray("reminders");
        for (JsonNode reminder : call.store.list("calendarReminders")) {
            if (reminder.path("idCalendarEvent").asInt() == idCalendarEvent) {
                reminders.addObject().put("idCalendarReminder", reminder.path("idCalendarReminder").asInt())
                        .put("minutes", reminder.path("minutes").asInt());
            }
        }
        return event;
    }

    /** The event's answers by status ("confirmed", "declined", "pending") and search term, with the totals. */
    private static JsonNode getReport(Call call) {
        ObjectNode stored = call.store.find("calendarEvents", "idCalendarEvent",
                call.params.path("idCalendarEvent").asInt());
        List<String> statuses = new ArrayList<>();
        for (JsonNode status : call.params.path("confirmationStatus")) {
            statuses.add(status.asText());
        }
        String term = call.params.path("searchTerm").asText("").toLowerCase(Locale.ROOT);
        int[] counts = new int[3];
        ObjectNode data = call.object();
        ObjectNode event = data.putObject("event");
        event.put("name", stored.path("name").asText());
        ObjectNode aggregated = event.putObject("confirmationsAggregated");
        ArrayNode confirmations = event.putArray("confirmations");
        for (JsonNode answer : confirmations(call, stored.path("idCalendarEvent").asInt())) {
            int status = status(answer);
            counts[status]++;
            JsonNode person = person(call, answer.path("scope").asText(), answer.path("id").asInt());
            if (!statuses.contains(new String[] {"confirmed", "declined", "pending"}[status])
                    || !person.path("name").asText().toLowerCase(Locale.ROOT).contains(term)) {
                continue;
            }
            ObjectNode confirmation = confirmations.addObject();
            confirmation.put("name", person.path("name").asText());
            confirmation.put("isAnswered", answer.path("isAnswered").asBoolean());
            confirmation.put("isConfirmed", answer.path("isConfirmed").asBoolean());
            confirmation.put("idMedia", person.path("idMedia").asInt());
            confirmation.put("scope", answer.path("scope").asText());
            confirmation.put("thumbnailURL", SchoolService.mediaUrl(call, person.path("idMedia").asInt()));
            confirmation.put("gender", person.path("gender").asText());
            if (answer.path("idResponsible").asInt() > 0) {
                JsonNode responsible = call.store.find("responsibles", "idResponsible",
                        answer.path("idResponsible").asInt());
                confirmation.putObject("confirmByResponsible").put("name", responsible.path("name").asText())
                        .put("timestamp", answer.path("answeredAt").asText().replace("-", ""));
            }
        }
        aggregated.put("confirmed", counts[0]).put("notConfirmed", counts[1]).put("notAnswered", counts[2]);
        return data;
    }

    // ---- Google Meet ----

    /** The page where the login lets the school use its Google calendar. */
    private static JsonNode getGoogleCalendarAuthorizationURL(Call call) {
        return Backend.MAPPER.getNodeFactory().textNode(
                ((ObjectNode) call.store.root().get("school")).path("googleCalendarAuthorizationURL").asText()
                        + "&state=" + call.login.path("registerCode").asText());
    }

    private static JsonNode isGoogleCalendarAuthorizationProvided(Call call) {
        ObjectNode data = call.object();
        data.put("isGoogleCalendarAuthorizationProvided", call.login.path("isGoogleCalendarAuthorized").asBoolean());
        return data;
    }

    // ---- writing events ----

    /** False when saving would drop answers already given: the dates, the destinations or who confirms change. */
    private static JsonNode checkEvent(Call call) {
        ObjectNode sent = call.data();
        ObjectNode stored = call.store.find("calendarEvents", "idCalendarEvent", sent.path("idCalendarEvent").asInt());
        boolean isOK = stored == null || !isAnswered(call, stored) || !changesAnswers(call, stored, sent);
        ObjectNode data = call.object();
        data.put("isOK", isOK);
        return data;
    }

    /**
     * Creates (id 0) or updates an event; a master's occurrences are made again from its recurrence, an
     * occurrence (idCalendarEventMaster set) changes alone. ER82: a destination that isn't in the school; ER83: a
     * reminder the app doesn't offer, or one given twice.
     */
    private static JsonNode saveEvent(Call call) throws ServiceException {
        ObjectNode sent = call.data();
        for (JsonNode destination : sent.path("destinations")) {
            if (destination(call, destination.path("scope").asText(), destination.path("id").asInt()) == null) {
                throw new ServiceException("ER82", "Destinatário do evento inválido");
            }
        }
        Set<Integer> minutes = new HashSet<>();
        for (JsonNode reminder : sent.path("reminders")) {
            if (!REMINDER_MINUTES.contains(reminder.path("minutes").asInt())
                    || !minutes.add(reminder.path("minutes").asInt())) {
                throw new ServiceException("ER83", "Lembrete do evento inválido");
            }
        }

        ObjectNode event = call.store.find("calendarEvents", "idCalendarEvent", sent.path("idCalendarEvent").asInt());
        boolean resetAnswers = event != null && changesAnswers(call, event, sent);
        if (event == null) {
            event = call.store.list("calendarEvents").addObject();
            event.put("idCalendarEvent", call.store.nextId("calendarEvents", "idCalendarEvent"));
            event.put("idProfessional", call.login.path("idProfessional").asInt());
            event.put("idCalendarEventMaster", "");
        }
        for (String field : new String[] {"name", "description", "location", "startTime", "endTime",
                "idCalendarRecurrency", "idCalendarScope", "idExternal"}) {
            event.put(field, sent.path(field).asText());
        }
        for (String field : new String[] {"startDate", "endDate", "recurrencyEndDate", "confirmDueDate"}) {
            event.put(field, digits(sent.path(field).asText()));
        }
        event.put("isAllDay", sent.path("isAllDay").asBoolean());
        event.put("isConfirmationRequired", sent.path("isConfirmationRequired").asBoolean());
        event.put("idCalendarType", sent.path("idCalendarType").asInt());
        event.put("isActive", true);

        // A new upload becomes the attachment; no address means it was taken off.
        if (!sent.path("filePath").asText("").isEmpty()) {
            event.put("idMedia", SchoolService.addMedia(call, sent.path("mimeType").asText(),
                    sent.path("filePath").asText()));
        } else if (sent.path("mediaURL").asText("").isEmpty()) {
            event.put("idMedia", 0);
        }

        // CREATE asks for a Meet, which is being created until the event is next read.
        String status = sent.path("googleCalendarStatus").asText();
        if (status.equals("CREATE")) {
            event.put("googleCalendarStatus", "CREATING");
        } else if (!status.equals("CREATING") && !status.equals("READY")) {
            event.put("googleCalendarStatus", "");
            event.put("googleCalendarEventId", "");
            event.put("conferenceLink", "");
        }

        int idCalendarEvent = event.path("idCalendarEvent").asInt();
        writeLinks(call, idCalendarEvent, sent.path("destinations"), sent.path("reminders"));
        writeConfirmations(call, event, resetAnswers);
        if (event.path("idCalendarEventMaster").asText().isEmpty()) {
            writeOccurrences(call, event, sent);
        }
        ObjectNode data = call.object();
        data.set("event", event(call, event));
        return data;
    }

    /** Marks the event, and a master's occurrences, inactive. */
    private static JsonNode removeEvent(Call call) {
        String idCalendarEvent = String.valueOf(call.params.path("idCalendarEvent").asInt());
        for (JsonNode stored : call.store.list("calendarEvents")) {
            if (stored.path("idCalendarEvent").asText().equals(idCalendarEvent)
                    || stored.path("idCalendarEventMaster").asText().equals(idCalendarEvent)) {
                ((ObjectNode) stored).put("isActive", false);
            }
        }
        return call.object();
    }

    /** The event's destinations and reminders, as sent; a link keeps its id, a new one gets one. */
    private static void writeLinks(Call call, int idCalendarEvent, JsonNode destinations, JsonNode reminders) {
        removeOf(call.store.list("calendarDestinations"), idCalendarEvent);
        for (JsonNode destination : destinations) {
            int idCalendarDestination = destination.path("idCalendarDestination").asInt();
            ObjectNode link = call.store.list("calendarDestinations").addObject();
            link.put("idCalendarDestination", idCalendarDestination > 0 && call.store.find("calendarDestinations",
                    "idCalendarDestination", idCalendarDestination) == null
                    ? idCalendarDestination : call.store.nextId("calendarDestinations", "idCalendarDestination"));
            link.put("idCalendarEvent", idCalendarEvent);
            link.put("scope", destination.path("scope").asText());
            link.put("id", destination.path("id").asInt());
        }
        removeOf(call.store.list("calendarReminders"), idCalendarEvent);
        for (JsonNode sentReminder : reminders) {
            ObjectNode reminder = call.store.list("calendarReminders").addObject();
            reminder.put("idCalendarReminder", call.store.nextId("calendarReminders", "idCalendarReminder"));
            reminder.put("idCalendarEvent", idCalendarEvent);
            reminder.put("minutes", sentReminder.path("minutes").asInt());
        }
    }

    /**
     * One answer row per person asked to confirm, pending until answered. Rows already answered stay unless the
     * change drops them; an event without confirmation has none.
     */
    private static void writeConfirmations(Call call, ObjectNode event, boolean resetAnswers) {
        int idCalendarEvent = event.path("idCalendarEvent").asInt();
        if (resetAnswers || !event.path("isConfirmationRequired").asBoolean()) {
            removeOf(call.store.list("calendarConfirmations"), idCalendarEvent);
        }
        if (!event.path("isConfirmationRequired").asBoolean()) {
            return;
        }
        Set<String> answered = new HashSet<>();
        for (JsonNode answer : confirmations(call, idCalendarEvent)) {
            answered.add(answer.path("scope").asText() + ":" + answer.path("id").asInt());
        }
        for (ObjectNode person : people(call, event)) {
            if (answered.add(person.path("scope").asText() + ":" + person.path("id").asInt())) {
                ObjectNode answer = call.store.list("calendarConfirmations").addObject();
                answer.put("idCalendarConfirmation",
                        call.store.nextId("calendarConfirmations", "idCalendarConfirmation"));
                answer.put("idCalendarEvent", idCalendarEvent);
                answer.put("scope", person.path("scope").asText());
                answer.put("id", person.path("id").asInt());
                answer.put("isAnswered", false);
                answer.put("isConfirmed", false);
            }
        }
    }

    /** Makes a master's occurrences again: one row per repetition after the first, up to the recurrence's end. */
    private static void writeOccurrences(Call call, ObjectNode master, ObjectNode sent) {
        String idMaster = String.valueOf(master.path("idCalendarEvent").asInt());
        Iterator<JsonNode> rows = call.store.list("calendarEvents").elements();
        while (rows.hasNext()) {
            JsonNode row = rows.next();
            if (row.path("idCalendarEventMaster").asText().equals(idMaster)) {
                removeOf(call.store.list("calendarDestinations"), row.path("idCalendarEvent").asInt());
                removeOf(call.store.list("calendarReminders"), row.path("idCalendarEvent").asInt());
                removeOf(call.store.list("calendarConfirmations"), row.path("idCalendarEvent").asInt());
                rows.remove();
            }
        }
        ChronoUnit unit = Map.of("day", ChronoUnit.DAYS, "week", ChronoUnit.WEEKS, "month", ChronoUnit.MONTHS,
                "year", ChronoUnit.YEARS).get(master.path("idCalendarRecurrency").asText());
        if (unit == null || master.path("recurrencyEndDate").asText().isEmpty()) {
            return;
        }
        LocalDate start = LocalDate.parse(master.path("startDate").asText(), DATE);
        long days = ChronoUnit.DAYS.between(start, LocalDate.parse(master.path("endDate").asText(), DATE));
        LocalDate last = LocalDate.parse(master.path("recurrencyEndDate").asText(), DATE);
        for (int step = 1; !start.plus(step, unit).isAfter(last); step++) {
            LocalDate date = start.plus(step, unit);
            ObjectNode occurrence = master.deepCopy();
            occurrence.put("idCalendarEvent", call.store.nextId("calendarEvents", "idCalendarEvent"));
            occurrence.put("idCalendarEventMaster", idMaster);
            occurrence.put("startDate", date.format(DATE));
            occurrence.put("endDate", date.plusDays(days).format(DATE));
            call.store.list("calendarEvents").add(occurrence);
            ArrayNode destinations = call.array();
            for (JsonNode destination : sent.path("destinations")) {
                destinations.addObject().put("scope", destination.path("scope").asText())
                        .put("id", destination.path("id").asInt());
            }
            writeLinks(call, occurrence.path("idCalendarEvent").asInt(), destinations, sent.path("reminders"));
            writeConfirmations(call, occurrence, false);
        }
    }

    // ---- destinations ----

    /** One page of the destinations whose name has the search term. */
    private static JsonNode getDestinations(Call call) {
        String term = call.params.path("searchTerm").asText("").toLowerCase(Locale.ROOT);
        int pageOffset = call.params.path("pageOffset").asInt();
        int pageSize = call.params.path("pageSize").asInt();
        ObjectNode data = call.object();
        ArrayNode destinations = data.putArray("destinations");
        int index = 0;
        for (ObjectNode destination : destinations(call)) {
            if (destination.path("name").asText().toLowerCase(Locale.ROOT).contains(term)
                    && index++ >= pageOffset && destinations.size() < pageSize) {
                destinations.add(destination);
            }
        }
        return data;
    }

    /** Every destination of the school («CalendarDestination»): the school, classes, students, staff, families. */
    private static List<ObjectNode> destinations(Call call) {
        List<ObjectNode> destinations = new ArrayList<>();
        JsonNode school = call.store.root().get("school");
        destinations.add(destination(call, "school", school.path("idSchool").asInt(), school.path("name").asText(),
                "", school.path("idMedia").asInt()));
        for (JsonNode schoolClass : call.store.list("classes")) {
            destinations.add(destination(call, "class", schoolClass.path("idClass").asInt(),
                    schoolClass.path("name").asText(), "", 0));
        }
        for (String scope : new String[] {"student", "professional", "responsible"}) {
            for (JsonNode person : call.store.list(scope + "s")) {
                destinations.add(destination(call, scope, person.path("idReference").asInt(),
                        person.path("name").asText(), person.path("gender").asText(), person.path("idMedia").asInt()));
            }
        }
        return destinations;
    }

    private static ObjectNode destination(Call call, String scope, int id, String name, String gender, int idMedia) {
        ObjectNode destination = call.object();
        destination.put("scope", scope);
        destination.put("idCalendarDestination", 0);
        destination.put("id", id);
        destination.put("name", name);
        destination.put("gender", gender);
        destination.put("idMedia", idMedia);
        destination.put("thumbnailURL", SchoolService.mediaUrl(call, idMedia));
        return destination;
    }

    /** The destination (scope, id), or null when the school has none such. */
    private static ObjectNode destination(Call call, String scope, int id) {
        for (ObjectNode destination : destinations(call)) {
            if (destination.path("scope").asText().equals(scope) && destination.path("id").asInt() == id) {
                return destination;
            }
        }
        return null;
    }

    /** True when the filter is empty or one of the event's destinations is, or takes in, one chosen. */
    private static boolean isForFilter(Call call, JsonNode event, ArrayNode filter) {
        if (filter.isEmpty()) {
            return true;
        }
        for (JsonNode link : call.store.list("calendarDestinations")) {
            if (link.path("idCalendarEvent").asInt() != event.path("idCalendarEvent").asInt()) {
                continue;
            }
            for (JsonNode chosen : filter) {
                if (takesIn(call, link, chosen)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The school takes in everyone; a class its students and teachers; a student his responsibles. */
    private static boolean takesIn(Call call, JsonNode destination, JsonNode chosen) {
        String scope = destination.path("scope").asText();
        int id = destination.path("id").asInt();
        String chosenScope = chosen.path("scope").asText();
        int chosenId = chosen.path("id").asInt();
        if (scope.equals("school") || scope.equals(chosenScope) && id == chosenId) {
            return true;
        }
        JsonNode person = person(call, chosenScope, chosenId);
        if (scope.equals("class") && chosenScope.equals("student")) {
            return person != null && hasValue(person.path("classes"), id);
        }
        if (scope.equals("class") && chosenScope.equals("professional")) {
            for (JsonNode teacher : call.store.list("classTeachers")) {
                if (person != null && teacher.path("idClass").asInt() == id
                        && teacher.path("idProfessional").asInt() == person.path("idProfessional").asInt()) {
                    return true;
                }
            }
        }
        if (scope.equals("student") && chosenScope.equals("responsible") && person != null) {
            return responsiblesOf(call, person(call, scope, id)).contains(person);
        }
        return false;
    }

    // ---- people and answers ----

    /** The people asked to confirm: the students the destinations take in, or their responsibles. */
    private static List<ObjectNode> people(Call call, JsonNode event) {
        boolean byResponsible = event.path("idCalendarScope").asText().equals("responsible");
        Map<String, ObjectNode> people = new LinkedHashMap<>();
        for (JsonNode link : call.store.list("calendarDestinations")) {
            if (link.path("idCalendarEvent").asInt() != event.path("idCalendarEvent").asInt()) {
                continue;
            }
            String scope = link.path("scope").asText();
            List<JsonNode> students = new ArrayList<>();
            for (JsonNode student : call.store.list("students")) {
                if (scope.equals("school") || scope.equals("class") && hasValue(student.path("classes"),
                        link.path("id").asInt()) || scope.equals("student")
                        && student.path("idReference").asInt() == link.path("id").asInt()) {
                    students.add(student);
                }
            }
            if (scope.equals("professional") || scope.equals("responsible")) {
                addPerson(people, scope, link.path("id").asInt());
            }
            for (JsonNode student : students) {
                if (byResponsible) {
                    for (JsonNode responsible : responsiblesOf(call, student)) {
                        addPerson(people, "responsible", responsible.path("idReference").asInt());
                    }
                } else {
                    addPerson(people, "student", student.path("idReference").asInt());
                }
            }
        }
        return new ArrayList<>(people.values());
    }

    private static void addPerson(Map<String, ObjectNode> people, String scope, int id) {
        people.putIfAbsent(scope + ":" + id, Backend.MAPPER.createObjectNode().put("scope", scope).put("id", id));
    }

    private static List<JsonNode> responsiblesOf(Call call, JsonNode student) {
        List<JsonNode> responsibles = new ArrayList<>();
        for (JsonNode kinship : call.store.list("kinships")) {
            if (kinship.path("idStudent").asInt() == student.path("idStudent").asInt()) {
                responsibles.add(call.store.find("responsibles", "idResponsible",
                        kinship.path("idResponsible").asInt()));
            }
        }
        return responsibles;
    }

    /** The student, professional or responsible with the idReference. */
    private static JsonNode person(Call call, String scope, int id) {
        return call.store.find(scope + "s", "idReference", id);
    }

    private static List<JsonNode> confirmations(Call call, int idCalendarEvent) {
        List<JsonNode> answers = new ArrayList<>();
        for (JsonNode answer : call.store.list("calendarConfirmations")) {
            if (answer.path("idCalendarEvent").asInt() == idCalendarEvent) {
                answers.add(answer);
            }
        }
        return answers;
    }

    /** 0 confirmed, 1 declined, 2 not answered. */
    private static int status(JsonNode answer) {
        return !answer.path("isAnswered").asBoolean() ? 2 : answer.path("isConfirmed").asBoolean() ? 0 : 1;
    }

    private static boolean isAnswered(Call call, JsonNode event) {
        for (JsonNode answer : confirmations(call, event.path("idCalendarEvent").asInt())) {
            if (answer.path("isAnswered").asBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** True when the sent event changes the stored one's dates, times, destinations or who confirms. */
    private static boolean changesAnswers(Call call, JsonNode stored, JsonNode sent) {
        for (String field : new String[] {"startDate", "endDate"}) {
            if (!stored.path(field).asText().equals(digits(sent.path(field).asText()))) {
                return true;
            }
        }
        for (String field : new String[] {"startTime", "endTime", "idCalendarScope", "isConfirmationRequired"}) {
            if (!stored.path(field).asText().equals(sent.path(field).asText())) {
                return true;
            }
        }
        Set<String> destinations = new HashSet<>();
        for (JsonNode link : call.store.list("calendarDestinations")) {
            if (link.path("idCalendarEvent").asInt() == stored.path("idCalendarEvent").asInt()) {
                destinations.add(link.path("scope").asText() + ":" + link.path("id").asInt());
            }
        }
        Set<String> sentDestinations = new HashSet<>();
        for (JsonNode destination : sent.path("destinations")) {
            sentDestinations.add(destination.path("scope").asText() + ":" + destination.path("id").asInt());
        }
        return !destinations.equals(sentDestinations);
    }

    // ---- helpers ----

    private static String digits(String date) {
        return date.replaceAll("[^0-9]", "");
    }

    private static boolean hasValue(JsonNode array, int value) {
        for (JsonNode element : array) {
            if (element.asInt() == value) {
                return true;
            }
        }
        return false;
    }

    private static void removeOf(ArrayNode rows, int idCalendarEvent) {
        Iterator<JsonNode> elements = rows.elements();
        while (elements.hasNext()) {
            if (elements.next().path("idCalendarEvent").asInt() == idCalendarEvent) {
                elements.remove();
            }
        }
    }
}
