/*
 * Converts one result-set row into a Queue object for Spring JDBC, reading id and type directly
 * and the request, skey, skeyatt and rkey columns as raw byte arrays.
 */
package com.cz.cgm.clickboxserver.mapper;

import com.cz.cgm.clickboxserver.repository.dto.Queue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class QueueMapper implements RowMapper<Queue> {

    @Override
    public Queue mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        Queue queue = new Queue();
        // getLong yields 0 when the id column is SQL NULL.
        queue.setId(rs.getLong("id"));
        queue.setRequest(rs.getBytes("request"));
        queue.setType(rs.getString("type"));
        queue.setSkey(rs.getBytes("skey"));
        queue.setSkeyatt(rs.getBytes("skeyatt"));
        queue.setRkey(rs.getBytes("rkey"));
        return queue;
    }
}
