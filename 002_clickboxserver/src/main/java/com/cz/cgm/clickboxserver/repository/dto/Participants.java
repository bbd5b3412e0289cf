/*
 * Lombok holder for one participant row as filled by ParticipantsMapper.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class Participants {
    private String cgmnumber;
    private String email;
    private String zarizeni;
    private String pracoviste;
    private boolean test;
}
