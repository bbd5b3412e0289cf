/*
 * Lombok holder for region, service, acting client and a RegistrationDataPractice, with builder
 * support; PracticeRegistration reads region and service.
 */
package com.cz.cgm.clickboxapi.registration.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegistrationDataDto {
    private String region;
    private String service;
    private String actingSAMClient;
    private RegistrationDataPractice regPractice;
}
