package com.cz.cgm.clickboxapi.nevil.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import lombok.Data;

/**
 * Žádost o aktivační klíč LIFE, jak ji AIS poslal: server ji předává NCC beze změny
 */
@Data
public class LifeActivationKeyDto {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }
}
