/*
 * Lombok holder for an encrypted session key as text, tagged with a cgmNumber and a purpose
 * string.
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
public class SessionKeysDto {
    private String cgmNumber;
    private String purpose;
    private String cryptedSessionKey;
}
