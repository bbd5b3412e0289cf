/*
 * Checks that ServletLookup, after init, lists the registered databases, and that the clickbox
 * entry holds the AIS URL and type of ServerRoot. The DataSource built from that URL must answer
 * SELECT 1. An unreachable URL must make getDataSourceFromUrlType throw SQLException.
 */
package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.ServerRoot;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServletLookupTest {

    @Test
    void registeredDatabaseGivesDataSourceThatReachesIt() throws Exception {
        ServerRoot.prepare();
        ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();
        Map<String, String> databases = servletLookup.readDatabases();
        AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(databases.get("clickbox"));
        assertEquals(ServerRoot.AIS_URL, aisInfoWrapper.getAisUrl());
        assertEquals(ServerRoot.AIS_TYPE, aisInfoWrapper.getAisType());

        DataSource dataSource = servletLookup.getDataSourceFromUrlType(aisInfoWrapper.getAisUrl(), "clickbox");
        assertEquals(1, new JdbcTemplate(dataSource).queryForObject("SELECT 1", Integer.class));
        assertThrows(SQLException.class, () -> servletLookup.getDataSourceFromUrlType("firebird://nowhere", "MEDICUS"));
        // destroy pairs with the init call at the start of the test.
        servletLookup.destroy();
    }
}
