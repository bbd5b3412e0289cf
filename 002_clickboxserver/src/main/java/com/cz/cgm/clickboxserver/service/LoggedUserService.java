/*
 * Keeps an in-memory record of logged-in users, grouped first by server id and then by user id,
 * plus a Shell map by string key that this class only stores and exposes. The methods that change
 * or read users are synchronized on the service instance. The outer map is concurrent, while the
 * inner maps are plain HashMaps guarded only by that lock. Through these methods, a server id with
 * no users left is removed, so each stored inner map holds at least one user.
 */
package com.cz.cgm.clickboxserver.service;

import com.jalmenex.life.client.Shell;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LoggedUserService {

    private static final Logger logger = LoggerFactory.getLogger(LoggedUserService.class);
    /**
     * Both maps are public and replaceable through setters, so code using them directly bypasses
     * the synchronized methods.
     */
    public Map<String, Shell> shells = new ConcurrentHashMap<>();
    public Map<String, Map<String, LoggedUserDto>> serverLoggedUsers = new ConcurrentHashMap<>();

    /**
     * Odhlášení uživatele
     */
    public synchronized void removeUserFromServerLoggedUsers(String serverId, String userId) {
        logger.info("Odhlášení uživatele {} ({})", userId, serverId);
        // An unknown server id makes this a no-op, and removing a user id that is not present
        // changes nothing.
        Map<String, LoggedUserDto> sLoggedUsers = serverLoggedUsers.get(serverId);
        if (Objects.nonNull(sLoggedUsers)) {
            sLoggedUsers.remove(userId);
            if (sLoggedUsers.isEmpty()) {
                serverLoggedUsers.remove(serverId);
            } else {
                serverLoggedUsers.put(serverId, sLoggedUsers);
            }
        }
    }

    /**
     * The first user on a server creates the inner map. A repeated user id replaces the earlier
     * entry.
     */
    public synchronized void putLoggedUserIntoServerLoggedUsers(String serverId, String userId, LoggedUserDto loggedUserDto) {
        Map<String, LoggedUserDto> sLoggedUsers = serverLoggedUsers.get(serverId);
        if (Objects.isNull(sLoggedUsers)) {
            sLoggedUsers = new HashMap<>();
        }
        sLoggedUsers.put(userId, loggedUserDto);
        serverLoggedUsers.put(serverId, sLoggedUsers);
    }

    /**
     * Returns null both when the server is unknown and when the user is not logged in on it.
     */
    public synchronized LoggedUserDto getLoggedUser(String serverId, String userId) {
        Map<String, LoggedUserDto> sLoggedUsers = serverLoggedUsers.get(serverId);
        if (Objects.isNull(sLoggedUsers)) {
            return null;
        }
        return sLoggedUsers.get(userId);
    }

    /**
     * Odhlásí uživatele, jejichž id není mezi klíči institutionConfigs
     */
    public synchronized void callRemoveUsers(Map<String, String> institutionConfigs) {
        // Ids to remove are collected first and removed afterwards, because removing from an inner
        // HashMap while iterating its key set would throw ConcurrentModificationException. The
        // nested call to removeUserFromServerLoggedUsers reenters the same lock, which Java
        // allows.
        Map<String, List<String>> usersToRemove = new HashMap<>();
        Set<String> serverIds = serverLoggedUsers.keySet();
        serverIds.forEach(serverId -> {
            Set<String> ids = serverLoggedUsers.get(serverId).keySet();
            List<String> userList = new ArrayList<>();
            ids.forEach(userId -> {
                // Matching is by user id across all servers, e.g. a user "42" stays on every
                // server only if "42" is a key of institutionConfigs.
                if (!institutionConfigs.containsKey(userId)) {
                    userList.add(userId);
                }
            });
            usersToRemove.put(serverId, userList);
        });

        //Remove users based on the new map
        usersToRemove.forEach((serverId, userIds) -> userIds.forEach(userId -> removeUserFromServerLoggedUsers(serverId, userId)));
    }

    public Map<String, Shell> getShells() {
        return shells;
    }

    public Map<String, Map<String, LoggedUserDto>> getServerLoggedUsers() {
        return serverLoggedUsers;
    }

    public void setShells(final Map<String, Shell> shells) {
        this.shells = shells;
    }

    public void setServerLoggedUsers(final Map<String, Map<String, LoggedUserDto>> serverLoggedUsers) {
        this.serverLoggedUsers = serverLoggedUsers;
    }

}
