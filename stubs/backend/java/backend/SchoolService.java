/* Part of the stand-in for the school backend, which can't be had (see Backend.java): SchoolService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

/**
 * Service class "school" (the default address): login, main menu, medicines, the old calendar, school data,
 * professionals, students, responsibles and classes. Its four message calls are in NotificationsService.
 */
public class SchoolService {

    private static final String[] LOGIN_FLAGS = {"enableDiary", "enableNotifications", "enableCalendar",
            "enableStudents", "enableProfessionals", "enableClasses", "enableSchoolData", "enableResponsibles",
            "enableMedicines", "enableTimeline", "isDiaryOKEnabled", "isArrivingAtSchoolEnabled", "enableClassDiary",
            "enableFinancial", "isProfessionalCheckinEnabled", "enableRoomChecklist", "enableSurveys", "enableTrashBin",
            "enableStudentHealthControl", "enableAbsence", "enableNursery"};

    private static final String[] MENU_FLAGS = {"isNewCalendarEnabled", "isDiaryApplyToAllEnabled",
            "isProfessionalCheckinEnabled", "isSplashTextEnabled", "forceCheckin", "isAuthorizationTimeExpired"};

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Backend backend) {
        backend.register("school", "login", SchoolService::login);
        backend.register("school", "getMainMenuUpdates", SchoolService::getMainMenuUpdates);
        backend.register("school", "getMedicines", SchoolService::getMedicines);
        backend.register("school", "getCalendar", SchoolService::getCalendar);
        backend.register("school", "changePassword", SchoolService::changePassword);
        backend.register("school", "getSchoolData", SchoolService::getSchoolData);
        backend.register("school", "setSchoolData", SchoolService::setSchoolData);
        backend.register("school", "setSchoolImage", SchoolService::setSchoolImage);
        backend.register("school", "setPrincipalImage", SchoolService::setPrincipalImage);
        backend.register("school", "getProfessionals", SchoolService::getProfessionals);
        backend.register("school", "createProfessional", call -> saveProfessional(call, true));
        backend.register("school", "setProfessionalData", call -> saveProfessional(call, false));
        backend.register("school", "deleteProfessional", SchoolService::deleteProfessional);
        backend.register("school", "createStudent", SchoolService::saveStudent);
        backend.register("school", "setStudentData", SchoolService::saveStudent);
        backend.register("school", "deleteStudent", SchoolService::deleteStudent);
        backend.register("school", "createResponsible", SchoolService::saveResponsible);
        backend.register("school", "setResponsibleData", SchoolService::saveResponsible);
        backend.register("school", "deleteResponsible", SchoolService::deleteResponsible);
        backend.register("school", "createClass", SchoolService::saveClass);
        backend.register("school", "setClassData", SchoolService::saveClass);
        backend.register("school", "deleteClass", SchoolService::deleteClass);
        backend.register("school", "setCalendarEvent", SchoolService::setCalendarEvent);
        backend.register("school", "removeCalendarEvent", SchoolService::removeCalendarEvent);
    }

    // ---- media ----

    /** URL of a stored media item, or "" when there is none. */
    public static String mediaUrl(Call call, int idMedia) {
        ObjectNode media = idMedia > 0 ? call.store.find("media", "idMedia", idMedia) : null;
        return media == null ? "" : call.fileUrl(media.path("filePath").asText());
    }

    /** Stores a file already held under filePath (e.g. an upload slot) as a new media item; returns its idMedia. */
    public static int addMedia(Call call, String mimeType, String filePath) {
        int idMedia = call.store.nextId("media", "idMedia");
        ObjectNode media = call.store.list("media").addObject();
        media.put("idMedia", idMedia);
        media.put("mimeType", mimeType);
        media.put("filePath", filePath);
        return idMedia;
    }

    /** Stores the base64 image in data.bytes as a new media item; returns its idMedia, or 0 when bytes is empty. */
    private static int putImage(Call call, ObjectNode data) {
        String bytes = data.path("bytes").asText("");
        if (bytes.isEmpty()) {
            return 0;
        }
        String mimeType = data.path("mimeType").asText();
        int idMedia = call.store.nextId("media", "idMedia");
        String filePath = "media/" + idMedia + "." + UploadService.extension(mimeType);
        call.store.putFile(filePath, Base64.getMimeDecoder().decode(bytes));
        return addMedia(call, mimeType, filePath);
    }

    // ---- login and main menu ----

    private static JsonNode login(Call call) {
        ObjectNode school = school(call);
        ObjectNode login = call.login;

        // The device's token now belongs to this login only; the replaced one goes away.
        String token = call.params.path("pushDeviceToken").asText("");
        String oldToken = call.params.path("removeOldDeviceToken").asText("");
        for (JsonNode professional : call.store.list("professionals")) {
            Iterator<JsonNode> devices = ((ObjectNode) professional).withArray("pushDevices").elements();
            while (devices.hasNext()) {
                String deviceToken = devices.next().path("pushDeviceToken").asText();
                if (deviceToken.equals(token) || deviceToken.equals(oldToken)) {
                    devices.remove();
                }
            }
        }
        if (!token.isEmpty()) {
            ObjectNode device = login.withArray("pushDevices").addObject();
            device.put("pushDeviceType", call.params.path("pushDeviceType").asText());
            device.put("pushDeviceToken", token);
        }

        ObjectNode data = call.object();
        for (String flag : LOGIN_FLAGS) {
            data.put(flag, school.path(flag).asBoolean());
        }
        data.put("notificationCount", NotificationsService.unreadCount(call));
        data.put("name", login.path("name").asText());
        data.put("idMedia", login.path("idMedia").asInt());
        data.put("idProfessional", login.path("idProfessional").asInt());
        data.put("idSchoolImage", school.path("idMedia").asInt());
        data.put("idSchoolImageLandscape", school.path("idMediaLandscape").asInt());
        data.put("schoolName", school.path("name").asText());
        data.put("thumbnailBytes", thumbnailBytes(call, login.path("idMedia").asInt()));
        data.put("lockType", school.path("lockType").asInt());
        data.put("lockMessage", school.path("lockMessage").asText());
        data.put("mediaURL", mediaUrl(call, school.path("idMedia").asInt()));
        data.put("mediaURLLandscape", mediaUrl(call, school.path("idMediaLandscape").asInt()));
        data.put("reportCardIdButtonSetting", school.path("reportCardIdButtonSetting").asText());
        data.put("classDiaryButtonSetting", school.path("classDiaryButtonSetting").asText());
        return data;
    }

    /** The login's photo as base64, or "" when it has none. */
    private static String thumbnailBytes(Call call, int idMedia) {
        ObjectNode media = idMedia > 0 ? call.store.find("media", "idMedia", idMedia) : null;
        byte[] bytes = media == null ? null : call.store.getFile(media.path("filePath").asText());
        return bytes == null ? "" : Base64.getEncoder().encodeToString(bytes);
    }

    private static JsonNode getMainMenuUpdates(Call call) {
        ObjectNode school = school(call);
        ObjectNode data = call.object();
        data.put("notificationCount", NotificationsService.unreadCount(call));
        data.put("idSchoolImage", school.path("idMedia").asInt());
        ArrayNode todayMedicines = medicineRows(call, LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        data.set("todayMedicines", todayMedicines);
        data.put("diaryCount", unreadDiaryCount(call));
        data.put("medicineCount", pendingMedicineCount(todayMedicines));
        data.put("timelineCount", unreadPostCount(call));
        data.put("classDiaryCount", classDiaryCount(call));
        for (String flag : MENU_FLAGS) {
            data.put(flag, school.path(flag).asBoolean());
        }
        data.put("forceCheckin", data.path("forceCheckin").asBoolean() && !HealthProtocolService.isCheckedInToday(call));
        data.put("isTimeDeviceOk", isTimeDeviceOk(call.params.path("dateTimeExpired").asText("")));
        return data;
    }

    /** The device clock counts as right when it is within ten minutes of the stand-in's. */
    private static boolean isTimeDeviceOk(String deviceDateTime) {
        try {
            LocalDateTime device = LocalDateTime.parse(deviceDateTime, TIMESTAMP);
            return Math.abs(Duration.between(device, LocalDateTime.now()).toMinutes()) <= 10;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static JsonNode changePassword(Call call) {
        call.login.put("password", call.params.path("newPassword").asText());
        return call.object();
    }

    // ---- school data ----

    private static ObjectNode school(Call call) {
        return (ObjectNode) call.store.root().get("school");
    }

    private static ObjectNode principal(Call call) {
        return call.store.find("professionals", "isPrincipal", true);
    }

    private static JsonNode getSchoolData(Call call) {
        ObjectNode school = school(call);
        ObjectNode data = call.object();
        data.set("principalData", professional(call, principal(call)));
        ObjectNode schoolData = data.putObject("schoolData");
        schoolData.put("idSchool", school.path("idSchool").asInt());
        for (String field : new String[] {"name", "cnpj", "inscricaoMunicipal", "address", "neighborhood", "city",
                "state", "zip"}) {
            schoolData.put(field, school.path(field).asText());
        }
        schoolData.put("idMedia", school.path("idMedia").asInt());
        schoolData.put("idMediaLandscape", school.path("idMediaLandscape").asInt());
        schoolData.put("mediaURL", mediaUrl(call, school.path("idMedia").asInt()));
        schoolData.put("mediaURLLandscape", mediaUrl(call, school.path("idMediaLandscape").asInt()));
        schoolData.set("emails", school.get("emails").deepCopy());
        schoolData.set("telephones", school.get("telephones").deepCopy());
        return data;
    }

    private static JsonNode setSchoolData(Call call) {
        ObjectNode school = school(call);
        JsonNode schoolData = call.data().path("schoolData");
        for (String field : new String[] {"name", "cnpj", "inscricaoMunicipal", "address", "neighborhood", "city",
                "state", "zip"}) {
            school.put(field, schoolData.path(field).asText());
        }
        school.set("emails", schoolData.get("emails").deepCopy());
        school.set("telephones", schoolData.get("telephones").deepCopy());

        JsonNode principalData = call.data().path("principalData");
        ObjectNode principal = call.store.find("professionals", "idProfessional",
                principalData.path("idProfessional").asInt());
        principal.put("name", principalData.path("name").asText());
        principal.put("cpf", principalData.path("cpf").asText());
        principal.put("gender", principalData.path("gender").asText());
        principal.set("emails", principalData.get("emails").deepCopy());
        principal.set("telephones", principalData.get("telephones").deepCopy());
        return call.object();
    }

    private static JsonNode setSchoolImage(Call call) {
        ObjectNode school = school(call);
        String field = call.data().path("isLandscape").asBoolean() ? "idMediaLandscape" : "idMedia";
        int idMedia = putImage(call, call.data());
        if (idMedia > 0) {
            school.put(field, idMedia);
        }
        ObjectNode data = call.object();
        data.put("idMedia", school.path(field).asInt());
        return data;
    }

    private static JsonNode setPrincipalImage(Call call) {
        ObjectNode principal = principal(call);
        int idMedia = putImage(call, call.data());
        if (idMedia > 0) {
            principal.put("idMedia", idMedia);
        }
        ObjectNode data = call.object();
        data.put("idMedia", principal.path("idMedia").asInt());
        return data;
    }

    // ---- professionals ----

    /** «Professional» as the app reads it. */
    static ObjectNode professional(Call call, JsonNode stored) {
        ObjectNode professional = call.object();
        professional.put("idProfessional", stored.path("idProfessional").asInt());
        professional.put("idReference", stored.path("idReference").asInt());
        professional.put("name", stored.path("name").asText());
        professional.put("cpf", stored.path("cpf").asText());
        professional.put("idMedia", stored.path("idMedia").asInt());
        professional.put("idProfessionalRole", stored.path("idProfessionalRole").asInt());
        professional.put("registerCode", stored.path("registerCode").asText());
        professional.put("initialPassword", stored.path("initialPassword").asText());
        professional.put("gender", stored.path("gender").asText());
        professional.put("thumbnailURL", mediaUrl(call, stored.path("idMedia").asInt()));
        professional.put("mediaURL", mediaUrl(call, stored.path("idMedia").asInt()));
        professional.put("isPrincipal", stored.path("isPrincipal").asBoolean());
        professional.put("isHealthAbsence", stored.path("isHealthAbsence").asBoolean());
        professional.set("emails", stored.get("emails").deepCopy());
        professional.set("telephones", stored.get("telephones").deepCopy());
        return professional;
    }

    private static JsonNode getProfessionals(Call call) {
        ObjectNode data = call.object();
        ArrayNode levels = data.putArray("levelsAndSubjects");
        for (JsonNode stored : call.store.list("levels")) {
            ObjectNode level = levels.addObject();
            level.put("idLevel", stored.path("idLevel").asInt());
            level.put("name", stored.path("name").asText());
            ArrayNode subjects = level.putArray("subjects");
            for (JsonNode subject : stored.path("subjects")) {
                subjects.addObject().put("idSubject", subject.path("idSubject").asInt())
                        .put("name", subject.path("name").asText());
            }
        }
        ArrayNode classes = data.putArray("classes");
        for (JsonNode stored : call.store.list("classes")) {
            classes.add(classItem(call, stored));
        }
        ArrayNode professionalRoles = data.putArray("professionalRoles");
        for (JsonNode role : call.store.list("professionalRoles")) {
            professionalRoles.add(role.deepCopy());
        }
        ArrayNode teacherRoles = data.putArray("teacherRoles");
        for (JsonNode role : call.store.list("teacherRoles")) {
            teacherRoles.add(role.deepCopy());
        }
        ArrayNode professionals = data.putArray("professionals");
        for (JsonNode stored : call.store.list("professionals")) {
            ObjectNode professional = professional(call, stored);
            ArrayNode professionalClasses = professional.putArray("classes");
            for (JsonNode link : call.store.list("classTeachers")) {
                if (link.path("idProfessional").asInt() == stored.path("idProfessional").asInt()) {
                    professionalClasses.addObject().put("idClass", link.path("idClass").asInt())
                            .put("idTeacherRole", link.path("idTeacherRole").asInt())
                            .put("idSubject", link.path("idSubject").asInt());
                }
            }
            professionals.add(professional);
        }
        return data;
    }

    /** createProfessional and setProfessionalData. */
    private static JsonNode saveProfessional(Call call, boolean isNew) {
        ObjectNode data = call.data();
        ObjectNode professional = call.store.find("professionals", "idProfessional",
                data.path("idProfessional").asInt());
        if (professional == null || isNew) {
            professional = call.store.list("professionals").addObject();
            professional.put("idProfessional", call.store.nextId("professionals", "idProfessional"));
            professional.put("idReference", nextReference(call));
            professional.put("registerCode", String.valueOf(nextCode(call, "professionals", 1000)));
            professional.put("isPrincipal", false);
            professional.put("isHealthAbsence", false);
            professional.put("idMedia", 0);
            professional.putArray("pushDevices");
        }
        professional.put("name", data.path("name").asText());
        professional.put("cpf", data.path("cpf").asText());
        professional.put("gender", data.path("gender").asText());
        professional.put("idProfessionalRole", data.path("idProfessionalRole").asInt());
        professional.set("emails", data.get("emails").deepCopy());
        professional.set("telephones", data.get("telephones").deepCopy());
        // A typed initial password is the professional's new password.
        String initialPassword = data.path("initialPassword").asText("");
        if (!initialPassword.isEmpty()) {
            professional.put("initialPassword", initialPassword);
            professional.put("password", initialPassword);
        }
        int idMedia = putImage(call, data);
        if (idMedia > 0) {
            professional.put("idMedia", idMedia);
        }

        int idProfessional = professional.path("idProfessional").asInt();
        removeWhere(call.store.list("classTeachers"), "idProfessional", idProfessional);
        for (JsonNode link : data.path("classes")) {
            call.store.list("classTeachers").addObject()
                    .put("idClass", link.path("idClass").asInt())
                    .put("idProfessional", idProfessional)
                    .put("idTeacherRole", link.path("idTeacherRole").asInt())
                    .put("idSubject", link.path("idSubject").asInt());
        }

        ObjectNode reply = call.object();
        reply.put("idMedia", professional.path("idMedia").asInt());
        reply.put("idProfessional", idProfessional);
        reply.put("registerCode", professional.path("registerCode").asText());
        return reply;
    }

    private static JsonNode deleteProfessional(Call call) throws ServiceException {
        int idProfessional = call.params.path("idProfessional").asInt();
        ObjectNode professional = call.store.find("professionals", "idProfessional", idProfessional);
        if (professional != null && professional.path("isPrincipal").asBoolean()) {
            throw new ServiceException("ER39", "Não é possível excluir a diretora da escola");
        }
        removeWhere(call.store.list("professionals"), "idProfessional", idProfessional);
        removeWhere(call.store.list("classTeachers"), "idProfessional", idProfessional);
        return call.object();
    }

    // ---- students ----

    /** createStudent and setStudentData. */
    private static JsonNode saveStudent(Call call) {
        ObjectNode data = call.data();
        ObjectNode student = call.store.find("students", "idStudent", data.path("idStudent").asInt());
        if (student == null) {
            student = call.store.list("students").addObject();
            student.put("idStudent", call.store.nextId("students", "idStudent"));
            student.put("idReference", nextReference(call));
            student.put("idMedia", 0);
            student.put("isHealthAbsence", false);
        }
        for (String field : new String[] {"name", "birth", "gender", "comments", "healthPlanName", "healthPlanNumber",
                "externalReference"}) {
            student.put(field, data.path(field).asText());
        }
        student.put("birth", student.path("birth").asText().replace("-", ""));
        student.set("alergies", data.get("alergies").deepCopy());
        ArrayNode classes = student.putArray("classes");
        for (JsonNode idClass : data.path("classes")) {
            classes.add(idClass.asInt());
        }
        if (data.has("customFields")) {
            student.set("customFields", data.get("customFields").deepCopy());
        }
        int idMedia = putImage(call, data);
        if (idMedia > 0) {
            student.put("idMedia", idMedia);
        }

        int idStudent = student.path("idStudent").asInt();
        removeWhere(call.store.list("kinships"), "idStudent", idStudent);
        for (JsonNode kinship : data.path("responsibles")) {
            call.store.list("kinships").addObject()
                    .put("idStudent", idStudent)
                    .put("idResponsible", kinship.path("idResponsible").asInt())
                    .put("idKinshipType", kinship.path("idKinshipType").asInt());
        }

        for (JsonNode sent : data.path("pickers")) {
            ObjectNode picker = sent.path("idPicker").asInt() > 0
                    ? call.store.find("pickers", "idPicker", sent.path("idPicker").asInt()) : null;
            if (picker == null) {
                picker = call.store.list("pickers").addObject();
                picker.put("idPicker", call.store.nextId("pickers", "idPicker"));
                picker.put("idStudent", idStudent);
                picker.put("FK_idMediaContent", 0);
            }
            picker.put("name", sent.path("name").asText());
            picker.put("document", sent.path("document").asText());
            picker.put("observation", sent.path("observation").asText());
            picker.put("FK_idKinshipType", sent.path("FK_idKinshipType").asInt());
            picker.put("isActive", sent.path("isActive").asBoolean());
            if (!sent.path("filePath").asText("").isEmpty()) {
                picker.put("FK_idMediaContent", addMedia(call, sent.path("mimeType").asText(),
                        sent.path("filePath").asText()));
            }
        }

        ObjectNode reply = call.object();
        reply.put("idStudent", idStudent);
        reply.put("idMedia", idMedia);
        ArrayNode newPickers = reply.putArray("newPickers");
        for (JsonNode picker : call.store.list("pickers")) {
            if (picker.path("idStudent").asInt() == idStudent && picker.path("isActive").asBoolean()) {
                newPickers.addObject()
                        .put("idPicker", picker.path("idPicker").asInt())
                        .put("name", picker.path("name").asText())
                        .put("document", picker.path("document").asText())
                        .put("fileName", mediaUrl(call, picker.path("FK_idMediaContent").asInt()))
                        .put("FK_idMediaContent", picker.path("FK_idMediaContent").asInt())
                        .put("observation", picker.path("observation").asText())
                        .put("FK_idKinshipType", picker.path("FK_idKinshipType").asInt());
            }
        }
        return reply;
    }

    private static JsonNode deleteStudent(Call call) {
        int idStudent = call.params.path("idStudent").asInt();
        removeWhere(call.store.list("students"), "idStudent", idStudent);
        removeWhere(call.store.list("kinships"), "idStudent", idStudent);
        removeWhere(call.store.list("pickers"), "idStudent", idStudent);
        return call.object();
    }

    // ---- responsibles ----

    /** createResponsible and setResponsibleData. */
    private static JsonNode saveResponsible(Call call) {
        ObjectNode data = call.data();
        ObjectNode responsible = call.store.find("responsibles", "idResponsible", data.path("idResponsible").asInt());
        if (responsible == null) {
            responsible = call.store.list("responsibles").addObject();
            responsible.put("idResponsible", call.store.nextId("responsibles", "idResponsible"));
            responsible.put("idReference", nextReference(call));
            responsible.put("idMedia", 0);
        }
        for (String field : new String[] {"name", "gender", "cpf", "comments", "externalReference"}) {
            responsible.put(field, data.path(field).asText());
        }
        responsible.put("isPaymentAlert", data.path("isPaymentAlert").asBoolean());
        responsible.set("emails", data.get("emails").deepCopy());
        responsible.set("telephones", data.get("telephones").deepCopy());
        String registerCode = data.path("registerCode").asText("");
        responsible.put("registerCode", !registerCode.isEmpty() ? registerCode
                : String.valueOf(nextCode(call, "responsibles", 2000)));
        int idMedia = putImage(call, data);
        if (idMedia > 0) {
            responsible.put("idMedia", idMedia);
        }

        int idResponsible = responsible.path("idResponsible").asInt();
        removeWhere(call.store.list("kinships"), "idResponsible", idResponsible);
        for (JsonNode kinship : data.path("students")) {
            call.store.list("kinships").addObject()
                    .put("idStudent", kinship.path("idStudent").asInt())
                    .put("idResponsible", idResponsible)
                    .put("idKinshipType", kinship.path("idKinshipType").asInt());
        }

        ObjectNode reply = call.object();
        reply.put("idResponsible", idResponsible);
        reply.put("idMedia", idMedia);
        reply.put("registerCode", responsible.path("registerCode").asText());
        return reply;
    }

    private static JsonNode deleteResponsible(Call call) {
        int idResponsible = call.params.path("idResponsible").asInt();
        removeWhere(call.store.list("responsibles"), "idResponsible", idResponsible);
        removeWhere(call.store.list("kinships"), "idResponsible", idResponsible);
        return call.object();
    }

    // ---- classes ----

    /** A class as the app reads it: {name, idClass, idDiaryVersion, idLevel}. */
    static ObjectNode classItem(Call call, JsonNode stored) {
        ObjectNode item = call.object();
        item.put("name", stored.path("name").asText());
        item.put("idClass", stored.path("idClass").asInt());
        item.put("idDiaryVersion", stored.path("idDiaryVersion").asInt());
        if (stored.hasNonNull("idLevel")) {
            item.put("idLevel", stored.path("idLevel").asInt());
        } else {
            item.putNull("idLevel");
        }
        return item;
    }

    /** createClass and setClassData: the class, its students (their "classes") and its teachers. */
    private static JsonNode saveClass(Call call) {
        ObjectNode data = call.data();
        ObjectNode schoolClass = call.store.find("classes", "idClass", data.path("idClass").asInt());
        if (schoolClass == null) {
            schoolClass = call.store.list("classes").addObject();
            schoolClass.put("idClass", call.store.nextId("classes", "idClass"));
        }
        int idClass = schoolClass.path("idClass").asInt();
        schoolClass.put("name", data.path("name").asText());
        schoolClass.put("idDiaryVersion", data.path("idDiaryVersion").asInt());
        if (data.hasNonNull("idLevel")) {
            schoolClass.put("idLevel", data.path("idLevel").asInt());
        }

        for (JsonNode student : call.store.list("students")) {
            boolean member = false;
            for (JsonNode idStudent : data.path("studentIds")) {
                member |= idStudent.asInt() == student.path("idStudent").asInt();
            }
            ArrayNode classes = ((ObjectNode) student).withArray("classes");
            removeValue(classes, idClass);
            if (member) {
                classes.add(idClass);
            }
        }

        removeWhere(call.store.list("classTeachers"), "idClass", idClass);
        for (JsonNode link : data.path("professionals")) {
            call.store.list("classTeachers").addObject()
                    .put("idClass", idClass)
                    .put("idProfessional", link.path("idProfessional").asInt())
                    .put("idTeacherRole", link.path("idTeacherRole").asInt())
                    .put("idSubject", link.path("idSubject").asInt());
        }

        ObjectNode reply = call.object();
        reply.put("idClass", idClass);
        return reply;
    }

    private static JsonNode deleteClass(Call call) {
        int idClass = call.params.path("idClass").asInt();
        removeWhere(call.store.list("classes"), "idClass", idClass);
        removeWhere(call.store.list("classTeachers"), "idClass", idClass);
        for (JsonNode student : call.store.list("students")) {
            removeValue(((ObjectNode) student).withArray("classes"), idClass);
        }
        return call.object();
    }

    // ---- medicines ----

    private static JsonNode getMedicines(Call call) {
        ObjectNode data = call.object();
        data.set("todayMedicines", medicineRows(call, call.params.path("date").asText()));
        return data;
    }

    /** «MedicineRow»s of the date: one per medicine given that day and scheduled time. */
    private static ArrayNode medicineRows(Call call, String date) {
        ArrayNode rows = call.array();
        for (JsonNode medicine : call.store.list("medicines")) {
            ObjectNode student = call.store.find("students", "idStudent", medicine.path("idStudent").asInt());
            if (student == null || date.compareTo(medicine.path("startDate").asText()) < 0
                    || date.compareTo(medicine.path("endDate").asText()) > 0) {
                continue;
            }
            int idStudent = student.path("idStudent").asInt();
            StringBuilder studentClasses = new StringBuilder();
            for (JsonNode idClass : student.path("classes")) {
                ObjectNode schoolClass = call.store.find("classes", "idClass", idClass.asInt());
                studentClasses.append(studentClasses.length() > 0 ? ", " : "")
                        .append(schoolClass.path("name").asText());
            }
            int idPresenceActivity = presenceActivity(call, student);
            boolean isPresent = idPresenceActivity == 0
                    || diaryValue(call, date, idStudent, idPresenceActivity).equals("1");
            for (JsonNode time : medicine.path("times")) {
                ObjectNode row = rows.addObject();
                if (time.isNull()) {
                    row.putNull("time");
                } else {
                    row.put("time", time.asText());
                }
                row.put("idMedicine", medicine.path("idMedicine").asInt());
                row.put("idMedia", medicine.path("idMedia").asInt());
                row.put("dose", medicine.path("dose").asText());
                row.put("idPresentation", medicine.path("idPresentation").asInt());
                row.put("medicineName", medicine.path("name").asText());
                row.put("presentationName", medicine.path("presentationName").asText());
                row.put("startDate", medicine.path("startDate").asText());
                row.put("endDate", medicine.path("endDate").asText());
                row.put("medicineThumbnailURL", mediaUrl(call, medicine.path("idMedia").asInt()));
                row.put("medicineMediaURL", mediaUrl(call, medicine.path("idMedia").asInt()));
                row.put("isPresent", isPresent);
                row.put("idActivity", medicine.path("idActivity").asInt());
                row.put("diaryValue", diaryValue(call, date, idStudent, medicine.path("idActivity").asInt()));
                row.set("statusValues", medicine.get("statusValues").deepCopy());
                row.put("idStudent", idStudent);
                row.put("studentName", student.path("name").asText());
                row.put("gender", student.path("gender").asText());
                row.put("studentClasses", studentClasses.toString());
                row.put("idStudentMedia", student.path("idMedia").asInt());
                row.put("studentThumbnailURL", mediaUrl(call, student.path("idMedia").asInt()));
                row.put("idPresenceActivity", idPresenceActivity);
            }
        }
        return rows;
    }

    /** The presence activity of a subject of the student's class levels, or 0 when none records presence. */
    private static int presenceActivity(Call call, JsonNode student) {
        List<Integer> levelSubjects = new ArrayList<>();
        for (JsonNode idClass : student.path("classes")) {
            ObjectNode schoolClass = call.store.find("classes", "idClass", idClass.asInt());
            ObjectNode level = call.store.find("levels", "idLevel", schoolClass.path("idLevel").asInt());
            if (level != null) {
                for (JsonNode subject : level.path("subjects")) {
                    levelSubjects.add(subject.path("idSubject").asInt());
                }
            }
        }
        for (JsonNode activity : call.store.list("diaryActivities")) {
            if (activity.path("isPresence").asBoolean()
                    && levelSubjects.contains(activity.path("idLevelSubject").asInt())) {
                return activity.path("idActivity").asInt();
            }
        }
        return 0;
    }

    /** The recorded diary status value of (date, student, activity), or "". */
    private static String diaryValue(Call call, String date, int idStudent, int idActivity) {
        for (JsonNode status : call.store.list("diaryStatuses")) {
            if (status.path("date").asText().equals(date) && status.path("idStudent").asInt() == idStudent
                    && status.path("idActivity").asInt() == idActivity) {
                return status.path("statusValue").asText();
            }
        }
        return "";
    }

    // ---- main menu counts ----

    /** Today's diary notes filled in by responsibles and not yet read at school. */
    private static int unreadDiaryCount(Call call) {
        String today = LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        int count = 0;
        for (JsonNode status : call.store.list("diaryStatuses")) {
            ObjectNode activity = call.store.find("diaryActivities", "idActivity", status.path("idActivity").asInt());
            if (activity != null && activity.path("isFilledByResponsible").asBoolean()
                    && status.path("date").asText().equals(today) && !status.path("statusValue").asText().isEmpty()
                    && !status.path("isRead").asBoolean()) {
                count++;
            }
        }
        return count;
    }

    /** Today's medicine doses not yet recorded. */
    private static int pendingMedicineCount(ArrayNode todayMedicines) {
        int count = 0;
        for (JsonNode row : todayMedicines) {
            if (row.path("diaryValue").asText().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /** The login's unread-post counter kept by the timeline. */
    private static int unreadPostCount(Call call) {
        ObjectNode counter = call.store.find("timelineUnreadCounts", "idProfessional",
                call.login.path("idProfessional").asInt());
        return counter == null ? 0 : counter.path("unreadPostsCount").asInt();
    }

    /** The login's class subjects without a class diary for today (0 when class diaries aren't kept). */
    private static int classDiaryCount(Call call) {
        if (!call.store.root().has("classDiaries")) {
            return 0;
        }
        String today = LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        int count = 0;
        for (JsonNode link : call.store.list("classTeachers")) {
            if (link.path("idProfessional").asInt() != call.login.path("idProfessional").asInt()) {
                continue;
            }
            boolean done = false;
            for (JsonNode classDiary : call.store.list("classDiaries")) {
                done |= classDiary.path("idClass").asInt() == link.path("idClass").asInt()
                        && classDiary.path("idSubject").asInt() == link.path("idSubject").asInt()
                        && classDiary.path("date").asText().replace("-", "").equals(today);
            }
            if (!done) {
                count++;
            }
        }
        return count;
    }

    // ---- the old calendar ----

    private static JsonNode getCalendar(Call call) {
        String fromDate = call.params.path("fromDate").asText();
        String toDate = call.params.path("toDate").asText();
        ObjectNode data = call.object();
        data.put("schoolName", school(call).path("name").asText());
        data.put("editSchoolEvents", call.login.path("isPrincipal").asBoolean());
        ArrayNode students = data.putArray("students");
        for (JsonNode stored : call.store.list("students")) {
            ObjectNode student = students.addObject();
            student.put("idStudent", stored.path("idStudent").asInt());
            student.put("name", stored.path("name").asText());
            student.put("gender", stored.path("gender").asText());
            student.put("thumbnailURL", mediaUrl(call, stored.path("idMedia").asInt()));
            student.put("idMedia", stored.path("idMedia").asInt());
            student.set("classes", stored.get("classes").deepCopy());
        }
        data.set("schoolEvents", calendarEvents(call, 0, fromDate, toDate));
        ArrayNode classes = data.putArray("classes");
        for (JsonNode stored : call.store.list("classes")) {
            ObjectNode schoolClass = classes.addObject();
            schoolClass.put("name", stored.path("name").asText());
            schoolClass.put("idClass", stored.path("idClass").asInt());
            schoolClass.set("events", calendarEvents(call, stored.path("idClass").asInt(), fromDate, toDate));
        }
        return data;
    }

    /** The old calendar's events of a class (0 = the school) between the dates. */
    private static ArrayNode calendarEvents(Call call, int idClass, String fromDate, String toDate) {
        ArrayNode events = call.array();
        for (JsonNode stored : call.store.list("calendarEventsV1")) {
            String date = stored.path("date").asText();
            if (stored.path("idClass").asInt() != idClass || date.compareTo(fromDate) < 0
                    || date.compareTo(toDate) > 0) {
                continue;
            }
            ObjectNode event = events.addObject();
            event.put("idEvent", stored.path("idEvent").asInt());
            event.put("name", stored.path("name").asText());
            event.put("date", date);
            event.put("recurrency", stored.path("recurrency").asText());
            event.put("ocurrency", stored.path("ocurrency").asText());
            event.put("startTime", stored.path("startTime").asText());
            event.put("finishTime", stored.path("finishTime").asText());
            event.put("isDiaryStatusReporter", stored.path("isDiaryStatusReporter").asBoolean());
            event.put("scope", stored.path("scope").asText());
            event.set("confirmations", stored.get("confirmations").deepCopy());
        }
        return events;
    }

    /** Creates (idEvent 0) or updates an old-calendar event of the class idClass (0 = the school). */
    private static JsonNode setCalendarEvent(Call call) {
        JsonNode sent = call.params.path("event");
        int idClass = call.params.path("idClass").asInt();
        ObjectNode event = sent.path("idEvent").asInt() > 0
                ? call.store.find("calendarEventsV1", "idEvent", sent.path("idEvent").asInt()) : null;
        if (event == null) {
            event = call.store.list("calendarEventsV1").addObject();
            event.put("idEvent", call.store.nextId("calendarEventsV1", "idEvent"));
        }
        event.put("idClass", idClass);
        String scope = sent.path("scope").asText("");
        event.put("scope", scope.isEmpty() ? (idClass > 0 ? "Class" : "School") : scope);
        event.put("name", sent.path("name").asText());
        event.put("date", sent.path("startDate").asText().replace("-", ""));
        event.put("startTime", sent.path("startTime").asText());
        event.put("finishTime", sent.path("finishTime").asText());
        event.put("recurrency", sent.path("recurrency").asText());
        event.put("ocurrency", sent.path("ocurrency").asText());
        event.put("isDiaryStatusReporter", sent.path("isDiaryStatusReporter").asBoolean());
        ArrayNode confirmations = event.putArray("confirmations");
        for (JsonNode confirmation : sent.path("confirmations")) {
            confirmations.addObject().put("idStudent", confirmation.path("idStudent").asInt())
                    .put("isConfirmed", confirmation.path("isConfirmed").asBoolean());
        }
        ObjectNode data = call.object();
        data.put("idEvent", event.path("idEvent").asInt());
        return data;
    }

    private static JsonNode removeCalendarEvent(Call call) {
        removeWhere(call.store.list("calendarEventsV1"), "idEvent", call.params.path("idEvent").asInt());
        return call.object();
    }

    // ---- helpers ----

    /** A new person id (idReference), shared by professionals, students and responsibles. */
    private static int nextReference(Call call) {
        return Math.max(call.store.nextId("professionals", "idReference"),
                Math.max(call.store.nextId("students", "idReference"),
                        call.store.nextId("responsibles", "idReference")));
    }

    /** A new numeric register code above the highest of the list (and above base). */
    private static int nextCode(Call call, String list, int base) {
        int max = base;
        for (JsonNode node : call.store.list(list)) {
            max = Math.max(max, node.path("registerCode").asInt());
        }
        return max + 1;
    }

    private static void removeWhere(ArrayNode array, String field, int value) {
        Iterator<JsonNode> elements = array.elements();
        while (elements.hasNext()) {
            if (elements.next().path(field).asInt() == value) {
                elements.remove();
            }
        }
    }

    private static void removeValue(ArrayNode array, int value) {
        Iterator<JsonNode> elements = array.elements();
        while (elements.hasNext()) {
            if (elements.next().asInt() == value) {
                elements.remove();
            }
        }
    }
}
