/*
 * Static helpers for tariff codes held as strings: a display label per code, and the highest
 * active code of a list.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

import java.util.List;
import java.util.Objects;

public class ContractTarif {

    private static final String DEACTIVATED = "99";

    private ContractTarif() {
    }

    /**
     * Null gives an empty string; 0, 1, 11 and 99 map to fixed labels, and any other code comes
     * back unchanged, so "5" stays "5".
     */
    public static String getTarif(String tarif) {
        if (Objects.isNull(tarif)) {
            return "";
        }
        switch (tarif) {
            case "0":
                return "ZDARMA";
            case "1":
                return "STANDARD";
            case "11":
                return "PREMIUM";
            case DEACTIVATED:
                return "DEAKTIVOVÁNO";
            default:
                return tarif;
        }
    }

    public static String getHighestTarif(List<String> tarifs) {
        // Only numeric codes below 99 compete, compared as integers, so ["1","11","99"] gives
        // "11"; if none qualify the result is "99" when the list holds it, otherwise null.
        return tarifs.stream().filter(t -> Objects.nonNull(t) && t.matches("\\d+") && Integer.parseInt(t) < 99)
                .max((a, b) -> Integer.parseInt(a) - Integer.parseInt(b))
                .orElse(tarifs.contains(DEACTIVATED) ? DEACTIVATED : null);
    }
}
