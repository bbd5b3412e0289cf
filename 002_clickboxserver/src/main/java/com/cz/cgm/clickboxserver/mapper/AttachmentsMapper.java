/*
 * Spring JDBC row mapper that turns one attachment row into Attachments; column labels differ from
 * the property names, for example attachment_name fills name and attachment_erepo_file_id fills
 * ERepositoryFileId.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Attachments;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class AttachmentsMapper implements RowMapper<Attachments> {

    @Override
    public Attachments mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        Attachments attachments = new Attachments();
        attachments.setReference(rs.getString("reference"));
        attachments.setAttachmentReference(rs.getString("attachment_reference"));
        attachments.setName(rs.getString("attachment_name"));
        // Read through getObject as LocalDateTime; SQL NULL yields null.
        attachments.setDate(rs.getObject("attachment_date", LocalDateTime.class));
        attachments.setERepositoryFileId(rs.getString("attachment_erepo_file_id"));
        attachments.setERepositoryRepo(rs.getString("attachment_erepo_file_repo"));
        return attachments;
    }
}
