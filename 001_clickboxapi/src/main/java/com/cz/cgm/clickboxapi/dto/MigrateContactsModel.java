package com.cz.cgm.clickboxapi.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import lombok.Data;

/**
 * Kontakty k migraci, jak je AIS poslal: server je předává Clickboxu beze změny
 */
@Data
public class MigrateContactsModel {

    private final Map<String, Object> contacts = new LinkedHashMap<>();

    @JsonAnySetter
    public void setContact(String name, Object value) {
        contacts.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getContacts() {
        return contacts;
    }
}
