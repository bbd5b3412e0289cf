/*
 * Turns registration input into request objects of a client library. createPractice builds a
 * Practice from name, an optional ICO identification and one e-mail telecom entry.
 * createRegistrationData builds a RegisterInstitution from region, service and the shell's app id.
 * Neither method keeps state, so calls can come in any order.
 */
package com.cz.cgm.clickboxapi.registration;

import com.cz.cgm.clickboxapi.registration.dto.RegistrationDataDto;
import com.cz.cgm.clickboxapi.registration.dto.RegistrationDataPractice;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.shared.cdm.OrganizationIdentification;
import com.jalmenex.life.shared.cdm.Telecom;
import com.jalmenex.life.shared.cdm.TelecomType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PracticeRegistration {

    /** Ordinace pro registraci v LIFE: název, IČO a e-mail (adresa Clickboxu). */
    public Practice createPractice(RegistrationDataPractice registrationDataPractice) {
        List<OrganizationIdentification> identifications = new ArrayList<>();
        // Only a null ico is skipped; an empty string still becomes an identification entry.
        if (Objects.nonNull(registrationDataPractice.getIco())) {
            identifications.add(new OrganizationIdentification("ICO", registrationDataPractice.getIco()));
        }
        // The telecom list always holds exactly one EMAIL entry, even when the e-mail is null.
        return new Practice(registrationDataPractice.getName(), identifications,
                Collections.singletonList(new Telecom(new TelecomType("EMAIL"), registrationDataPractice.getEmail())));
    }

    public RegisterInstitution createRegistrationData(Shell shell, RegistrationDataDto registrationDataDto) {
        // actingSAMClient and regPractice of the DTO are not read here.
        return new RegisterInstitution(registrationDataDto.getRegion(), registrationDataDto.getService(), shell.getAppId());
    }
}
