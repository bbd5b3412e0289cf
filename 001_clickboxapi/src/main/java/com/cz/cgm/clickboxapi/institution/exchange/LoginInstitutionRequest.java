/*
 * Lombok request body with institution uid, institution key, e-mail and language.
 */
package com.cz.cgm.clickboxapi.institution.exchange;

import lombok.Data;

@Data
public class LoginInstitutionRequest {
    private String vxinstitutionuid;
    private String institutionkey;
    private String email;
    private String language;
}
