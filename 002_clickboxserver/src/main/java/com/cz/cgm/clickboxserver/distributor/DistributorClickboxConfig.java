/*
 * Holds a distributor setup: a master value, a list of servers each with an id and production and
 * test URLs, and a list of settings pairing customers with an upload value, all stored as given
 * through plain accessors.
 */
package com.cz.cgm.clickboxserver.distributor;

import java.util.List;

public class DistributorClickboxConfig {
    private String master;
    private List<DistributorClickboxServer> servers;
    private List<DistributorClickboxSetting> settings;

    public String getMaster() {
        return master;
    }

    public List<DistributorClickboxServer> getServers() {
        return servers;
    }

    public List<DistributorClickboxSetting> getSettings() {
        return settings;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public void setServers(List<DistributorClickboxServer> servers) {
        this.servers = servers;
    }

    public void setSettings(List<DistributorClickboxSetting> settings) {
        this.settings = settings;
    }
}
