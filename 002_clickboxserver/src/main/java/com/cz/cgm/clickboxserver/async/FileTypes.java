/*
 * Lists five file kinds: request, response, headers, contract and status.
 */
package com.cz.cgm.clickboxserver.async;

public enum FileTypes {
    REQUEST, RESPONSE, HEADERS, CONTRACT, STATUS
}
