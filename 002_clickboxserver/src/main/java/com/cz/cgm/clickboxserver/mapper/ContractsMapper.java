/*
 * Maps one contract row to Contracts, reading all seven columns by label; a query that lacks one
 * of them makes the mapper throw SQLException.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Contracts;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ContractsMapper implements RowMapper<Contracts> {

    @Override
    public Contracts mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        Contracts contracts = new Contracts();
        contracts.setSapid(rs.getString("sapid"));
        contracts.setGuid(rs.getString("guid"));
        contracts.setDatatype(rs.getString("datatype"));
        contracts.setOrdered(rs.getString("ordered"));
        // getBoolean gives false for SQL NULL, so a NULL test flag reads as not test.
        contracts.setTest(rs.getBoolean("test"));
        contracts.setDelivered(rs.getString("delivered"));
        // snapshot arrives as raw bytes, and as null when the column is NULL.
        contracts.setSnapshot(rs.getBytes("snapshot"));
        return contracts;
    }
}
