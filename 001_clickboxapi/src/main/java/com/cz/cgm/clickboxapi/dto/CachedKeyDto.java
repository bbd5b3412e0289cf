/*
 * Lombok data holder pairing an encrypted key string with a reference and an e-mail address, with
 * builder support.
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
public class CachedKeyDto {
    private String cryptedKey;
    private String reference;
    private String email;
}
