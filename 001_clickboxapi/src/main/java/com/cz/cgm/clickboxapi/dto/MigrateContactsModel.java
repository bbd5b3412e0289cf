package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class MigrateContactsModel {
}
