/*
 * Maps one contract attachment row; erepo_file_id and erepo_file_repo go to fileid and repository,
 * and date is read as a plain String, not as the LocalDateTime used in AttachmentsMapper.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.ContractsAttachments;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ContractsAttachmentsMapper implements RowMapper<ContractsAttachments> {

    @Override
    public ContractsAttachments mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        ContractsAttachments attachment = new ContractsAttachments();
        attachment.setSapid(rs.getString("sapid"));
        attachment.setGuid(rs.getString("guid"));
        attachment.setIco(rs.getString("ico"));
        attachment.setFileid(rs.getString("erepo_file_id"));
        attachment.setRepository(rs.getString("erepo_file_repo"));
        // No date parsing happens here; the text comes as the driver renders the column.
        attachment.setDate(rs.getString("date"));
        return attachment;
    }
}
