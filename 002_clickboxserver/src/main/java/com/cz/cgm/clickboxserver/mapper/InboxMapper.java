/*
 * Builds one Inbox from the current row of a JDBC result by copying each named column into the
 * matching property; a Spring JDBC query calls mapRow once per row, and rowNum is not used.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Inbox;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class InboxMapper implements RowMapper<Inbox> {

    @Override
    public Inbox mapRow(final ResultSet rs,
                        final int rowNum) throws SQLException {
        Inbox inbox = new Inbox();
        // getLong and getBoolean return 0 and false for SQL NULL, so a missing id, dasta or error
        // reads the same as a real zero or false.
        inbox.setId( rs.getLong("id") );
        inbox.setReference(rs.getString("reference"));
        inbox.setTransaction(rs.getString("transaction"));
        // getObject with LocalDateTime yields null for a NULL column, so both dates stay null
        // instead of defaulting.
        inbox.setDate(rs.getObject("date", LocalDateTime.class) );
        inbox.setReadAisDate(rs.getObject("read_ais_date", LocalDateTime.class));
        inbox.setMetadata(rs.getString("metadata"));
        inbox.setMetakey(rs.getString("metakey"));
        inbox.setSender(rs.getString("sender"));
        inbox.setSenderCgmnumber(rs.getString("sender_cgmnumber"));
        inbox.setReceiver(rs.getString("receiver"));
        inbox.setDasta(rs.getBoolean("dasta"));
        inbox.setError(rs.getBoolean("error"));
        inbox.setServer(rs.getString("server"));
        return inbox;
    }
}
