/*
 * Lombok holder for notification template data: a Type, sender and receiver gender and names, and
 * two flags.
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
public class TemplateInfo {
    private Type type;
    private String senderGender;
    private String senderFirstName;
    private String senderLastName;
    private String receiverGender;
    private String receiverFirstName;
    private String receiverLastName;
    /**
     * Both flags are primitive, so they default to false when a builder or deserializer leaves
     * them out.
     */
    private boolean receiverIsPatient;
    private boolean sendEMailNotification;
}
