/*
 * Lombok data holder for a contract record with string identifiers, a test flag and a raw
 * byte-array snapshot.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class Contracts {
    private String sapid;
    private String guid;
    private String datatype;
    private String ordered;
    private boolean test;
    private String delivered;
    private byte[] snapshot;
}
