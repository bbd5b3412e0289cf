/*
 * Lombok holder nested as the subject of DataStorageRequestSignatureInfo.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class DataStorageRequestSignatureInfoSubject {
    private String cn;
    private String o;
}
