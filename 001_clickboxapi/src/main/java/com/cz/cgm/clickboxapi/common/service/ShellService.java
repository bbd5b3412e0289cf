/*
 * Holds the shells of logged-in institutions in a caller-supplied map keyed by participant id, and
 * builds new shells configured from LifeSdkProperties for test or production. getShell hands out
 * only shells that are still logged in; it drops a stored shell whose login has lapsed, then
 * throws. Callers add a shell after login and can remove it only after logout.
 */
package com.cz.cgm.clickboxapi.common.service;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.restclient.UrlConnectionExecutor;
import com.cz.cgm.clickboxapi.common.exception.InstitutionNotLoggedInException;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;

import java.net.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class ShellService {

    private final LifeSdkProperties lifeSdkProperties;

    private final Map<String, Shell> shells;

    /**
     * The map is stored as given, and addShell, removeShell and getShell change it in place.
     */
    public ShellService(Map<String, Shell> shells, boolean isTestServer) {
        this.shells = shells;
        this.lifeSdkProperties = new LifeSdkProperties(isTestServer);
    }

    public Shell newShell(String lifeServer, Proxy proxy) {
        Shell shell;
        // A proxy is used only by routing the shell through a UrlConnectionExecutor. Otherwise the
        // shell's default construction is used.
        if (Objects.nonNull(proxy)) {
            UrlConnectionExecutor urlConnectionExecutor = new UrlConnectionExecutor();
            urlConnectionExecutor.setProxy(proxy);
            shell = new Shell(urlConnectionExecutor);
        } else {
            shell = new Shell();
        }
        shell.setAppId(lifeSdkProperties.getApplicationId(),
                lifeSdkProperties.getVersion(),
                lifeSdkProperties.getPlatform());
        shell.setLocale(lifeSdkProperties.getLocale());
        shell.setServer(lifeServer == null ? lifeSdkProperties.getLifeServer() : lifeServer);

        return shell;
    }

    public Shell getShell(String institutionId) {

        if (isShellAvailableAndLoggedIn(institutionId)) {
            return shells.get(institutionId);
        }

        // Reached when the id is absent or its shell is no longer logged in. A stale entry is
        // removed, and both cases end in the same exception.
        if (isShellAvailable(institutionId)) {
            removeShell(institutionId);
        }

        throw new InstitutionNotLoggedInException(institutionId);
    }

    public void addShell(Shell shell) {
        // Keyed by the login state's participant id, so a later shell with the same id replaces
        // the stored one.
        shells.put(shell.getLoginState().getParticipantId(), shell);
    }

    public void removeShell(String institutionId) {
        // An id that is not stored also fails here, with the same "still logged-in" message.
        if (isShellAvailable(institutionId) && !isShellLoggedIn(institutionId))
            shells.remove(institutionId);
        else
            throw new IllegalStateException(
                    String.format(
                            "Cannot remove shell of yet logged-in institution. First, logout the institution: %s",
                            institutionId
                    )
            );
    }

    public Collection<String> getLoggedInInstitutionIds() {
        // Read-only view of the keys. It can include a shell whose login has lapsed until getShell
        // removes that id.
        return Collections.unmodifiableCollection(shells.keySet());
    }

    public boolean isShellAvailableAndLoggedIn(String institutionId) {
        return isShellAvailable(institutionId) && isShellLoggedIn(institutionId);
    }

    private boolean isShellAvailable(String institutionId) {
        return shells.containsKey(institutionId);
    }

    private boolean isShellLoggedIn(String institutionId) {
        // Called only after containsKey succeeds, so get does not return null here unless the map
        // holds a null value.
        return shells.get(institutionId).isLoggedIn();
    }
}
