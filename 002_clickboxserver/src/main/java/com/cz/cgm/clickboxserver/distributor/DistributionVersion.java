/*
 * Lombok data holder pairing a distributor item code with a version.
 */
package com.cz.cgm.clickboxserver.distributor;

import lombok.Data;

@Data
public class DistributionVersion {
    private String code;
    private String version;
}
