/*
 * Two actions for DataStorageRequest, mapped by constant name in JSON.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

public enum DataStorageRequestAction {
    CREATE, UPDATE
}
