package com.cz.cgm.clickboxserver.common.dto;

import lombok.Data;

@Data
public class ConfigExchange {
}
