/*
 * Closed set of three mailbox names, which Jackson maps by constant name.
 */
package com.cz.cgm.clickboxapi.dto;

public enum EmailBox {
    INBOX, OUTBOX, TRASH
}
