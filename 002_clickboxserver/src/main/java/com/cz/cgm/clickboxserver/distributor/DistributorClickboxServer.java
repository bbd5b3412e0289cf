/*
 * Pairs a server id with its URL holder, which keeps separate production and test addresses;
 * accessors apply no validation.
 */
package com.cz.cgm.clickboxserver.distributor;

public class DistributorClickboxServer {
    private String id;
    private DistributorClickboxServerUrl url;

    public String getId() {
        return id;
    }

    public DistributorClickboxServerUrl getUrl() {
        return url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(DistributorClickboxServerUrl url) {
        this.url = url;
    }
}
