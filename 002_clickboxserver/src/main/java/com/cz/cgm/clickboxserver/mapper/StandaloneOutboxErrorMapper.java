/*
 * Maps one result-set row into a StandaloneOutboxError for Spring JDBC, reading only reference,
 * send_date, metadata and metakey, so the query need select no more than those columns.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.StandaloneOutboxError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class StandaloneOutboxErrorMapper implements RowMapper<StandaloneOutboxError> {

    @Override
    public StandaloneOutboxError mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        StandaloneOutboxError error = new StandaloneOutboxError();
        error.setReference(rs.getString("reference"));
        // A NULL send_date column yields a null sendDate.
        error.setSendDate(rs.getObject("send_date", LocalDateTime.class));
        error.setMetadata(rs.getString("metadata"));
        error.setMetakey(rs.getString("metakey"));
        return error;
    }
}
