/*
 * Holds a server's production and test URL strings as plain settable fields with no checks or
 * defaults.
 */
package com.cz.cgm.clickboxserver.distributor;

public class DistributorClickboxServerUrl {
    private String prod;
    private String test;

    public String getProd() {
        return prod;
    }

    public String getTest() {
        return test;
    }

    public void setProd(String prod) {
        this.prod = prod;
    }

    public void setTest(String test) {
        this.test = test;
    }
}
