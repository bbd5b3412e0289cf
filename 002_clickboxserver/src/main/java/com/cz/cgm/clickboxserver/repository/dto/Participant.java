/*
 * Gson-mapped holder for one directory participant, combining a Clickbox part and a MedicalNet
 * part, each left null when its element is absent.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Participant {
    // the directory's element names (Participant/Clickbox, Participant/MedicalNet)
    @SerializedName("Clickbox")
    private Clickbox clickbox;
    @SerializedName("MedicalNet")
    private MedicalNet medicalNet;
}
