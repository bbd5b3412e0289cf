// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.contract.dto;

import org.joda.time.DateTime;

public class ContractStatus {

    private final DateTime contractModuleBeginDate;

    public ContractStatus(DateTime contractModuleBeginDate) {
        this.contractModuleBeginDate = contractModuleBeginDate;
    }

    public DateTime getContractModuleBeginDate() {
        return contractModuleBeginDate;
    }
}
