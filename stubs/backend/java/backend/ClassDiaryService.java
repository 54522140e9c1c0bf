/* Part of the stand-in for the school backend, which can't be had (see Backend.java): ClassDiaryService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Service class "classDiaryService": the teacher's lesson register of a class and subject. The class's
 * "timePlans" entry holds its lessons (time boxes, each on a weekDay 1 = Monday .. 7 = Sunday) and its
 * "timeFrames" periods. A diary ("classDiaries") is kept per class, subject and date, with its program;
 * "classDiaryPresences" hold each student's status per time box, "classDiaryEvents" the events of a diary and
 * "evaluationItems" the graded activities of the class and subject, with the levels of "evaluationCategories".
 */
public class ClassDiaryService {

    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;

    static void register(Backend backend) {
        backend.register("classDiaryService", "getTeacherClasses", ClassDiaryService::getTeacherClasses);
        backend.register("classDiaryService", "getClassDiary", ClassDiaryService::getClassDiary);
        backend.register("classDiaryService", "saveClassDiary", ClassDiaryService::saveClassDiary);
        backend.register("classDiaryService", "removeClassDiaryEvent", ClassDiaryService::removeClassDiaryEvent);
        backend.register("classDiaryService", "saveClassDiaryEvaluationItem",
                ClassDiaryService::saveClassDiaryEvaluationItem);
        // Until MasterDataService lands: the event and evaluation student picker.
    }

    /** The class and subject pairs the login teaches (idSubject 0 = every subject of the level; the principal all). */
    private static JsonNode getTeacherClasses(Call call) {
        ArrayNode data = call.array();
        int idProfessional = call.login.path("idProfessional").asInt();
        boolean isPrincipal = call.login.path("isPrincipal").asBoolean();
        for (JsonNode schoolClass : call.store.list("classes")) {
            int idClass = schoolClass.path("idClass").asInt();
            ObjectNode level = call.store.find("levels", "idLevel", schoolClass.path("idLevel").asInt());
            if (level == null) {
                continue;
            }
            for (JsonNode subject : level.path("subjects")) {
                int idSubject = subject.path("idSubject").asInt();
                JsonNode teacher = null;
                for (JsonNode link : call.store.list("classTeachers")) {
                    if (link.path("idClass").asInt() == idClass
                            && (link.path("idSubject").asInt() == 0 || link.path("idSubject").asInt() == idSubject)
                            && (isPrincipal || link.path("idProfessional").asInt() == idProfessional)) {
                        int idTeacher = link.path("idProfessional").asInt();
                        teacher = call.store.find("professionals", "idProfessional", idTeacher);
                        break;
                    }
                }
                if (teacher == null) {
                    continue;
                }
                ObjectNode timePlan = call.store.find("timePlans", "idClass", idClass);
                ObjectNode item = data.addObject();
                item.put("className", schoolClass.path("name").asText());
                item.put("subjectName", subject.path("name").asText());
                item.put("professionalName", teacher.path("name").asText());
                item.put("levelName", level.path("name").asText());
                item.put("numberOfStudents", students(call, idClass).size());
                item.put("idClass", idClass);
                item.put("idSubject", idSubject);
                item.put("idTimePlan", timePlan == null ? 0 : timePlan.path("idTimePlan").asInt());
                item.put("idTimeFrame", timePlan == null ? 0 : timePlan.path("idTimeFrame").asInt());
                item.put("lastClassDiaryDay", lastClassDiaryDay(call, idClass, idSubject));
            }
        }
        return data;
    }

    /** The diary of the class and subject on the date (created when first asked for), with everything it shows. */
    private static JsonNode getClassDiary(Call call) {
        int idClass = call.params.path("idClass").asInt();
        int idSubject = call.params.path("idSubject").asInt();
        String date = call.params.path("currentDate").asText();
        ObjectNode diary = diary(call, idClass, idSubject, date);
        int idClassDiary = diary.path("idClassDiary").asInt();
        ObjectNode timePlan = call.store.find("timePlans", "idClass", idClass);

        ObjectNode data = call.object();
        data.put("idClassDiary", idClassDiary);
        data.set("status", call.store.list("presenceStatuses").deepCopy());

        List<JsonNode> timeBoxes = new ArrayList<>();
        if (timePlan != null) {
            int weekDay = LocalDate.parse(date, DATE).getDayOfWeek().getValue();
            for (JsonNode timeBox : timePlan.path("timeBoxes")) {
                if (timeBox.path("idSubject").asInt() == idSubject && timeBox.path("weekDay").asInt() == weekDay) {
                    timeBoxes.add(timeBox);
                }
            }
        }
        ObjectNode students = data.putObject("students");
        for (JsonNode stored : students(call, idClass)) {
            int idStudent = stored.path("idStudent").asInt();
            ObjectNode student = students.putObject(String.valueOf(idStudent));
            student.put("idStudent", idStudent);
            student.put("studentName", stored.path("name").asText());
            student.put("studentGender", stored.path("gender").asText());
            ArrayNode presences = student.putArray("presences");
            for (JsonNode timeBox : timeBoxes) {
                ObjectNode saved = presence(call, idClassDiary, idStudent, timeBox.path("idTimeBox").asInt());
                ObjectNode presence = presences.addObject();
                presence.put("idTimeBox", timeBox.path("idTimeBox").asInt());
                presence.put("date", date);
                presence.put("startTime", timeBox.path("startTime").asText());
                presence.put("endTime", timeBox.path("endTime").asText());
                presence.put("timeBoxName", timeBox.path("timeBoxName").asText());
                presence.put("turno", timeBox.path("turno").asText());
                presence.put("weekDay", timeBox.path("weekDay").asInt());
                presence.put("idClassDiaryPresence", saved == null ? 0 : saved.path("idClassDiaryPresence").asInt());
                presence.put("idPresenceStatus", saved == null ? 0 : saved.path("idPresenceStatus").asInt());
            }
        }

        ObjectNode program = data.putObject("program");
        program.put("idClassDiaryProgram", diary.path("idClassDiaryProgram").asInt());
        program.put("date", date);
        program.put("program", diary.path("program").asText());
        program.put("actual", diary.path("actual").asText());

        ArrayNode events = data.putArray("events");
        for (JsonNode stored : call.store.list("classDiaryEvents")) {
            if (stored.path("idClassDiary").asInt() == idClassDiary) {
                ObjectNode event = events.addObject();
                event.put("idEvent", stored.path("idEvent").asInt());
                event.put("date", stored.path("date").asText());
                event.put("description", stored.path("description").asText());
                event.put("isPost", stored.path("isPost").asBoolean());
                event.set("students", stored.path("students").deepCopy());
            }
        }

        ArrayNode timeFrameItems = data.putArray("timeFrameItems");
        ObjectNode timeFrame = timePlan == null ? null
                : call.store.find("timeFrames", "idTimeFrame", timePlan.path("idTimeFrame").asInt());
        if (timeFrame != null) {
            timeFrameItems.addAll((ArrayNode) timeFrame.path("items").deepCopy());
        }
        data.set("evaluationCategories", call.store.list("evaluationCategories").deepCopy());

        ArrayNode evaluationItems = data.putArray("evaluationItems");
        for (JsonNode stored : call.store.list("evaluationItems")) {
            if (stored.path("idClass").asInt() != idClass || stored.path("idSubject").asInt() != idSubject
                    || stored.path("isActive").asInt() != 1) {
                continue;
            }
            ObjectNode item = evaluationItems.addObject();
            item.put("idClassDiaryEvaluationItem", stored.path("idClassDiaryEvaluationItem").asInt());
            item.put("idEvaluationCategory", stored.path("idEvaluationCategory").asInt());
            item.put("dueDate", stored.path("dueDate").asText());
            item.put("classDiaryEvaluationItemName", stored.path("name").asText());
            item.put("isActive", stored.path("isActive").asInt());
            item.put("idTimeFrameItem", stored.path("idTimeFrameItem").asInt());
            ArrayNode itemStudents = item.putArray("evaluationItemStudents");
            for (JsonNode grade : stored.path("students")) {
                ObjectNode student = call.store.find("students", "idStudent", grade.path("idStudent").asInt());
                itemStudents.addObject()
                        .put("idEvaluationStudent", grade.path("idEvaluationStudent").asInt())
                        .put("idStudent", grade.path("idStudent").asInt())
                        .put("evaluationItemStudentName", student == null ? "" : student.path("name").asText())
                        .put("evaluationItemStudentValue", grade.path("value").asDouble())
                        .put("isActive", grade.path("isActive").asInt());
            }
        }
        return data;
    }

    /** Stores the presences, the program, the events and the evaluation items of a diary. */
    private static JsonNode saveClassDiary(Call call) throws ServiceException {
        ObjectNode request = call.data();
        ObjectNode diary = call.store.find("classDiaries", "idClassDiary", request.path("idClassDiary").asInt());
        if (diary == null) {
            throw new ServiceException("ER41", "Diário de classe não encontrado");
        }
        int idClassDiary = diary.path("idClassDiary").asInt();

        for (JsonNode sent : request.path("presences")) {
            int idStudent = sent.path("idStudent").asInt();
            int idTimeBox = sent.path("idTimeBox").asInt();
            ObjectNode presence = presence(call, idClassDiary, idStudent, idTimeBox);
            if (presence == null) {
                presence = call.store.list("classDiaryPresences").addObject();
                presence.put("idClassDiaryPresence", call.store.nextId("classDiaryPresences", "idClassDiaryPresence"));
                presence.put("idClassDiary", idClassDiary);
                presence.put("idStudent", idStudent);
                presence.put("idTimeBox", idTimeBox);
            }
            presence.put("idPresenceStatus", sent.path("idPresenceStatus").asInt());
        }

        JsonNode program = request.path("program");
        if (program.isObject()) {
            diary.put("program", program.path("program").asText());
            diary.put("actual", program.path("actual").asText());
        }

        for (JsonNode sent : request.path("events")) {
            ObjectNode event = sent.path("idEvent").asInt() == 0 ? null
                    : call.store.find("classDiaryEvents", "idEvent", sent.path("idEvent").asInt());
            if (event == null) {
                event = call.store.list("classDiaryEvents").addObject();
                event.put("idEvent", call.store.nextId("classDiaryEvents", "idEvent"));
                event.put("idClassDiary", idClassDiary);
                event.putArray("students");
            }
            event.put("date", sent.path("date").asText());
            event.put("description", sent.path("description").asText());
            event.put("isPost", sent.path("isPost").asBoolean());
            ArrayNode students = (ArrayNode) event.get("students");
            for (JsonNode student : sent.path("students")) {
                int index = indexOf(students, "idStudent", student.path("idStudent").asInt());
                if (student.path("isActive").asInt() == 0) {
                    if (index >= 0) {
                        students.remove(index);
                    }
                } else if (index < 0) {
                    students.addObject()
                            .put("idStudent", student.path("idStudent").asInt())
                            .put("idClassDiaryEventStudent", nextEventStudentId(call));
                }
            }
        }

        for (JsonNode sent : request.path("evaluationItems")) {
            saveEvaluationItem(call, diary, sent);
        }
        return null;
    }

    /** Removes an event from its diary. */
    private static JsonNode removeClassDiaryEvent(Call call) throws ServiceException {
        ArrayNode events = call.store.list("classDiaryEvents");
        int index = indexOf(events, "idEvent", call.params.path("idClassDiaryEvent").asInt());
        if (index < 0) {
            throw new ServiceException("ER42", "Evento não encontrado");
        }
        events.remove(index);
        return null;
    }

    /** Creates one evaluation item with its students' grades. */
    private static JsonNode saveClassDiaryEvaluationItem(Call call) throws ServiceException {
        ObjectNode request = call.data();
        ObjectNode diary = call.store.find("classDiaries", "idClassDiary", request.path("idClassDiary").asInt());
        if (diary == null) {
            throw new ServiceException("ER41", "Diário de classe não encontrado");
        }
        saveEvaluationItem(call, diary, request);
        return null;
    }

    /** Creates (id 0) or updates an evaluation item of the diary's class and subject, with its grades. */
    private static void saveEvaluationItem(Call call, ObjectNode diary, JsonNode sent) {
        int id = sent.path("idClassDiaryEvaluationItem").asInt();
        ObjectNode item = id == 0 ? null : call.store.find("evaluationItems", "idClassDiaryEvaluationItem", id);
        if (item == null) {
            item = call.store.list("evaluationItems").addObject();
            item.put("idClassDiaryEvaluationItem", call.store.nextId("evaluationItems", "idClassDiaryEvaluationItem"));
            item.put("idClass", diary.path("idClass").asInt());
            item.put("idSubject", diary.path("idSubject").asInt());
            item.put("idClassDiary", diary.path("idClassDiary").asInt());
            item.putArray("students");
        }
        item.put("idEvaluationCategory", sent.path("idEvaluationCategory").asInt());
        item.put("idTimeFrameItem", sent.path("idTimeFrameItem").asInt());
        item.put("dueDate", sent.path("dueDate").asText());
        item.put("name", sent.path("name").asText());
        item.put("isActive", sent.path("isActive").asInt(1));
        ArrayNode grades = (ArrayNode) item.get("students");
        for (JsonNode student : sent.path("students")) {
            int index = indexOf(grades, "idEvaluationStudent", student.path("idEvaluationStudent").asInt());
            ObjectNode grade;
            if (student.path("idEvaluationStudent").asInt() != 0 && index >= 0) {
                grade = (ObjectNode) grades.get(index);
            } else {
                grade = grades.addObject();
                grade.put("idEvaluationStudent", nextGradeId(call));
                grade.put("idStudent", student.path("idStudent").asInt());
            }
            grade.put("value", student.path("value").asDouble());
            grade.put("isActive", student.path("isActive").asInt(1));
        }
    }

    private static ObjectNode diary(Call call, int idClass, int idSubject, String date) {
        for (JsonNode diary : call.store.list("classDiaries")) {
            if (diary.path("idClass").asInt() == idClass && diary.path("idSubject").asInt() == idSubject
                    && diary.path("date").asText().equals(date)) {
                return (ObjectNode) diary;
            }
        }
        ObjectNode diary = call.store.list("classDiaries").addObject();
        diary.put("idClassDiary", call.store.nextId("classDiaries", "idClassDiary"));
        diary.put("idClassDiaryProgram", call.store.nextId("classDiaries", "idClassDiaryProgram"));
        diary.put("idClass", idClass);
        diary.put("idSubject", idSubject);
        diary.put("date", date);
        diary.put("program", "");
        diary.put("actual", "");
        return diary;
    }

    /** The latest day with a diary of the class and subject, or today. */
    private static String lastClassDiaryDay(Call call, int idClass, int idSubject) {
        String last = "";
        for (JsonNode diary : call.store.list("classDiaries")) {
            if (diary.path("idClass").asInt() == idClass && diary.path("idSubject").asInt() == idSubject
                    && diary.path("date").asText().compareTo(last) > 0) {
                last = diary.path("date").asText();
            }
        }
        return last.isEmpty() ? LocalDate.now().format(DATE) : last;
    }

    private static ObjectNode presence(Call call, int idClassDiary, int idStudent, int idTimeBox) {
        for (JsonNode presence : call.store.list("classDiaryPresences")) {
            if (presence.path("idClassDiary").asInt() == idClassDiary && presence.path("idStudent").asInt() == idStudent
                    && presence.path("idTimeBox").asInt() == idTimeBox) {
                return (ObjectNode) presence;
            }
        }
        return null;
    }

    private static List<JsonNode> students(Call call, int idClass) {
        List<JsonNode> students = new ArrayList<>();
        for (JsonNode student : call.store.list("students")) {
            for (JsonNode id : student.path("classes")) {
                if (id.asInt() == idClass) {
                    students.add(student);
                    break;
                }
            }
        }
        return students;
    }

    private static int nextEventStudentId(Call call) {
        int max = 0;
        for (JsonNode event : call.store.list("classDiaryEvents")) {
            for (JsonNode student : event.path("students")) {
                max = Math.max(max, student.path("idClassDiaryEventStudent").asInt());
            }
        }
        return max + 1;
    }

    private static int nextGradeId(Call call) {
        int max = 0;
        for (JsonNode item : call.store.list("evaluationItems")) {
            for (JsonNode grade : item.path("students")) {
                max = Math.max(max, grade.path("idEvaluationStudent").asInt());
            }
        }
        return max + 1;
    }

    private static int indexOf(ArrayNode array, String field, int value) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).path(field).asInt() == value) {
                return i;
            }
        }
        return -1;
    }
}
