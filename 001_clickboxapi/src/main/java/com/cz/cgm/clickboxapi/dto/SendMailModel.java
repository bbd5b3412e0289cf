/*
 * Lombok holder that wraps a SecureMailDto together with purpose, reference and subject strings,
 * with builder support.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SendMailModel {
    private String purpose;
    private String reference;
    private String subject;
    private SecureMailDto email;
}
