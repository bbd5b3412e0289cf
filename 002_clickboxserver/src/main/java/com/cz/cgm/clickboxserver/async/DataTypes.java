/*
 * Lists four data kinds: contract, registration, properties and participants.
 */
package com.cz.cgm.clickboxserver.async;

public enum DataTypes {
    CONTRACT, REGISTRATION, PROPERTIES, PARTICIPANTS
}
