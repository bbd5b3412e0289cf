/*
 * Lombok @Data request body for sending one message: sender and receiver addresses, genders and
 * names, subject, text, language, type and reference fields, plus a list of AttachmentsRequest
 * entries and a string map.
 */
package com.cz.cgm.clickboxapi.api.exchange;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SendMailRequest {
    private String vxinstitutionuid;
    private String institutionkey;
    private String sender;
    private String sendergender;
    private String receiver;
    private String receivergender;
    private String reference;
    private String transaction;
    private String language;
    /**
     * Each element describes one file; with no initializer the list stays null when the input
     * omits it, so check before iterating.
     */
    private List<AttachmentsRequest> attachments;
    private String receiverlastname;
    private String receiverfirstname;
    private String senderlastname;
    private String senderfirstname;
    private String subject;
    private String text;
    private String type;
    private String cgmnumber;
    private Map<String, String> attachtoerepolinks;
}
