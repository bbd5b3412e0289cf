/*
 * Lombok holder for an incoming record: datacb payload, sender and receiver with their cgmnumbers,
 * and a date.
 */
package com.cz.cgm.clickboxserver.firebird;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class MedinetInDto {
    private String datacb;
    private String cgmnumberSender;
    private String cgmnumberReceiver;
    private String sender;
    private String receiver;
    private LocalDateTime date;
}
