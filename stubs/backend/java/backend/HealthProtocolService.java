/* Part of the stand-in for the school backend, which can't be had (see Backend.java): HealthProtocolService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Service class "healthProtocolService": the professional check-in and check-out, the room checklist, the
 * student health control and the nursery records (questions of a protocol answered as measurements), and the
 * health absences. A measurement is kept per date; its batch names the round it was taken in.
 */
public class HealthProtocolService {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    static void register(Backend backend) {
        backend.register("healthProtocolService", "getProfessionalCheckinProtocol", call -> professionalProtocol(call, "checkin"));
        backend.register("healthProtocolService", "getProfessionalCheckoutProtocol", call -> professionalProtocol(call, "checkout"));
        backend.register("healthProtocolService", "getProfessionalsForCheckin", HealthProtocolService::getProfessionalsForCheckin);
        backend.register("healthProtocolService", "getRoomChecklistProtocol", HealthProtocolService::getRoomChecklistProtocol);
        backend.register("healthProtocolService", "getStudentControlMaintainList", HealthProtocolService::getStudentControlMaintainList);
        backend.register("healthProtocolService", "getSudentControlProtocol", HealthProtocolService::getStudentControlProtocol);
        backend.register("healthProtocolService", "getNurseryProtocol", HealthProtocolService::getNurseryProtocol);
        backend.register("healthProtocolService", "saveMeasurements", HealthProtocolService::saveMeasurements);
        backend.register("healthProtocolService", "getStudentsAndProfessionals", HealthProtocolService::getStudentsAndProfessionals);
        backend.register("healthProtocolService", "getAbsences", HealthProtocolService::getAbsences);
        backend.register("healthProtocolService", "saveAbsence", HealthProtocolService::saveAbsence);
    }

    // ---- professional check-in and check-out ----

    private static JsonNode professionalProtocol(Call call, String protocol) throws ServiceException {
        boolean canReportOthers = canReportOthers(call);
        ObjectNode professional = call.login;
        int forProfessionalId = call.params.path("forProfessionalId").asInt();
        if (forProfessionalId > 0) {
            if (!canReportOthers) {
                throw new ServiceException("ER33", "Sem permissão para informar por outro profissional");
            }
            professional = call.store.find("professionals", "idProfessional", forProfessionalId);
            if (professional == null) {
                throw new ServiceException("ER40", "Profissional não encontrado");
            }
        }
        int idReference = professional.path("idReference").asInt();
        ObjectNode item = SchoolService.professional(call, professional);
        boolean absent = isHealthAbsent(call, idReference);
        item.put("isHealthAbsence", absent);
        if (!absent) {
            ArrayNode questions = item.putArray("questions");
            for (JsonNode question : questions(call, protocol)) {
                questions.add(answered(question, latest(call, question, "idReference", idReference, today())));
            }
        }
        String link = settings(call).path(protocol + "Link").asText("");
        if (!link.isEmpty()) {
            item.put("externalLink", link);
        }
        ObjectNode data = call.object();
        data.put("canReportOthers", canReportOthers);
        data.putArray("items").add(item);
        return data;
    }

    /** Principals and coordinators may answer for other professionals. */
    private static boolean canReportOthers(Call call) {
        for (JsonNode role : settings(call).path("reportOthersRoles")) {
            if (role.asInt() == call.login.path("idProfessionalRole").asInt()) {
                return true;
            }
        }
        return false;
    }

    private static JsonNode getProfessionalsForCheckin(Call call) {
        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode stored : call.store.list("professionals")) {
            if (matches(stored, call.params.path("searchTerm").asText(""))) {
                found.add(SchoolService.professional(call, stored));
            }
        }
        ArrayNode data = call.array();
        data.addAll(page(found, call.params.path("pageOffset").asInt(), 20));
        return data;
    }

    /** Whether the login answered the check-in today: the main menu stops forcing it then. */
    static boolean isCheckedInToday(Call call) {
        int idReference = call.login.path("idReference").asInt();
        for (JsonNode question : questions(call, "checkin")) {
            if (latest(call, question, "idReference", idReference, today()) != null) {
                return true;
            }
        }
        return false;
    }

    // ---- room checklist ----

    private static JsonNode getRoomChecklistProtocol(Call call) throws ServiceException {
        ObjectNode schoolClass = null;
        int forClassId = call.params.path("forClassId").asInt();
        if (forClassId > 0) {
            schoolClass = call.store.find("classes", "idClass", forClassId);
        } else {
            ObjectNode teacher = call.store.find("classTeachers", "idProfessional", call.login.path("idProfessional").asInt());
            schoolClass = teacher != null ? call.store.find("classes", "idClass", teacher.path("idClass").asInt())
                    : (ObjectNode) call.store.list("classes").get(0);
        }
        if (schoolClass == null) {
            throw new ServiceException("ER41", "Turma não encontrada");
        }
        int idClass = schoolClass.path("idClass").asInt();
        ObjectNode currentClass = call.object();
        currentClass.put("idClass", idClass);
        currentClass.put("name", schoolClass.path("name").asText());
        ArrayNode batches = currentClass.putArray("batches");
        for (JsonNode stored : call.store.list("roomChecklistBatches")) {
            ObjectNode batch = batches.addObject();
            String name = stored.path("batch").asText();
            batch.put("batch", name);
            if (stored.has("externalLink")) {
                batch.put("externalLink", stored.path("externalLink").asText());
            }
            ArrayNode questions = batch.putArray("questions");
            for (JsonNode question : questions(call, "room")) {
                questions.add(answered(question, measurement(call, question, "idClass", idClass, today(), name)));
            }
        }
        ObjectNode data = call.object();
        data.set("currentClass", currentClass);
        return data;
    }

    // ---- student health control ----

    private static JsonNode getStudentControlMaintainList(Call call) {
        String term = call.params.path("searchTerm").asText("");
        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode stored : call.store.list("classes")) {
            if (matches(stored, term)) {
                ObjectNode item = call.object();
                item.put("scope", "CLASS");
                item.put("name", stored.path("name").asText());
                item.put("idClass", stored.path("idClass").asInt());
                found.add(item);
            }
        }
        for (JsonNode stored : call.store.list("students")) {
            if (matches(stored, term)) {
                ObjectNode item = call.object();
                item.put("scope", "STUDENT");
                item.put("idReference", stored.path("idReference").asInt());
                item.put("name", stored.path("name").asText());
                item.put("studentGender", stored.path("gender").asText());
                item.put("thumbnailUrl", SchoolService.mediaUrl(call, stored.path("idMedia").asInt()));
                item.put("idStudentMedia", stored.path("idMedia").asInt());
                found.add(item);
            }
        }
        ObjectNode data = call.object();
        data.putArray("items").addAll(page(found, call.params.path("pageOffset").asInt(), call.params.path("pageSize").asInt(20)));
        return data;
    }

    /**
     * The students of the picked class (or the picked student) with the control questions: blank for a new round,
     * or the answers of the round at onTime. historyItems are today's earlier rounds of these students.
     */
    private static JsonNode getStudentControlProtocol(Call call) {
        JsonNode target = call.params.path("forStudentOrClass");
        String onTime = target.path("onTime").asText("");
        List<JsonNode> students = new ArrayList<>();
        for (JsonNode student : call.store.list("students")) {
            boolean inClass = false;
            for (JsonNode idClass : student.path("classes")) {
                inClass |= target.has("idClass") && idClass.asInt() == target.path("idClass").asInt();
            }
            if (inClass || target.has("idReference") && student.path("idReference").asInt() == target.path("idReference").asInt()) {
                students.add(student);
            }
        }
        List<JsonNode> questions = questions(call, "student");
        TreeSet<String> history = new TreeSet<>();
        ArrayNode items = call.array();
        for (JsonNode student : students) {
            int idReference = student.path("idReference").asInt();
            ObjectNode item = items.addObject();
            item.put("idReference", idReference);
            item.put("name", student.path("name").asText());
            item.put("gender", student.path("gender").asText());
            item.put("thumbnailURL", SchoolService.mediaUrl(call, student.path("idMedia").asInt()));
            item.put("idMedia", student.path("idMedia").asInt());
            ArrayNode itemQuestions = item.putArray("questions");
            for (JsonNode question : questions) {
                for (JsonNode stored : call.store.list("measurements")) {
                    if (stored.path("idQuestion").asInt() == question.path("idQuestion").asInt()
                            && stored.path("idReference").asInt() == idReference && stored.path("isActive").asBoolean()
                            && stored.path("date").asText().equals(today())) {
                        history.add(stored.path("batch").asText());
                    }
                }
                ObjectNode measurement = onTime.isEmpty() ? null : measurement(call, question, "idReference", idReference, today(), onTime);
                ObjectNode answered = answered(question, measurement);
                if (measurement == null) {
                    answered.putNull("batch");
                } else {
                    answered.put("batch", onTime);
                }
                itemQuestions.add(answered);
            }
        }
        ObjectNode data = call.object();
        ArrayNode historyItems = data.putArray("historyItems");
        history.forEach(historyItems::add);
        data.put("enableApplyToAll", settings(call).path("enableApplyToAll").asBoolean());
        data.set("items", items);
        return data;
    }

    // ---- nursery ----

    /** The blank template first, then one record per (student, batch) of the nursery measurements, newest first. */
    private static JsonNode getNurseryProtocol(Call call) {
        List<JsonNode> questions = questions(call, "nursery");
        Map<String, ObjectNode> records = new LinkedHashMap<>();
        for (JsonNode stored : call.store.list("measurements")) {
            ObjectNode student = call.store.find("students", "idReference", stored.path("idReference").asInt());
            if (!stored.path("isActive").asBoolean() || student == null || !contains(questions, stored.path("idQuestion").asInt())
                    || !matches(student, call.params.path("searchTerm").asText(""))) {
                continue;
            }
            String key = stored.path("idReference").asInt() + "|" + stored.path("batch").asText();
            if (!records.containsKey(key)) {
                ObjectNode record = nurseryRecord(call, student, stored.path("batch").asText());
                ArrayNode recordQuestions = record.putArray("questions");
                for (JsonNode question : questions) {
                    recordQuestions.add(answered(question, measurement(call, question, "idReference",
                            student.path("idReference").asInt(), null, stored.path("batch").asText())));
                }
                records.put(key, record);
            }
        }
        List<ObjectNode> sorted = new ArrayList<>(records.values());
        sorted.sort(Comparator.comparing((ObjectNode record) -> record.path("batch").asText()).reversed());

        ObjectNode blank = nurseryRecord(call, null, "");
        ArrayNode blankQuestions = blank.putArray("questions");
        for (JsonNode question : questions) {
            blankQuestions.add(answered(question, null));
        }
        ObjectNode data = call.object();
        ArrayNode items = data.putArray("items");
        items.add(blank);
        items.addAll(page(sorted, call.params.path("pageOffset").asInt(), call.params.path("pageSize").asInt(40)));
        return data;
    }

    private static ObjectNode nurseryRecord(Call call, JsonNode student, String batch) {
        ObjectNode record = call.object();
        record.put("idReference", student == null ? 0 : student.path("idReference").asInt());
        record.put("name", student == null ? "" : student.path("name").asText());
        record.put("gender", student == null ? "" : student.path("gender").asText());
        record.put("thumbnailURL", student == null ? "" : SchoolService.mediaUrl(call, student.path("idMedia").asInt()));
        record.put("batch", batch);
        return record;
    }

    // ---- saving measurements ----

    /**
     * Upserts each row: by idMeasurement, else by (question, person or class, date, batch). A row without a batch
     * is a new round named by the time. Students' rows come back with their batch and id; a check-in or check-out
     * gets a message.
     */
    private static JsonNode saveMeasurements(Call call) throws ServiceException {
        LocalDateTime now = LocalDateTime.now();
        ArrayNode saved = call.array();
        String message = "";
        for (JsonNode row : call.params.path("data")) {
            ObjectNode question = call.store.find("protocolQuestions", "idQuestion", row.path("idQuestion").asInt());
            if (question == null) {
                throw new ServiceException("ER42", "Pergunta não encontrada");
            }
            String field = row.has("idClass") ? "idClass" : "idReference";
            int id = row.path(field).asInt();
            String batch = row.hasNonNull("batch") ? row.get("batch").asText() : now.format(TIME);
            // A nursery batch is the record's date and time, "yyyy-MM-dd'T'HH:mm:ss".
            String date = question.path("protocol").asText().equals("nursery") && batch.length() >= 10
                    ? batch.substring(0, 10).replace("-", "") : today();
            ObjectNode measurement = row.path("idMeasurement").asInt() > 0
                    ? call.store.find("measurements", "idMeasurement", row.path("idMeasurement").asInt())
                    : measurement(call, question, field, id, date, batch);
            if (measurement == null) {
                measurement = call.store.list("measurements").addObject();
                measurement.put("idMeasurement", call.store.nextId("measurements", "idMeasurement"));
                measurement.put("idQuestion", question.path("idQuestion").asInt());
                measurement.put(field, id);
                measurement.put("date", date);
            }
            measurement.put("batch", batch);
            measurement.put("value", row.path("value").asText());
            measurement.put("isActive", row.path("isActive").asBoolean(true));
            measurement.put("timestamp", now.format(TIMESTAMP));
            if (field.equals("idReference") && call.store.find("students", "idReference", id) != null) {
                ObjectNode item = saved.addObject();
                item.put("idQuestion", question.path("idQuestion").asInt());
                item.put("idReference", id);
                item.put("value", measurement.path("value").asText());
                item.put("batch", batch);
                item.put("idMeasurement", measurement.path("idMeasurement").asInt());
            }
            if (question.path("protocol").asText().equals("checkin")) {
                message = "Check-in registrado às " + now.format(TIME) + ".";
            } else if (question.path("protocol").asText().equals("checkout")) {
                message = "Check-out registrado às " + now.format(TIME) + ".";
            }
        }
        ObjectNode data = call.object();
        if (!message.isEmpty()) {
            data.put("message", message);
        }
        data.set("measurements", saved);
        return data;
    }

    // ---- absences ----

    private static JsonNode getStudentsAndProfessionals(Call call) {
        String term = call.params.path("searchTerm").asText("");
        List<ObjectNode> found = new ArrayList<>();
        for (String list : new String[] {"professionals", "students"}) {
            for (JsonNode stored : call.store.list(list)) {
                if (matches(stored, term)) {
                    ObjectNode item = call.object();
                    item.put("scope", list.equals("students") ? "STUDENT" : "PROFESSIONAL");
                    item.put("name", stored.path("name").asText());
                    item.put("idReference", stored.path("idReference").asInt());
                    item.put("gender", stored.path("gender").asText());
                    item.put("thumbnailUrl", SchoolService.mediaUrl(call, stored.path("idMedia").asInt()));
                    item.put("idMediaContent", stored.path("idMedia").asInt());
                    found.add(item);
                }
            }
        }
        ObjectNode data = call.object();
        data.putArray("items").addAll(page(found, call.params.path("pageOffset").asInt(), call.params.path("pageSize").asInt(20)));
        return data;
    }

    /** The reasons, and a page of the active absences whose person matches the search, latest first. */
    private static JsonNode getAbsences(Call call) {
        ObjectNode data = call.object();
        ArrayNode reasons = data.putArray("reasons");
        for (JsonNode stored : call.store.list("absenceReasons")) {
            ObjectNode reason = reasons.addObject();
            reason.put("idAbsenceReason", stored.path("idAbsenceReason").asInt());
            reason.put("name", stored.path("name").asText());
        }
        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode stored : call.store.list("absences")) {
            JsonNode person = person(call, stored.path("FK_idReference").asInt());
            if (stored.path("isActive").asBoolean() && person != null && matches(person, call.params.path("searchTerm").asText(""))) {
                ObjectNode absence = call.object();
                absence.put("idAbsence", stored.path("idAbsence").asInt());
                absence.put("description", stored.path("description").asText());
                absence.put("personType", stored.path("personType").asText());
                absence.put("FK_idReference", stored.path("FK_idReference").asInt());
                absence.put("gender", person.path("gender").asText());
                absence.put("name", person.path("name").asText());
                absence.put("thumbnailURL", SchoolService.mediaUrl(call, person.path("idMedia").asInt()));
                absence.put("begin", stored.path("begin").asText());
                absence.put("end", stored.path("end").asText());
                absence.put("FK_idAbsenceReason", stored.path("FK_idAbsenceReason").asInt());
                found.add(absence);
            }
        }
        found.sort(Comparator.comparing((ObjectNode absence) -> absence.path("begin").asText()).reversed());
        data.putArray("absences").addAll(page(found, call.params.path("pageOffset").asInt(), call.params.path("pageSize").asInt(40)));
        return data;
    }

    /** Creates (idAbsence 0) or updates the absence; with propagateForRelatives, a new one is copied to the siblings. */
    private static JsonNode saveAbsence(Call call) throws ServiceException {
        JsonNode sent = call.params.path("absence");
        int idReference = sent.path("FK_idReference").asInt();
        JsonNode person = person(call, idReference);
        if (person == null) {
            throw new ServiceException("ER43", "Pessoa não encontrada");
        }
        ObjectNode absence;
        if (sent.path("idAbsence").asInt() > 0) {
            absence = call.store.find("absences", "idAbsence", sent.path("idAbsence").asInt());
            if (absence == null) {
                throw new ServiceException("ER44", "Afastamento não encontrado");
            }
        } else {
            absence = newAbsence(call, person);
        }
        putAbsence(absence, sent);
        if (sent.path("idAbsence").asInt() == 0 && call.params.path("propagateForRelatives").asBoolean()
                && person.has("idStudent")) {
            for (JsonNode sibling : siblings(call, person.path("idStudent").asInt())) {
                putAbsence(newAbsence(call, sibling), sent);
            }
        }
        return null;
    }

    private static ObjectNode newAbsence(Call call, JsonNode person) {
        int idAbsence = call.store.nextId("absences", "idAbsence");
        ObjectNode absence = call.store.list("absences").addObject();
        absence.put("idAbsence", idAbsence);
        absence.put("FK_idReference", person.path("idReference").asInt());
        absence.put("personType", person.has("idStudent") ? "S" : "P");
        return absence;
    }

    /** Copies the sent fields; begin and end come as "yyyy-MM-dd HH:mm" and are kept with seconds. */
    private static void putAbsence(ObjectNode absence, JsonNode sent) {
        absence.put("FK_idAbsenceReason", sent.path("FK_idAbsenceReason").asInt());
        absence.put("description", sent.path("description").asText());
        absence.put("begin", withSeconds(sent.path("begin").asText()));
        absence.put("end", withSeconds(sent.path("end").asText()));
        absence.put("isActive", sent.path("isActive").asBoolean(true));
        absence.putNull("FK_idSubsidiary");
    }

    private static String withSeconds(String dateTime) {
        return dateTime.length() == 16 ? dateTime + ":00" : dateTime;
    }

    /** The other students who share a responsible with the student. */
    private static List<JsonNode> siblings(Call call, int idStudent) {
        List<JsonNode> siblings = new ArrayList<>();
        for (JsonNode kinship : call.store.list("kinships")) {
            if (kinship.path("idStudent").asInt() != idStudent) {
                continue;
            }
            for (JsonNode other : call.store.list("kinships")) {
                ObjectNode student = call.store.find("students", "idStudent", other.path("idStudent").asInt());
                if (other.path("idResponsible").asInt() == kinship.path("idResponsible").asInt()
                        && other.path("idStudent").asInt() != idStudent && student != null && !siblings.contains(student)) {
                    siblings.add(student);
                }
            }
        }
        return siblings;
    }

    /** Whether an active absence of the person covers the present moment. */
    private static boolean isHealthAbsent(Call call, int idReference) {
        String now = LocalDateTime.now().format(TIMESTAMP);
        for (JsonNode absence : call.store.list("absences")) {
            if (absence.path("FK_idReference").asInt() == idReference && absence.path("isActive").asBoolean()
                    && absence.path("begin").asText().compareTo(now) <= 0 && absence.path("end").asText().compareTo(now) >= 0) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    private static JsonNode settings(Call call) {
        return call.store.root().path("healthProtocolSettings");
    }

    private static String today() {
        return LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static List<JsonNode> questions(Call call, String protocol) {
        List<JsonNode> questions = new ArrayList<>();
        for (JsonNode question : call.store.list("protocolQuestions")) {
            if (question.path("protocol").asText().equals(protocol)) {
                questions.add(question);
            }
        }
        return questions;
    }

    /** The question as the app reads it, with the measurement's id and value (0 and "" when not measured). */
    private static ObjectNode answered(JsonNode question, JsonNode measurement) {
        ObjectNode answered = Backend.MAPPER.createObjectNode();
        answered.put("idQuestion", question.path("idQuestion").asInt());
        answered.put("type", question.path("type").asText());
        answered.put("text", question.path("text").asText());
        answered.put("idMeasurement", measurement == null ? 0 : measurement.path("idMeasurement").asInt());
        answered.put("value", measurement == null ? "" : measurement.path("value").asText());
        return answered;
    }

    /** The active measurement of the question for the person or class (field) on the date (any date when null) and batch. */
    private static ObjectNode measurement(Call call, JsonNode question, String field, int id, String date, String batch) {
        for (JsonNode stored : call.store.list("measurements")) {
            if (stored.path("idQuestion").asInt() == question.path("idQuestion").asInt() && stored.path(field).asInt() == id
                    && (date == null || stored.path("date").asText().equals(date)) && stored.path("batch").asText().equals(batch)
                    && stored.path("isActive").asBoolean()) {
                return (ObjectNode) stored;
            }
        }
        return null;
    }

    /** The last saved active measurement of the question for the person or class on the date, whatever its batch. */
    private static ObjectNode latest(Call call, JsonNode question, String field, int id, String date) {
        ObjectNode latest = null;
        for (JsonNode stored : call.store.list("measurements")) {
            if (stored.path("idQuestion").asInt() == question.path("idQuestion").asInt() && stored.path(field).asInt() == id
                    && stored.path("date").asText().equals(date) && stored.path("isActive").asBoolean()
                    && (latest == null || stored.path("timestamp").asText().compareTo(latest.path("timestamp").asText()) >= 0)) {
                latest = (ObjectNode) stored;
            }
        }
        return latest;
    }

    /** The student or professional with the person id, or null. */
    private static JsonNode person(Call call, int idReference) {
        ObjectNode student = call.store.find("students", "idReference", idReference);
        return student != null ? student : call.store.find("professionals", "idReference", idReference);
    }

    private static boolean contains(List<JsonNode> questions, int idQuestion) {
        for (JsonNode question : questions) {
            if (question.path("idQuestion").asInt() == idQuestion) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JsonNode named, String term) {
        return named.path("name").asText().toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
    }

    private static List<ObjectNode> page(List<ObjectNode> all, int offset, int size) {
        return all.subList(Math.min(offset, all.size()), Math.min(offset + size, all.size()));
    }
}
