/*
 * Reduces each row to its reference column alone, so a query used with this mapper only needs to
 * select reference.
 */
package com.cz.cgm.clickboxserver.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class MapperReferenceOnly implements RowMapper<String> {

    @Override
    public String mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        return rs.getString("reference");
    }
}
