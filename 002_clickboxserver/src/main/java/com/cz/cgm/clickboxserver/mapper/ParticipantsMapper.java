/*
 * Converts one result-set row into a Participants object for Spring JDBC, copying the cgmnumber,
 * email, zarizeni, pracoviste and test columns into the matching fields.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Participants;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ParticipantsMapper implements RowMapper<Participants> {

    @Override
    public Participants mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        Participants participants = new Participants();
        participants.setCgmnumber(rs.getString("cgmnumber"));
        participants.setEmail(rs.getString("email"));
        participants.setZarizeni(rs.getString("zarizeni"));
        participants.setPracoviste(rs.getString("pracoviste"));
        // getBoolean returns false when the test column is SQL NULL, so a missing flag reads as
        // not test.
        participants.setTest(rs.getBoolean("test"));
        return participants;
    }
}
