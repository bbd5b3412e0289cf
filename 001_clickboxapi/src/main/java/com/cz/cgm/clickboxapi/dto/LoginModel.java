/*
 * Lombok data holder for one certificate string.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class LoginModel {
    private String x509Certificate;
}
