/*
 * Stores one settings entry as two plain strings, customers and upload, whose accessors apply no
 * parsing or checks.
 */
package com.cz.cgm.clickboxserver.distributor;

public class DistributorClickboxSetting {
    private String customers;
    private String upload;

    public String getCustomers() {
        return customers;
    }

    public String getUpload() {
        return upload;
    }

    public void setCustomers(String customers) {
        this.customers = customers;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }
}
