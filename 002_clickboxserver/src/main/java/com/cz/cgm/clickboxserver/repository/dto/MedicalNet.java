/*
 * Lombok holder for a single alias, filled from Participant's MedicalNet element.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class MedicalNet {
    private String alias;
}
