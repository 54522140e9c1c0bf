/* Part of the stand-in for the school backend, which can't be had (see Backend.java): ReportCardService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

/**
 * Service class "reportCardService": report cards. A template ("reportCardTemplates") has subjects and groups of
 * items (a group's tabId "release" lets each student's group be released); "reportCardCycles" are the school
 * periods. "reportCardValues" hold a value per template, cycle, student, subject and item, and
 * "reportCardReleases" the release flag per template, cycle, student and group.
 */
public class ReportCardService {

    /** The item id of a column that only stands for its group. */
    private static final int GROUP_PLACEHOLDER = 9999999;

    static void register(Backend backend) {
        backend.register("reportCardService", "getOptions", ReportCardService::getOptions);
        backend.register("reportCardService", "getReportCardData", ReportCardService::getReportCardData);
        backend.register("reportCardService", "setReportCardItems", ReportCardService::setReportCardItems);
    }

    /** The classes the login teaches (the principal all), the templates and the cycles, the first of each selected. */
    private static JsonNode getOptions(Call call) {
        ObjectNode data = call.object();
        ArrayNode classes = data.putArray("classes");
        for (JsonNode schoolClass : call.store.list("classes")) {
            if (teaches(call, schoolClass.path("idClass").asInt())) {
                classes.addObject().put("name", schoolClass.path("name").asText())
                        .put("idClass", schoolClass.path("idClass").asInt())
                        .put("idDiaryVersion", schoolClass.path("idDiaryVersion").asInt());
            }
        }
        ArrayNode templates = data.putArray("templates");
        for (JsonNode stored : call.store.list("reportCardTemplates")) {
            templates.addObject().put("idTemplate", stored.path("idTemplate").asInt())
                    .put("name", stored.path("name").asText())
                    .set("subjects", stored.path("subjects").deepCopy());
        }
        data.set("cycles", call.store.list("reportCardCycles").deepCopy());
        data.put("selectedClassId", classes.path(0).path("idClass").asInt());
        data.put("selectedTemplateId", templates.path(0).path("idTemplate").asInt());
        data.put("selectedCycleId", call.store.list("reportCardCycles").path(0).path("idCycle").asInt());
        return data;
    }

    /** The columns of the template and, per student of the class, the values of the subject in the cycle. */
    private static JsonNode getReportCardData(Call call) throws ServiceException {
        int idTemplate = call.params.path("idTemplate").asInt();
        int idCycle = call.params.path("idCycle").asInt();
        int idClass = call.params.path("idClass").asInt();
        int idSubject = call.params.path("idSubject").asInt();
        ObjectNode template = call.store.find("reportCardTemplates", "idTemplate", idTemplate);
        if (template == null) {
            throw new ServiceException("ER51", "Modelo de boletim não encontrado");
        }

        ObjectNode data = call.object();
        ArrayNode columns = data.putArray("columns");
        // The first column's group is the students' column, which the app does not show.
        columns.addObject().put("idGroup", 0).put("groupName", "Aluno").put("tabId", "student")
                .put("idItem", GROUP_PLACEHOLDER).put("itemName", "").put("isExtended", 0);
        for (JsonNode group : template.path("groups")) {
            if (group.path("items").size() == 0) {
                column(columns, group).put("idItem", GROUP_PLACEHOLDER).put("itemName", "").put("isExtended", 0);
            }
            for (JsonNode item : group.path("items")) {
                column(columns, group).put("idItem", item.path("idItem").asInt())
                        .put("itemName", item.path("itemName").asText())
                        .put("isExtended", item.path("isExtended").asInt());
            }
        }

        ArrayNode items = data.putArray("items");
        for (JsonNode student : call.store.list("students")) {
            if (!contains(student.path("classes"), idClass)) {
                continue;
            }
            int idStudent = student.path("idStudent").asInt();
            ObjectNode row = items.addObject();
            row.put("idStudent", idStudent);
            row.put("name", student.path("name").asText());
            row.put("gender", student.path("gender").asText());
            row.put("idMedia", student.path("idMedia").asInt());
            row.put("thumbnailURL", SchoolService.mediaUrl(call, student.path("idMedia").asInt()));
            ObjectNode groups = row.putObject("groups");
            for (JsonNode group : template.path("groups")) {
                int idGroup = group.path("idGroup").asInt();
                ObjectNode release = release(call, idTemplate, idCycle, idStudent, idGroup);
                ObjectNode studentGroup = groups.putObject(String.valueOf(idGroup));
                studentGroup.put("idGroup", idGroup);
                studentGroup.put("isReleased", release != null && release.path("isReleased").asBoolean());
                ObjectNode values = studentGroup.putObject("items");
                for (JsonNode item : group.path("items")) {
                    int idItem = item.path("idItem").asInt();
                    ObjectNode value = value(call, idTemplate, idCycle, idStudent, idSubject, idItem);
                    values.putObject(String.valueOf(idItem))
                            .put("idValue", value == null ? 0 : value.path("idValue").asInt())
                            .put("idSubject", idSubject)
                            .put("idItem", idItem)
                            .put("value", value == null ? "" : value.path("value").asText());
                }
            }
        }
        return data;
    }

    /** Stores every value and release flag of the card sent (the whole card, in getReportCardData's shape). */
    private static JsonNode setReportCardItems(Call call) {
        int idTemplate = call.params.path("idTemplate").asInt();
        int idCycle = call.params.path("idCycle").asInt();
        for (JsonNode row : call.params.path("items")) {
            int idStudent = row.path("idStudent").asInt();
            Iterator<JsonNode> groups = row.path("groups").elements();
            while (groups.hasNext()) {
                JsonNode group = groups.next();
                int idGroup = group.path("idGroup").asInt();
                ObjectNode release = release(call, idTemplate, idCycle, idStudent, idGroup);
                if (release == null && group.path("isReleased").asBoolean()) {
                    release = call.store.list("reportCardReleases").addObject();
                    release.put("idTemplate", idTemplate).put("idCycle", idCycle).put("idStudent", idStudent)
                            .put("idGroup", idGroup);
                }
                if (release != null) {
                    release.put("isReleased", group.path("isReleased").asBoolean());
                }
                Iterator<JsonNode> values = group.path("items").elements();
                while (values.hasNext()) {
                    JsonNode sent = values.next();
                    int idSubject = sent.path("idSubject").asInt();
                    int idItem = sent.path("idItem").asInt();
                    ObjectNode value = value(call, idTemplate, idCycle, idStudent, idSubject, idItem);
                    if (value == null && sent.path("value").asText().isEmpty()) {
                        continue;
                    }
                    if (value == null) {
                        value = call.store.list("reportCardValues").addObject();
                        value.put("idValue", call.store.nextId("reportCardValues", "idValue"));
                        value.put("idTemplate", idTemplate).put("idCycle", idCycle).put("idStudent", idStudent)
                                .put("idSubject", idSubject).put("idItem", idItem);
                    }
                    value.put("value", sent.path("value").asText());
                }
            }
        }
        return null;
    }

    private static ObjectNode column(ArrayNode columns, JsonNode group) {
        return columns.addObject().put("idGroup", group.path("idGroup").asInt())
                .put("groupName", group.path("groupName").asText())
                .put("tabId", group.path("tabId").asText());
    }

    /** Whether the login teaches the class (the principal teaches all). */
    private static boolean teaches(Call call, int idClass) {
        if (call.login.path("isPrincipal").asBoolean()) {
            return true;
        }
        for (JsonNode link : call.store.list("classTeachers")) {
            if (link.path("idClass").asInt() == idClass
                    && link.path("idProfessional").asInt() == call.login.path("idProfessional").asInt()) {
                return true;
            }
        }
        return false;
    }

    private static ObjectNode value(Call call, int idTemplate, int idCycle, int idStudent, int idSubject, int idItem) {
        for (JsonNode value : call.store.list("reportCardValues")) {
            if (value.path("idTemplate").asInt() == idTemplate && value.path("idCycle").asInt() == idCycle
                    && value.path("idStudent").asInt() == idStudent && value.path("idSubject").asInt() == idSubject
                    && value.path("idItem").asInt() == idItem) {
                return (ObjectNode) value;
            }
        }
        return null;
    }

    private static ObjectNode release(Call call, int idTemplate, int idCycle, int idStudent, int idGroup) {
        for (JsonNode release : call.store.list("reportCardReleases")) {
            if (release.path("idTemplate").asInt() == idTemplate && release.path("idCycle").asInt() == idCycle
                    && release.path("idStudent").asInt() == idStudent && release.path("idGroup").asInt() == idGroup) {
                return (ObjectNode) release;
            }
        }
        return null;
    }

    private static boolean contains(JsonNode array, int value) {
        for (JsonNode item : array) {
            if (item.asInt() == value) {
                return true;
            }
        }
        return false;
    }
}
