/*
 * Lombok data holder for an institution record: identifiers and keys, registration metadata and
 * protocol, and flags each paired with a timestamp for life registration, life activation, the
 * clickbox activation link and clickbox activation.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Institutions {
    private String cgmnumber;
    private String vxinstitutionuid;
    private String institutionkey;
    private String registrationMetadata;
    private String registrationProtocol;
    private boolean lifeRegistered;
    private LocalDateTime lifeRegistrationDate;
    private boolean lifeActivated;
    private LocalDateTime lifeActivationDate;
    /**
     * superpinCreated, active and test have no timestamp of their own.
     */
    private boolean superpinCreated;
    private boolean clickboxActivationLink;
    private LocalDateTime clickboxActivationLinkDate;
    private boolean clickboxActivated;
    private LocalDateTime clickboxActivationDate;
    private boolean active;
    private String email;
    private String language;
    private boolean test;
    private String sapid;
}
