/*
 * Lombok holder for a practice's country code, name, e-mail and ico.
 */
package com.cz.cgm.clickboxapi.registration.dto;

import lombok.Data;

@Data
public class RegistrationDataPractice {
    private String countrycode;
    private String name;
    private String email;
    private String ico;
}
