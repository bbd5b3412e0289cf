/*
 * Maps one institution row to Institutions, reading all nineteen columns by label. The lifecycle
 * is stored as pairs of a flag and a timestamp: life registration, life activation, the Clickbox
 * activation link and Clickbox activation. The remaining flags, superpin_created, active and test,
 * have no date.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Institutions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class InstitutionsMapper implements RowMapper<Institutions> {

    @Override
    public Institutions mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        Institutions institutions = new Institutions();
        institutions.setCgmnumber(rs.getString("cgmnumber"));
        institutions.setVxinstitutionuid(rs.getString("vxinstitutionuid"));
        institutions.setInstitutionkey(rs.getString("institutionkey"));
        institutions.setRegistrationMetadata(rs.getString("registration_metadata"));
        institutions.setRegistrationProtocol(rs.getString("registration_protocol"));
        // Every getBoolean here returns false for SQL NULL, so a NULL flag and an explicit false
        // look the same to callers.
        institutions.setLifeRegistered(rs.getBoolean("life_registered"));
        // Flag and date are read independently and come as LocalDateTime, null on SQL NULL;
        // nothing here checks that the two agree.
        institutions.setLifeRegistrationDate(rs.getObject("life_registration_date", LocalDateTime.class));
        institutions.setLifeActivated(rs.getBoolean("life_activated"));
        institutions.setLifeActivationDate(rs.getObject("life_activation_date", LocalDateTime.class));
        institutions.setSuperpinCreated(rs.getBoolean("superpin_created"));
        institutions.setClickboxActivationLink(rs.getBoolean("clickbox_activation_link"));
        institutions.setClickboxActivationLinkDate(rs.getObject("clickbox_activation_link_date", LocalDateTime.class));
        institutions.setClickboxActivated(rs.getBoolean("clickbox_activated"));
        institutions.setClickboxActivationDate(rs.getObject("clickbox_activation_date", LocalDateTime.class));
        institutions.setActive(rs.getBoolean("active"));
        institutions.setEmail(rs.getString("email"));
        institutions.setLanguage(rs.getString("language"));
        institutions.setTest(rs.getBoolean("test"));
        institutions.setSapid(rs.getString("sapid"));
        return institutions;
    }
}
