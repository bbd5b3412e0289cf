/*
 * Names three kinds of data; the constants carry no extra state.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

public enum DataType {
    CLICKBOX, CLICKBOX_CONTRACT, CLICKBOX_TARIF
}
