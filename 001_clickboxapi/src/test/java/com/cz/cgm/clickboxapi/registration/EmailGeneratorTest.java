/*
 * Tests EmailGenerator with a mocked ClickboxRestApiService. The cases are an existing address
 * being replaced by another candidate, the word blacklist, and a null result when the existence
 * check cannot reach the server.
 */
package com.cz.cgm.clickboxapi.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.web.client.ResourceAccessException;

class EmailGeneratorTest {

    @Test
    void takenAddressIsSkipped() {
        ClickboxRestApiService cras = mock(ClickboxRestApiService.class);
        // The first candidate is reported as taken and the second as free, so exactly two checks
        // must run.
        when(cras.existsInstitution(anyString())).thenReturn("true", "false");

        String email = new EmailGenerator(cras).institutionEmailGenerate();

        ArgumentCaptor<String> checked = ArgumentCaptor.forClass(String.class);
        verify(cras, times(2)).existsInstitution(checked.capture());
        // The returned address must be the second one checked.
        assertEquals(checked.getAllValues().get(1), email);
        assertTrue(email.matches("([bcdfghjklmnprstvz][aeiouy]){4}@registration\\.example"));
        assertFalse(BlacklistedWords.isBlacklisted(email));
    }

    @Test
    void blacklistedWordsAreRefused() {
        assertTrue(BlacklistedWords.isBlacklisted("bakokoty@registration.example"));
        // Blacklist matching ignores case.
        assertTrue(BlacklistedWords.isBlacklisted("DEBILAKO@registration.example"));
        assertFalse(BlacklistedWords.isBlacklisted("bakotimu@registration.example"));
    }

    @Test
    void unreachableServerGivesNoAddress() {
        ClickboxRestApiService cras = mock(ClickboxRestApiService.class);
        // Every call fails as if the server were down; the generator must return null instead of
        // throwing.
        when(cras.existsInstitution(anyString())).thenThrow(new ResourceAccessException("down"));

        assertNull(new EmailGenerator(cras).institutionEmailGenerate());
    }
}
