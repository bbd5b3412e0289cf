// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.contract.dto;

import java.util.List;

public class ServiceStatus {

    private final List<ContractStatus> contractStatus;

    public ServiceStatus(List<ContractStatus> contractStatus) {
        this.contractStatus = contractStatus;
    }

    public List<ContractStatus> getContractStatus() {
        return contractStatus;
    }
}
