/*
 * A Lombok data holder that ties an AIS url and type to its RepositoryBase and DataSource.
 */
package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;

import javax.sql.DataSource;

import lombok.Data;

@Data
public class AisInfoDto {
    private String aisUrl;
    private String aisType;
    private RepositoryBase repositoryBase;
    private DataSource dataSource;
}
