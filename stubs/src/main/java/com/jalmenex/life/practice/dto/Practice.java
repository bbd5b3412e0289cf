// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.practice.dto;

import com.jalmenex.life.shared.cdm.OrganizationIdentification;
import com.jalmenex.life.shared.cdm.Telecom;

import java.util.ArrayList;
import java.util.List;

public class Practice {

    private final String name;
    private final List<OrganizationIdentification> organizationIdentifications;
    private final List<Telecom> telecoms;

    public Practice(String name, List<OrganizationIdentification> organizationIdentifications, List<Telecom> telecoms) {
        this.name = name;
        this.organizationIdentifications = new ArrayList<>(organizationIdentifications);
        this.telecoms = new ArrayList<>(telecoms);
    }

    public String getName() {
        return name;
    }

    public List<OrganizationIdentification> getOrganizationIdentifications() {
        return organizationIdentifications;
    }

    public List<Telecom> getTelecoms() {
        return telecoms;
    }
}
