/*
 * Maps one result-set row into a StandaloneBox for Spring JDBC, with one class serving two row
 * shapes chosen at construction. The sender, receiver, reference, dasta, party, attachment, report
 * and patient columns are read for every row, while the date columns and the outbox-only fields
 * depend on the inbox flag.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.StandaloneBox;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class StandaloneBoxMapper implements RowMapper<StandaloneBox> {

    /**
     * Fixed per instance; true reads the single date column, false reads send_date, delivery_date,
     * metadata, metakey and status instead.
     */
    private final boolean inbox;

    public StandaloneBoxMapper(boolean inbox) {
        this.inbox = inbox;
    }

    @Override
    public StandaloneBox mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        StandaloneBox box = new StandaloneBox();
        box.setSender(rs.getString("sender"));
        box.setReceiver(rs.getString("receiver"));
        box.setReference(rs.getString("reference"));
        box.setDasta(rs.getBoolean("dasta"));
        // Rows read with inbox true leave deliveryDate, metadata, metakey and status null, and the
        // query for that mode need not select those columns.
        if (inbox) {
            box.setDate(rs.getObject("date", LocalDateTime.class));
        } else {
            box.setDate(rs.getObject("send_date", LocalDateTime.class));
            box.setDeliveryDate(rs.getObject("delivery_date", LocalDateTime.class));
            box.setMetadata(rs.getString("metadata"));
            box.setMetakey(rs.getString("metakey"));
            box.setStatus(rs.getString("status"));
        }
        box.setSenderNum(rs.getString("sender_num"));
        box.setSenderTxt(rs.getString("sender_txt"));
        box.setReceiverNum(rs.getString("receiver_num"));
        box.setReceiverTxt(rs.getString("receiver_txt"));
        box.setAttachmentName(rs.getString("attachment_name"));
        // getObject with LocalDateTime.class gives null when the column is SQL NULL, so rows
        // without an attachment keep a null attachmentDate.
        box.setAttachmentDate(rs.getObject("attachment_date", LocalDateTime.class));
        box.setSenderIcp(rs.getString("sender_icp"));
        box.setReceiverIcp(rs.getString("receiver_icp"));
        box.setReportType(rs.getString("report_type"));
        box.setPatient(rs.getString("patient"));
        box.setPatientSsn(rs.getString("patient_ssn"));
        box.setPatientDateOfBirth(rs.getString("patient_date_of_birth"));
        box.setPatientSex(rs.getString("patient_sex"));
        box.setPatientIdLoIs(rs.getString("patient_id_lo_is"));
        return box;
    }
}
