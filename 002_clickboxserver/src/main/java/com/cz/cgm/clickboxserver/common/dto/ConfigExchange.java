package com.cz.cgm.clickboxserver.common.dto;

import java.util.Map;

import lombok.Data;

@Data
public class ConfigExchange {
    // proměnné clickbox.config (element_key -> hodnota), jak je vrací Config.getAllConfigVariables
    private Map<String, String> clickbox;
    // vxinstitutionuid -> proměnné konfigurace instituce (Config.getAllInstitutionConfigVariables)
    private Map<String, Map<String, String>> institutions;
}
