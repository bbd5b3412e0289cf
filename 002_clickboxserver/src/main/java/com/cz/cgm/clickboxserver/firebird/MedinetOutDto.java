/*
 * Lombok holder for an outgoing record: id, stav code, datacb.
 */
package com.cz.cgm.clickboxserver.firebird;

import lombok.Data;

@Data
public class MedinetOutDto {
    private long id;
    private int stav;
    private String datacb;
}
