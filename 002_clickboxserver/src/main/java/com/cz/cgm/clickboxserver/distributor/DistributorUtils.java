package com.cz.cgm.clickboxserver.distributor;

import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;

import java.util.Arrays;
import java.util.Objects;

public class DistributorUtils {

    /**
     * Server pro nahrávání zpráv zákazníka: nastavení, jehož seznam zákazníků (SAP ID oddělená čárkou) obsahuje sapId.
     *
     * @return nastavení serveru, nebo null, pokud pro zákazníka neplatí žádné zvláštní nastavení
     */
    public static DistributorClickboxServerSettings getCustomerUploadSettings(String sapId, DistributorClickboxConfig cfg) {
        if (Objects.isNull(sapId) || Objects.isNull(cfg) || Objects.isNull(cfg.getSettings())) {
            return null;
        }
        return cfg.getSettings().stream()
                .filter(s -> Objects.nonNull(s.getCustomers()) && Arrays.asList(s.getCustomers().replaceAll("[\\[\\]]", "").trim()
                        .split("\\s*(,\\s*)+")).contains(sapId.trim()))
                .map(s -> DistributorConnector.getClickboxServerById(cfg, s.getUpload()))
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
    }
}
