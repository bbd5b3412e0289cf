/*
 * Builds a random eight-letter address on a fixed domain for a new institution. It retries until
 * the address is neither blacklisted nor already used by an institution, as reported by
 * ClickboxRestApiService.
 */
package com.cz.cgm.clickboxapi.registration;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.mifmif.common.regex.Generex;

public class EmailGenerator {

    private final ClickboxRestApiService clickboxRestApiService;

    public EmailGenerator(ClickboxRestApiService clickboxRestApiService) {
        this.clickboxRestApiService = clickboxRestApiService;
    }


    public String institutionEmailGenerate() {
        String souhlasky = "bcdfghjklmnprstvz";
        String samohlasky = "aeiouy";
        // Starts at -1 so the first attempt brings it to 0; the loop stops after the attempt at
        // 100, i.e. at most 101 candidates, and then returns the last one whatever its check
        // result.
        int counter = -1;
        // Eight classes alternating souhlasky and samohlasky letters give strings such as
        // "kapitoru".
        String regex = String.format("[%s][%s][%s][%s][%s][%s][%s][%s]",
                souhlasky, samohlasky,
                souhlasky, samohlasky,
                souhlasky, samohlasky,
                souhlasky, samohlasky);

        Generex generex = new Generex(regex);
        try {
            String email;
            do {
                email = generex.random() + "@registration.example";
                counter++;
            } while (!emailIsAvailableAndNotBlacklisted(email) && counter < 100);

            return email;
        } catch (ClickboxException e) {
            // A failed availability check ends generation with null instead of propagating.
            return null;
        }

    }

    private boolean emailIsAvailableAndNotBlacklisted(String email) {

        // The local blacklist is checked first, so rejected words cost no REST call.
        if (BlacklistedWords.isBlacklisted(email))
            return false;
        else {
            try {
                // parseBoolean treats anything but "true" (ignoring case) as false, so such a
                // reply marks the address as available.
                return !Boolean.parseBoolean(clickboxRestApiService.existsInstitution(email));
            } catch (Exception e) {
                throw new ClickboxException("Chyba p\u0159i ov\u011b\u0159ov\u00e1n\u00ed emailu");
            }

        }
    }
}
