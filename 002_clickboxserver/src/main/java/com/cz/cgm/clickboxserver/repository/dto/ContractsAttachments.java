/*
 * Lombok data holder linking sapid, guid and ico to a fileid and repository, with date kept as a
 * string.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class ContractsAttachments {
    private String sapid;
    private String guid;
    private String ico;
    private String fileid;
    private String repository;
    private String date;
}
