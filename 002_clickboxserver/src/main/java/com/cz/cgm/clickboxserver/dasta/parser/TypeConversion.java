package com.cz.cgm.clickboxserver.dasta.parser;

import java.util.Map;
import java.util.Objects;

/**
 * Převod typu zprávy DaSTA (typku, číselník TYP_KU) na český popis a zpět.
 */
public class TypeConversion {

    private static final Map<String, String> TYPES = Map.of(
            "AMB.VYS", "Ambulantní vyšetření",
            "AMB.EPIKRIZ", "Ambulantní epikríza",
            "AMB.ANAM", "Anamnéza",
            "H.DOPOR", "Doporučení k hospitalizaci",
            "H.PRIJZ", "Příjmová zpráva",
            "H.DEKURZ", "Dekurz",
            "H.EPIKRIZ", "Epikríza",
            "H.PROPZ", "Propouštěcí zpráva");

    /**
     * @return český popis typu zprávy, neznámý typ vrací beze změny, null jako ""
     */
    public static String convertToCZ(String reportType) {
        if (Objects.isNull(reportType)) {
            return "";
        }
        return TYPES.getOrDefault(reportType.trim().toUpperCase(), reportType);
    }

    /**
     * @return typ zprávy k českému popisu, neznámý popis vrací beze změny
     */
    public static String convertFromCZ(String label) {
        return TYPES.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(String.valueOf(label).trim()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(label);
    }
}
