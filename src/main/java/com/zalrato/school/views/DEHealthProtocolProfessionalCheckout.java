package com.zalrato.school.views;

/**
 * The professional's check-out questionnaire. The base class loads and saves it.
 */
public class DEHealthProtocolProfessionalCheckout extends DEHealthProtocolQuestionnaire {

    @Override
    protected String getLoadMethod() {
        return "getProfessionalCheckoutProtocol";
    }
}
