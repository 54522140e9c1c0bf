/* Part of the stand-in for the school backend, which can't be had (see Backend.java): DiaryService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Service class "diaryService": the daily student diary. Activities ("diaryActivities", in "diaryGroups") belong to
 * a level subject (idLevelSubject = an idSubject of "levels"); a class's diary has one entry per subject of its
 * level that has activities and that the login teaches (idSubject 0 = all; the principal sees all). Statuses are
 * "diaryStatuses" {date, idStudent, idActivity, statusValue, isRead}, one per student, activity and date.
 */
public class DiaryService {

    static void register(Backend backend) {
        backend.register("diaryService", "getDiary", DiaryService::getDiary);
        backend.register("diaryService", "getClassSubjectDiary", DiaryService::getClassSubjectDiary);
        backend.register("diaryService", "setMultipleStudentsDiary", DiaryService::setMultipleStudentsDiary);
    }

    private static JsonNode getDiary(Call call) {
        String date = call.params.path("date").asText();
        ObjectNode data = call.object();
        ArrayNode classes = data.putArray("classes");
        for (JsonNode schoolClass : call.store.list("classes")) {
            List<JsonNode> subjects = subjects(call, schoolClass);
            for (JsonNode subject : subjects) {
                ObjectNode diaryClass = diaryClass(call, schoolClass.path("idClass").asInt(),
                        subject.path("idSubject").asInt(), date);
                diaryClass.put("className", schoolClass.path("name").asText());
                diaryClass.put("subjectName", subject.path("name").asText());
                diaryClass.put("subjectCount", subjects.size());
                diaryClass.put("isDiaryLoaded", true);
                classes.add(diaryClass);
            }
        }
        return data;
    }

    private static JsonNode getClassSubjectDiary(Call call) {
        return diaryClass(call, call.params.path("idClass").asInt(), call.params.path("idLevelSubject").asInt(),
                call.params.path("date").asText());
    }

    /** Stores each sent status of each student for its date. */
    private static JsonNode setMultipleStudentsDiary(Call call) {
        for (JsonNode studentDiary : call.params.path("data")) {
            String date = studentDiary.path("date").asText();
            int idStudent = studentDiary.path("idStudent").asInt();
            for (JsonNode activity : studentDiary.path("activities")) {
                ObjectNode status = status(call.store, date, idStudent, activity.path("idActivity").asInt());
                if (status == null) {
                    status = call.store.list("diaryStatuses").addObject();
                    status.put("date", date);
                    status.put("idStudent", idStudent);
                    status.put("idActivity", activity.path("idActivity").asInt());
                }
                status.put("statusValue", activity.path("statusValue").asText());
                status.put("isRead", true);
            }
        }
        return null;
    }

    /** The subjects of the class's level that have activities and that the login keeps the diary of. */
    private static List<JsonNode> subjects(Call call, JsonNode schoolClass) {
        List<JsonNode> subjects = new ArrayList<>();
        ObjectNode level = call.store.find("levels", "idLevel", schoolClass.path("idLevel").asInt());
        if (level == null) {
            return subjects;
        }
        for (JsonNode subject : level.path("subjects")) {
            int idSubject = subject.path("idSubject").asInt();
            boolean teaches = call.login.path("isPrincipal").asBoolean();
            for (JsonNode link : call.store.list("classTeachers")) {
                teaches |= link.path("idProfessional").asInt() == call.login.path("idProfessional").asInt()
                        && link.path("idClass").asInt() == schoolClass.path("idClass").asInt()
                        && (link.path("idSubject").asInt() == 0 || link.path("idSubject").asInt() == idSubject);
            }
            if (teaches && !activities(call, idSubject).isEmpty()) {
                subjects.add(subject);
            }
        }
        return subjects;
    }

    /** «DiaryClass» details of a class and level subject on a date. */
    private static ObjectNode diaryClass(Call call, int idClass, int idLevelSubject, String date) {
        ObjectNode diaryClass = call.object();
        diaryClass.put("idClass", idClass);
        diaryClass.put("idLevelSubject", idLevelSubject);
        List<ObjectNode> activities = activities(call, idLevelSubject);

        ArrayNode groups = diaryClass.putArray("diaryGroups");
        for (JsonNode group : call.store.list("diaryGroups")) {
            for (ObjectNode activity : activities) {
                if (activity.path("idGroup").asInt() == group.path("idGroup").asInt()) {
                    groups.add(group.deepCopy());
                    break;
                }
            }
        }
        diaryClass.putArray("activities").addAll(activities);

        int unreadCount = 0;
        ArrayNode students = diaryClass.putArray("students");
        ArrayNode pickers = diaryClass.putArray("pickers");
        pickers.addObject().put("name", "Responsável").put("idUnique", "0").put("isDefault", true);
        for (JsonNode stored : call.store.list("students")) {
            if (!contains(stored.path("classes"), idClass)) {
                continue;
            }
            int idStudent = stored.path("idStudent").asInt();
            ObjectNode student = students.addObject();
            student.put("idStudent", idStudent);
            student.put("name", stored.path("name").asText());
            student.put("idMedia", stored.path("idMedia").asInt());
            student.put("gender", stored.path("gender").asText("F"));
            student.put("isHealthAbsence", stored.path("isHealthAbsence").asBoolean());
            student.put("thumbnailURL", SchoolService.mediaUrl(call, stored.path("idMedia").asInt()));
            ArrayNode statuses = student.putArray("activities");
            for (ObjectNode activity : activities) {
                ObjectNode status = status(call.store, date, idStudent, activity.path("idActivity").asInt());
                String statusValue = status == null ? "" : status.path("statusValue").asText();
                boolean isRead = status != null && status.path("isRead").asBoolean();
                statuses.addObject().put("idActivity", activity.path("idActivity").asInt())
                        .put("statusValue", statusValue)
                        .put("isBlank", status == null)
                        .put("isRead", isRead);
                if (activity.path("isFilledByResponsible").asBoolean() && !statusValue.isEmpty() && !isRead) {
                    unreadCount++;
                }
            }
            for (JsonNode picker : call.store.list("pickers")) {
                if (picker.path("idStudent").asInt() == idStudent && picker.path("isActive").asBoolean()) {
                    pickers.addObject().put("name", picker.path("name").asText())
                            .put("idUnique", String.valueOf(picker.path("idPicker").asInt()))
                            .put("FK_idStudent", idStudent);
                }
            }
        }
        diaryClass.put("unreadCount", unreadCount);
        return diaryClass;
    }

    /** The level subject's activities as the app reads them. */
    private static List<ObjectNode> activities(Call call, int idLevelSubject) {
        List<ObjectNode> activities = new ArrayList<>();
        for (JsonNode stored : call.store.list("diaryActivities")) {
            if (stored.path("idLevelSubject").asInt() == idLevelSubject) {
                ObjectNode activity = stored.deepCopy();
                activity.remove("idLevelSubject");
                activities.add(activity);
            }
        }
        return activities;
    }

    private static ObjectNode status(Store store, String date, int idStudent, int idActivity) {
        for (JsonNode status : store.list("diaryStatuses")) {
            if (status.path("date").asText().equals(date) && status.path("idStudent").asInt() == idStudent
                    && status.path("idActivity").asInt() == idActivity) {
                return (ObjectNode) status;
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
