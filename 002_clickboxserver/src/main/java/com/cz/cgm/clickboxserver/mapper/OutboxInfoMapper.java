/*
 * Maps one outbox row to OutboxInfo; status_date is read as LocalDateTime, and is null on SQL
 * NULL.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class OutboxInfoMapper implements RowMapper<OutboxInfo> {

    @Override
    public OutboxInfo mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        OutboxInfo outboxInfo = new OutboxInfo();
        outboxInfo.setReference(rs.getString("reference"));
        // The stored status text is turned into an OutboxStatus by getStatusFromChar, so the enum
        // value, not the raw column text, reaches callers.
        outboxInfo.setStatus(OutboxStatus.getStatusFromChar(rs.getString("status")));
        outboxInfo.setStatusDate(rs.getObject("status_date", LocalDateTime.class));
        return outboxInfo;
    }
}
