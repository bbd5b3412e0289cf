/*
 * Lombok holder for one queued request as filled by QueueMapper, payload and keys as bytes.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

@Data
public class Queue {
    private long id;
    private byte[] request;
    private String type;
    private byte[] skey;
    private byte[] skeyatt;
    private byte[] rkey;
}
