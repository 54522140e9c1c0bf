package com.zalrato.school.views;

/**
 * The professional's check-in questionnaire. The base class loads and saves it; a check-in forced
 * by the main menu comes with the "force.checkin" extra.
 */
public class DEHealthProtocolProfessionalCheckin extends DEHealthProtocolQuestionnaire {

    @Override
    protected String getLoadMethod() {
        return "getProfessionalCheckinProtocol";
    }
}
