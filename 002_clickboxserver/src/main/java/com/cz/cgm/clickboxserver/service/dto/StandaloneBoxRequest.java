/*
 * A mutable Lombok @Data bean holding paging integers, three LocalDateTime values and string
 * filters; Lombok generates accessors, equals, hashCode and toString, and any field left unset
 * stays 0 or null.
 */
package com.cz.cgm.clickboxserver.service.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class StandaloneBoxRequest {
    private int page;
    private int direction;
    private int limit;
    private LocalDateTime timestamp;
    private String status;
    private LocalDateTime datumod;
    private LocalDateTime datumdo;
    private String dasta;
    private String prijemce;
    private String odesilatel;
    private String pacient;
    private String pohlavi;
    private String rodnecislo;
    private String datumnarozeni;
    private String typzpravy;
    private String idlois;
    private String priloha;
}
