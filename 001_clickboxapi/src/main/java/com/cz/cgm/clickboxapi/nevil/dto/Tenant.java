/*
 * Lombok holder for a list of LifeInstitution entries.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import java.util.List;

import lombok.Data;

@Data
public class Tenant {
    private List<LifeInstitution> lifeInstitutions;
}
