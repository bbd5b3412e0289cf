/*
 * Logs institutions into the LIFE platform through shells supplied by ShellService, and keeps each
 * logged-in shell registered there under its institution id. Later lookups and logout find the
 * shell through that registry. Login creates a shell, removes newlines from the key, delegates to
 * the inherited login and registers the shell only on success. Logout looks the shell up,
 * delegates, then deregisters it, and swallows any failure.
 */
package com.cz.cgm.clickboxapi.institution;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.util.ClientLoginResult;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;

import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstitutionService extends LifeSdkService {

    private static final Logger logger = LoggerFactory.getLogger(InstitutionService.class);

    /**
     * Also handed to the superclass; acts as the shared registry of shells keyed by institution
     * id.
     */
    private final ShellService shellService;


    public InstitutionService(ShellService shellService) {
        super(shellService);
        this.shellService = shellService;
    }


    /**
     * Login Institution to CGM LIFE Platform and return actual state
     *
     * @return ClientLoginResult
     */
    public ClientLoginResult loginInstitution(String institutionId, String institutionKey, String lifeServer, Proxy proxy) {
        // A fresh shell is created for every login call, bound to the given server and proxy.
        Shell shell = shellService.newShell(lifeServer, proxy);
        // A key pasted across lines, e.g. "AB\nCD", is sent as "ABCD".
        institutionKey = standardizeInstitutionKeyFormat(institutionKey);
        ClientLoginResult clientLoginResult = super.loginLifeInstitution(shell, institutionId, institutionKey);
        // A failed login leaves nothing registered, but its result is still returned to the
        // caller.
        if (shell.isLoggedIn()) {
            shellService.addShell(shell);
        }
        // The platform version is queried and logged whether or not the login succeeded.
        logger.info("LIFE Platform Version ({}): {}", lifeServer, shell.getAppService().getVersion());
        return clientLoginResult;
    }


    /**
     * Logout all logged in institutions (shells) from CGM LIFE Platform and print to log.
     */
    public void logoutAllInstitutions() {
        logger.info("LOGGING OUT INSTITUTIONS...");
        // Each id goes through logoutInstitution, so an error for one institution does not stop
        // the others.
        shellService.getLoggedInInstitutionIds().forEach(institutionId -> logoutInstitution(institutionId));
    }


    /**
     * Logout Institution from CGM LIFE Platform and remove shell from shellService.
     */
    public void logoutInstitution(String institutionId) {
        // If the inherited logout throws, removeShell is skipped, so the shell stays registered
        // and no log line is written.
        try {
            Shell shell = shellService.getShell(institutionId);
            super.logoutInstitution(shell);
            shellService.removeShell(institutionId);
            logger.info("-> LOGGED OUT: " + institutionId);
        } catch (Exception e) {
            //Errors during logout are ignored
        }
    }


    private String standardizeInstitutionKeyFormat(String institutionKey) {
        // Only "\n" is removed, so "\r" characters remain; a null key throws NullPointerException
        // before any login attempt.
        return institutionKey.replace("\n", "");
    }


    /**
     * @return boolean: Returns true if Activation State is not ENDED.
     */
    private boolean validateInstitutionActivationState(String institutionId) {
        try {
            // The state is read through the shell registered for this same id, so it needs a prior
            // successful login.
            ActivationState activationState = shellService.getShell(institutionId).getAccountService().getActivationStateOfParticipant(institutionId, ParticipantType.INSTITUTION);
            return !ActivationState.ENDED.equals(activationState);
        } catch (ElementNotFoundException e) {
            // An unknown participant counts as not active instead of as an error.
            return false;
        } catch (Exception e) {
            throw new ClickboxException("Error occurred during validation of Activation State for Institution ID %s", e, institutionId);
        }
    }


    /**
     * @return boolean: Checks if institutionId exists.
     */
    private boolean validateInstitutionExistence(String institutionId) {
        try {
            // Any failure, including having no registered shell for the id, yields false.
            shellService.getShell(institutionId).getParticipantService().getParticipant(institutionId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
