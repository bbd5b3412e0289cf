/*
 * Maps one row to the repository-side Dasta, not the XML class of the same name in dasta.dto; each
 * of the nineteen columns is read by label, so a query that lacks one makes the mapper throw
 * SQLException.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Dasta;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class DastaMapper implements RowMapper<Dasta> {

    @Override
    public Dasta mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        Dasta dasta = new Dasta();
        // getLong returns 0 for SQL NULL, so a NULL id cannot be told apart from 0.
        dasta.setId(rs.getLong("id"));
        dasta.setAttachmentReference(rs.getString("attachment_reference"));
        dasta.setVersion(rs.getString("version"));
        dasta.setSender(rs.getString("sender"));
        dasta.setSenderIcp(rs.getString("sender_icp"));
        dasta.setReceiver(rs.getString("receiver"));
        dasta.setReceiverIcp(rs.getString("receiver_icp"));
        dasta.setPriority(rs.getString("priority"));
        // report_type is stored as read; no translation through TypeConversion happens here.
        dasta.setReportType(rs.getString("report_type"));
        dasta.setReportNumber(rs.getString("report_number"));
        dasta.setFileName(rs.getString("file_name"));
        dasta.setPatientPrefix(rs.getString("patient_prefix"));
        dasta.setPatientLastName(rs.getString("patient_last_name"));
        dasta.setPatientFirstName(rs.getString("patient_first_name"));
        dasta.setPatientSuffix(rs.getString("patient_suffix"));
        // getDate yields a java.sql.Date and drops any time of day, whereas dasta.dto.Patient
        // keeps the birth date as a String.
        dasta.setPatientDateOfBirth(rs.getDate("patient_date_of_birth"));
        dasta.setPatientSex(rs.getString("patient_sex"));
        dasta.setPatientSsn(rs.getString("patient_ssn"));
        dasta.setPatientIdLoIs(rs.getString("patient_id_lo_is"));
        return dasta;
    }
}
