/*
 * Wraps the list so it serializes as an object with one field, not as a bare array.
 */
package com.cz.cgm.clickboxapi.dto;

import java.util.List;

import lombok.Data;

@Data
public class SecureMailModels {
    private List<SecureMailModel> secureMailModels;
}
