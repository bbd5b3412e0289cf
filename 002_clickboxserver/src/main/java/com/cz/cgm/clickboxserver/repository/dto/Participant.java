package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class Participant {
    private Clickbox clickbox;
    private MedicalNet medicalNet;
}
