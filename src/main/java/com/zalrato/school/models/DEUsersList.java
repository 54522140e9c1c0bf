/*
 * Keeps the list of professional logins stored in an encrypted internal file. load rebuilds the
 * list as a null entry at index 0 followed by the file's entries, skipping test logins, and save
 * writes every non-null, non-test entry back over the whole file. setProfessionalData adds or
 * updates one professional by id, and setProfessionals swaps in new objects for ids already
 * present. Code iterating the list must expect the null first entry.
 */
package com.zalrato.school.models;

import android.content.Context;

import com.zalrato.common.file.DEFileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEUsersList {

    private static String loginFileName = "loginFile";
    
    @SuppressWarnings("FieldCanBeLocal")
    private ArrayList<DEProfessional> professionals = new ArrayList<>();

    public static String testLoginTag = "#TEST#LOGIN#";


    public void load(Context ctx) throws Exception {

        professionals.clear();
        // Lookups and save skip null, so this placeholder never reaches the file.
        professionals.add(null); //Primeiro item vazio

        // Without a stored file the list holds only the placeholder.
        if (DEFileManager.internalFileExists(ctx, loginFileName)) {
            // A parse failure throws after the list was cleared, leaving the placeholder and any
            // entries added so far.
            JSONObject jsonLogin = new JSONObject(DEFileManager.getInternalFileContentsDecrypted(ctx, loginFileName));
            JSONArray jsonProfs = jsonLogin.getJSONArray("professionals");
            for (int index = 0; index < jsonProfs.length(); index++) {
                JSONObject jsonProfessional = jsonProfs.getJSONObject(index);
                DEProfessional professional = new DEProfessional();
                professional.loadLogin(jsonProfessional);

                //Remover logins de teste
                if (!professional.getName().equals(testLoginTag)) {
                    professionals.add(professional);
                }
            }
        }
    }

    public void save(Context ctx) throws Exception {
        JSONObject jsonLogin = new JSONObject();
        JSONArray jsonProfs = new JSONArray();

        for (int index = 0; index < professionals.size(); index++) {
            DEProfessional professional = professionals.get(index);
            if (professional != null) {
                // Test logins are filtered again here, which also covers entries added later
                // through setProfessionalData with the test name.
                if (!professional.getName().equals(testLoginTag)) {

                    JSONObject jsonProf = new JSONObject();
                    professional.saveLogin(jsonProf);
                    jsonProfs.put(jsonProf);
                }
            }
        }
        jsonLogin.put("professionals", jsonProfs);
        DEFileManager.setInternalFileContentsEncrypted(ctx, loginFileName, jsonLogin.toString());
    }

    public ArrayList<DEProfessional> getProfessionals() {
        return professionals;
    }

    /**
     * Skips the null placeholder and returns the first professional with this id, or null.
     */
    private DEProfessional getProfessionalById(int idProfessional) {
        for (DEProfessional professional : professionals) {
            if (professional != null) {
                if (professional.getId() == idProfessional) {
                    return professional;
                }
            }
        }

        return null;
    }

    /**
     * A new professional is appended with its register code; an existing one gets only its name
     * and image id updated and keeps its previous code.
     */
    public void setProfessionalData(int id, String name, String code, int idImage) {
        DEProfessional professional = getProfessionalById(id);
        if (professional == null) {
            professional = new DEProfessional();
            professional.setId(id);
            professional.setName(name);
            professional.setRegisterCode(code);
            professional.getImage().setIdMedia(idImage);
            professionals.add(professional);
        } else {
            professional.setName(name);
            professional.getImage().setIdMedia(idImage);
        }
    }

    /**
     * indexOf matches with equals and only the first occurrence is removed; a null argument is
     * ignored, so the placeholder cannot be removed this way.
     */
    public void removeProfessional(DEProfessional professional) {
        if (professional != null) {
            int index = professionals.indexOf(professional);
            if (index >= 0) {
                if (index < professionals.size()) {
                    professionals.remove(index);
                }
            }
        }
    }

    /**
     * Only entries whose id is already in the list are replaced; new professionals without a match
     * are not added and the placeholder stays. The current entry is re-read on each inner pass, so
     * if the new list holds the same id twice, the later one wins.
     */
    public void setProfessionals(ArrayList<DEProfessional> newProfessionals) {
        for (int index = 0; index < professionals.size(); index++) {
            for (int newIndex = 0; newIndex < newProfessionals.size(); newIndex++) {
                DEProfessional professional = professionals.get(index);
                DEProfessional newProfessional = newProfessionals.get(newIndex);

                if (professional != null && newProfessional != null) {
                    if (professional.getId() == newProfessional.getId()) {
                        professionals.set(index, newProfessional);
                    }
                }
            }
        }
    }
}
