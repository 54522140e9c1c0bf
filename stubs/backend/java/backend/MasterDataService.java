/* Part of the stand-in for the school backend, which can't be had (see Backend.java): MasterDataService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Service class "masterDataService": pages of classes, gates, students, responsibles and professionals for the
 * pickers and the master data screens, each page with the records the app links to it (levels, teachers,
 * kinships, ...). Lists are in name order; a search term keeps the names that contain it.
 */
public class MasterDataService {

    private static final Collator NAME_ORDER = Collator.getInstance(new Locale("pt", "BR"));

    static void register(Backend backend) {
        backend.register("masterDataService", "getClasses", MasterDataService::getClasses);
        backend.register("masterDataService", "getGates", MasterDataService::getGates);
        backend.register("masterDataService", "getStudents", MasterDataService::getStudents);
        backend.register("masterDataService", "getResponsibles", MasterDataService::getResponsibles);
        backend.register("masterDataService", "getClassesMasterData", MasterDataService::getClassesMasterData);
        backend.register("masterDataService", "getProfessionalsForSelection",
                MasterDataService::getProfessionalsForSelection);
        backend.register("masterDataService", "getClassStudents", MasterDataService::getClassStudents);
    }

    // ---- pickers: data.pageSize, data.pageIndex (0-based), data.ignoreIds ----

    private static JsonNode getClasses(Call call) {
        ObjectNode data = call.object();
        ArrayNode classes = data.putArray("classes");
        for (JsonNode stored : pickerPage(call, "classes", "idClass")) {
            classes.addObject().put("name", stored.path("name").asText())
                    .put("idClass", stored.path("idClass").asInt());
        }
        return data;
    }

    private static JsonNode getGates(Call call) {
        ObjectNode data = call.object();
        ArrayNode gates = data.putArray("gates");
        for (JsonNode stored : pickerPage(call, "gates", "idGate")) {
            gates.addObject().put("name", stored.path("name").asText()).put("idGate", stored.path("idGate").asInt());
        }
        return data;
    }

    /** The page the picker asks for in data, without the ids it already holds. */
    private static List<JsonNode> pickerPage(Call call, String list, String idField) {
        ObjectNode request = call.data();
        Set<Integer> ignoreIds = new HashSet<>();
        for (JsonNode id : request.path("ignoreIds")) {
            ignoreIds.add(id.asInt());
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode node : sorted(call.store.list(list), request.path("searchTerm").asText(""))) {
            if (!ignoreIds.contains(node.path(idField).asInt())) {
                found.add(node);
            }
        }
        int pageSize = request.path("pageSize").asInt(20);
        return page(found, request.path("pageIndex").asInt(0) * pageSize, pageSize);
    }

    // ---- master data screens: pageSize, pageOffset (rows held), searchTerm ----

    /** A page of students with their classes, levels, responsibles, kinships and custom fields. */
    private static JsonNode getStudents(Call call) {
        List<JsonNode> page = paramsPage(call, "students");
        ObjectNode data = call.object();
        data.set("levelsAndSubjects", levels(call));
        Set<Integer> classIds = new HashSet<>();
        Set<Integer> studentIds = new HashSet<>();
        ArrayNode students = data.putArray("students");
        for (JsonNode stored : page) {
            students.add(student(call, stored));
            studentIds.add(stored.path("idStudent").asInt());
            for (JsonNode idClass : stored.path("classes")) {
                classIds.add(idClass.asInt());
            }
        }
        ArrayNode classes = data.putArray("classes");
        for (JsonNode stored : call.store.list("classes")) {
            if (classIds.contains(stored.path("idClass").asInt())) {
                classes.add(SchoolService.classItem(call, stored));
            }
        }
        Set<Integer> responsibleIds = new HashSet<>();
        ArrayNode kinships = kinships(call, "idStudent", studentIds, "idResponsible", responsibleIds);
        ArrayNode responsibles = data.putArray("responsibles");
        for (JsonNode stored : call.store.list("responsibles")) {
            if (responsibleIds.contains(stored.path("idResponsible").asInt())) {
                responsibles.add(responsible(call, stored));
            }
        }
        data.set("kinshipTypes", kinshipTypes(call, "name"));
        data.set("kinships", kinships);
        data.set("defaultCustomFields", call.store.list("defaultCustomFields").deepCopy());
        return data;
    }

    /** A page of responsibles with their students and kinships. */
    private static JsonNode getResponsibles(Call call) {
        List<JsonNode> page = paramsPage(call, "responsibles");
        ObjectNode data = call.object();
        Set<Integer> responsibleIds = new HashSet<>();
        ArrayNode responsibles = data.putArray("responsibles");
        for (JsonNode stored : page) {
            responsibles.add(responsible(call, stored));
            responsibleIds.add(stored.path("idResponsible").asInt());
        }
        Set<Integer> studentIds = new HashSet<>();
        ArrayNode kinships = kinships(call, "idResponsible", responsibleIds, "idStudent", studentIds);
        ArrayNode students = data.putArray("students");
        for (JsonNode stored : call.store.list("students")) {
            if (studentIds.contains(stored.path("idStudent").asInt())) {
                students.add(student(call, stored));
            }
        }
        data.set("kinshipTypes", kinshipTypes(call, "name"));
        data.set("kinships", kinships);
        return data;
    }

    /** A page of classes with levels, teacher roles, their teachers and their students. */
    private static JsonNode getClassesMasterData(Call call) {
        List<JsonNode> page = paramsPage(call, "classes");
        ObjectNode data = call.object();
        data.set("levelsAndSubjects", levels(call));
        Set<Integer> classIds = new HashSet<>();
        ArrayNode classes = data.putArray("classes");
        for (JsonNode stored : page) {
            classes.add(SchoolService.classItem(call, stored));
            classIds.add(stored.path("idClass").asInt());
        }
        ArrayNode teacherRoles = data.putArray("teacherRoles");
        for (JsonNode role : call.store.list("teacherRoles")) {
            teacherRoles.add(role.deepCopy());
        }
        Set<Integer> professionalIds = new HashSet<>();
        ArrayNode classTeachers = data.putArray("classTeachers");
        for (JsonNode link : call.store.list("classTeachers")) {
            if (classIds.contains(link.path("idClass").asInt())) {
                classTeachers.addObject()
                        .put("idClass", link.path("idClass").asInt())
                        .put("idTeacherRole", link.path("idTeacherRole").asInt())
                        .put("idProfessional", link.path("idProfessional").asInt())
                        .put("idSubject", link.path("idSubject").asInt());
                professionalIds.add(link.path("idProfessional").asInt());
            }
        }
        ArrayNode professionals = data.putArray("professionals");
        for (JsonNode stored : call.store.list("professionals")) {
            if (professionalIds.contains(stored.path("idProfessional").asInt())) {
                professionals.add(SchoolService.professional(call, stored));
            }
        }
        ArrayNode students = data.putArray("students");
        for (JsonNode stored : sorted(call.store.list("students"), "")) {
            for (JsonNode idClass : stored.path("classes")) {
                if (classIds.contains(idClass.asInt())) {
                    students.add(student(call, stored));
                    break;
                }
            }
        }
        return data;
    }

    /** A page of professionals to pick a class's teacher from: a plain array. */
    private static JsonNode getProfessionalsForSelection(Call call) {
        ArrayNode professionals = call.array();
        for (JsonNode stored : paramsPage(call, "professionals")) {
            professionals.add(SchoolService.professional(call, stored));
        }
        return professionals;
    }

    /** The students of a class (no paging). */
    private static JsonNode getClassStudents(Call call) {
        int idClass = call.params.path("idClass").asInt();
        ObjectNode data = call.object();
        ArrayNode students = data.putArray("students");
        for (JsonNode stored : sorted(call.store.list("students"), call.params.path("searchTerm").asText(""))) {
            boolean member = false;
            for (JsonNode id : stored.path("classes")) {
                member |= id.asInt() == idClass;
            }
            if (member) {
                students.addObject()
                        .put("idStudent", stored.path("idStudent").asInt())
                        .put("studentName", stored.path("name").asText())
                        .put("gender", stored.path("gender").asText())
                        .put("thumbnailURL", SchoolService.mediaUrl(call, stored.path("idMedia").asInt()))
                        .put("idMedia", stored.path("idMedia").asInt());
            }
        }
        return data;
    }

    // ---- records as the app reads them ----

    /** «StudentRecord», with idReference for the nursery picker and the student's pickers. */
    private static ObjectNode student(Call call, JsonNode stored) {
        ObjectNode student = call.object();
        int idStudent = stored.path("idStudent").asInt();
        int idMedia = stored.path("idMedia").asInt();
        student.put("idStudent", idStudent);
        student.put("idReference", stored.path("idReference").asInt());
        student.put("name", stored.path("name").asText());
        student.put("idMedia", idMedia);
        student.put("birth", stored.path("birth").asText());
        student.put("gender", stored.path("gender").asText());
        student.put("comments", stored.path("comments").asText());
        student.put("healthPlanName", stored.path("healthPlanName").asText());
        student.put("healthPlanNumber", stored.path("healthPlanNumber").asText());
        student.put("externalReference", stored.path("externalReference").asText());
        student.put("thumbnailURL", SchoolService.mediaUrl(call, idMedia));
        student.put("mediaURL", SchoolService.mediaUrl(call, idMedia));
        student.set("classes", stored.path("classes").deepCopy());
        student.set("alergies", stored.path("alergies").deepCopy());
        ArrayNode pickers = student.putArray("newPickers");
        for (JsonNode picker : call.store.list("pickers")) {
            if (picker.path("idStudent").asInt() == idStudent && picker.path("isActive").asBoolean()) {
                pickers.addObject()
                        .put("idPicker", picker.path("idPicker").asInt())
                        .put("name", picker.path("name").asText())
                        .put("document", picker.path("document").asText())
                        .put("fileName", SchoolService.mediaUrl(call, picker.path("FK_idMediaContent").asInt()))
                        .put("FK_idMediaContent", picker.path("FK_idMediaContent").asInt())
                        .put("observation", picker.path("observation").asText())
                        .put("FK_idKinshipType", picker.path("FK_idKinshipType").asInt());
            }
        }
        student.set("kinshipTypes", kinshipTypes(call, "type"));
        // A student without values of its own shows the school's fields.
        JsonNode customFields = stored.path("customFields");
        student.set("customFields", customFields.isArray() ? customFields.deepCopy()
                : call.store.list("defaultCustomFields").deepCopy());
        return student;
    }

    /** «Responsible». */
    private static ObjectNode responsible(Call call, JsonNode stored) {
        ObjectNode responsible = call.object();
        int idMedia = stored.path("idMedia").asInt();
        responsible.put("idResponsible", stored.path("idResponsible").asInt());
        responsible.put("name", stored.path("name").asText());
        responsible.put("idMedia", idMedia);
        responsible.put("registerCode", stored.path("registerCode").asText());
        responsible.put("gender", stored.path("gender").asText());
        responsible.put("isPaymentAlert", stored.path("isPaymentAlert").asBoolean());
        responsible.put("comments", stored.path("comments").asText());
        responsible.put("thumbnailURL", SchoolService.mediaUrl(call, idMedia));
        responsible.put("mediaURL", SchoolService.mediaUrl(call, idMedia));
        responsible.put("cpf", stored.path("cpf").asText());
        responsible.put("externalReference", stored.path("externalReference").asText());
        responsible.set("emails", stored.path("emails").deepCopy());
        responsible.set("telephones", stored.path("telephones").deepCopy());
        return responsible;
    }

    private static ArrayNode levels(Call call) {
        ArrayNode levels = call.array();
        for (JsonNode stored : call.store.list("levels")) {
            levels.add(stored.deepCopy());
        }
        return levels;
    }

    /** The kinship types, their name under the key the reader expects ("name", or "type" beside pickers). */
    private static ArrayNode kinshipTypes(Call call, String nameKey) {
        ArrayNode types = call.array();
        for (JsonNode stored : call.store.list("kinshipTypes")) {
            types.addObject().put("idKinshipType", stored.path("idKinshipType").asInt())
                    .put(nameKey, stored.path("name").asText());
        }
        return types;
    }

    /** The kinships whose field has one of the ids; the other side's ids are gathered in otherIds. */
    private static ArrayNode kinships(Call call, String field, Set<Integer> ids, String otherField,
            Set<Integer> otherIds) {
        ArrayNode kinships = call.array();
        for (JsonNode kinship : call.store.list("kinships")) {
            if (ids.contains(kinship.path(field).asInt())) {
                kinships.add(kinship.deepCopy());
                otherIds.add(kinship.path(otherField).asInt());
            }
        }
        return kinships;
    }

    // ---- lists ----

    /** The page the top-level pageSize, pageOffset and searchTerm ask for. */
    private static List<JsonNode> paramsPage(Call call, String list) {
        List<JsonNode> found = sorted(call.store.list(list), call.params.path("searchTerm").asText(""));
        return page(found, call.params.path("pageOffset").asInt(0), call.params.path("pageSize").asInt(40));
    }

    /** The elements whose name contains the term (any case), in name order. */
    private static List<JsonNode> sorted(ArrayNode array, String searchTerm) {
        String term = searchTerm.toLowerCase(Locale.ROOT);
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode node : array) {
            if (node.path("name").asText().toLowerCase(Locale.ROOT).contains(term)) {
                found.add(node);
            }
        }
        found.sort((first, second) -> NAME_ORDER.compare(first.path("name").asText(), second.path("name").asText()));
        return found;
    }

    private static List<JsonNode> page(List<JsonNode> list, int offset, int size) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, Math.min(from + Math.max(size, 0), list.size()));
    }
}
