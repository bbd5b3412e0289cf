/*
 * Turns each row of an outbox query into an Outbox by reading columns by name; apart from status,
 * every column is copied straight into its property, and rowNum is unused.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class OutboxMapper implements RowMapper<Outbox> {

    @Override
    public Outbox mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        Outbox outbox = new Outbox();
        outbox.setId(rs.getLong("id"));
        outbox.setReference(rs.getString("reference"));
        outbox.setTransaction(rs.getString("transaction"));
        // Timestamps go through getObject as LocalDateTime, so SQL NULL stays null, unlike id and
        // dasta, which become 0 and false.
        outbox.setSendDate(rs.getObject("send_date", LocalDateTime.class));
        outbox.setDeliveryDate(rs.getObject("delivery_date", LocalDateTime.class));
        outbox.setMetadata(rs.getString("metadata"));
        outbox.setMetakey(rs.getString("metakey"));
        outbox.setSender(rs.getString("sender"));
        outbox.setReceiver(rs.getString("receiver"));
        outbox.setReceiverCgmnumber(rs.getString("receiver_cgmnumber"));
        outbox.setDasta(rs.getBoolean("dasta"));
        // Status is the one column not copied as-is: its text is handed to OutboxStatus for
        // conversion, so what a NULL or unknown value becomes depends on that method.
        outbox.setStatus( OutboxStatus.getStatusFromChar(rs.getString("status")) );
        outbox.setServer(rs.getString("server"));
        return outbox;
    }
}
