/* Part of the stand-in for the school backend, which can't be had (see Backend.java): GeoLocationService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Service class "geoLocationService": responsibles on their way to pick up students. A trip ("trips") links a
 * student, the responsible driving, the gate ("gates") and the vehicle, with the times the tracking reports; each
 * professional may hide trips (hiddenBy). "arrivingSettings" says whether the sound switch is offered and who
 * turned the arrival sound off.
 */
public class GeoLocationService {

    static void register(Backend backend) {
        backend.register("geoLocationService", "getTrips", GeoLocationService::getTrips);
        backend.register("geoLocationService", "hideTrip", GeoLocationService::hideTrip);
        backend.register("geoLocationService", "setArrivingAlarms", GeoLocationService::setArrivingAlarms);
    }

    /** The trips the login hasn't hidden, of the given classes and gates (none given = all), and the sound settings. */
    private static JsonNode getTrips(Call call) {
        JsonNode classes = call.data().path("classes");
        JsonNode gates = call.data().path("gates");
        int idProfessional = call.login.path("idProfessional").asInt();
        ObjectNode data = call.object();
        ArrayNode trips = data.putArray("trips");
        for (JsonNode trip : call.store.list("trips")) {
            ObjectNode student = call.store.find("students", "idStudent", trip.path("idStudent").asInt());
            if (contains(trip.path("hiddenBy"), idProfessional) || student == null
                    || gates.size() > 0 && !contains(gates, trip.path("idGate").asInt())
                    || classes.size() > 0 && !containsAny(classes, student.path("classes"))) {
                continue;
            }
            trips.add(trip(call, trip, student));
        }
        ObjectNode settings = settings(call);
        data.put("displaySoundButton", settings.path("displaySoundButton").asBoolean());
        data.put("isSoundOn", !contains(settings.path("soundOffProfessionals"), idProfessional));
        return data;
    }

    /** Hides a trip from the login's list. */
    private static JsonNode hideTrip(Call call) throws ServiceException {
        ObjectNode trip = call.store.find("trips", "idTrip", call.data().path("idTrip").asInt());
        if (trip == null) {
            throw new ServiceException("ER61", "Viagem não encontrada");
        }
        int idProfessional = call.login.path("idProfessional").asInt();
        if (!contains(trip.path("hiddenBy"), idProfessional)) {
            trip.withArray("hiddenBy").add(idProfessional);
        }
        return null;
    }

    /** Turns the arrival sound on or off for the login. */
    private static JsonNode setArrivingAlarms(Call call) {
        ArrayNode soundOff = settings(call).withArray("soundOffProfessionals");
        int idProfessional = call.login.path("idProfessional").asInt();
        for (int i = soundOff.size() - 1; i >= 0; i--) {
            if (soundOff.get(i).asInt() == idProfessional) {
                soundOff.remove(i);
            }
        }
        if (!call.data().path("isSoundOn").asBoolean()) {
            soundOff.add(idProfessional);
        }
        return null;
    }

    /** A trip as the arrivals list reads it. */
    private static ObjectNode trip(Call call, JsonNode stored, ObjectNode student) {
        ObjectNode trip = call.object();
        trip.put("idTrip", stored.path("idTrip").asInt());
        trip.put("isHidden", false);
        trip.put("isTimeout", stored.path("isTimeout").asBoolean());
        trip.put("isFinished", stored.path("isFinished").asBoolean());
        trip.put("TTA", stored.path("TTA").asText());
        trip.put("ETA", stored.path("ETA").asText());
        ObjectNode gate = call.store.find("gates", "idGate", stored.path("idGate").asInt());
        trip.put("gateName", gate == null ? "" : gate.path("name").asText());
        trip.put("isOnline", stored.path("isOnline").asBoolean());
        trip.put("lastTimeOnline", stored.path("lastTimeOnline").asText());

        ObjectNode tripStudent = trip.putObject("student");
        tripStudent.put("name", student.path("name").asText());
        tripStudent.put("gender", student.path("gender").asText());
        tripStudent.put("thumbnailURL", SchoolService.mediaUrl(call, student.path("idMedia").asInt()));
        ArrayNode classNames = tripStudent.putArray("classNames");
        for (JsonNode idClass : student.path("classes")) {
            ObjectNode schoolClass = call.store.find("classes", "idClass", idClass.asInt());
            if (schoolClass != null) {
                classNames.add(schoolClass.path("name").asText());
            }
        }

        ObjectNode responsible = call.store.find("responsibles", "idResponsible", stored.path("idResponsible").asInt());
        String kinshipName = "";
        for (JsonNode kinship : call.store.list("kinships")) {
            if (kinship.path("idStudent").asInt() == student.path("idStudent").asInt()
                    && kinship.path("idResponsible").asInt() == stored.path("idResponsible").asInt()) {
                int idKinshipType = kinship.path("idKinshipType").asInt();
                ObjectNode type = call.store.find("kinshipTypes", "idKinshipType", idKinshipType);
                kinshipName = type == null ? "" : type.path("name").asText();
            }
        }
        ObjectNode tripResponsible = trip.putObject("responsible");
        tripResponsible.put("name", responsible == null ? "" : responsible.path("name").asText());
        tripResponsible.put("thumbnailURL",
                responsible == null ? "" : SchoolService.mediaUrl(call, responsible.path("idMedia").asInt()));
        tripResponsible.put("gender", responsible == null ? "" : responsible.path("gender").asText());
        tripResponsible.put("kinshipName", kinshipName);

        trip.set("vehicle", stored.path("vehicle").deepCopy());
        return trip;
    }

    private static ObjectNode settings(Call call) {
        return call.store.root().withObject("/arrivingSettings");
    }

    private static boolean containsAny(JsonNode array, JsonNode values) {
        for (JsonNode value : values) {
            if (contains(array, value.asInt())) {
                return true;
            }
        }
        return false;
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
