/*
 * Stores and reads messaging data through plain JDBC on tables in the clickbox schema: inbox,
 * outbox, outboxinfo, attachments, dasta, queue, institutions, contracts, contracts_attachments
 * and participants. Inserts build a SimpleJdbcInsert on each call from a column-to-value map. List
 * reads go through small private helpers that wrap an SqlQuery with the matching row mapper.
 * Counts, single-value reads, updates and deletes go straight through one JdbcTemplate. Writing an
 * outboxinfo row also rewrites the status of every outbox row with the same reference. Several
 * reads build part of their SQL text with String.format from caller values, while other values are
 * bound as ? parameters.
 */
package com.cz.cgm.clickboxserver.repository.util;

import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxserver.mapper.AttachmentsMapper;
import com.cz.cgm.clickboxserver.mapper.ContractsAttachmentsMapper;
import com.cz.cgm.clickboxserver.mapper.ContractsMapper;
import com.cz.cgm.clickboxserver.mapper.DastaMapper;
import com.cz.cgm.clickboxserver.mapper.InboxMapper;
import com.cz.cgm.clickboxserver.mapper.InstitutionsMapper;
import com.cz.cgm.clickboxserver.mapper.MapperAttachmentReferenceOnly;
import com.cz.cgm.clickboxserver.mapper.MapperReferenceOnly;
import com.cz.cgm.clickboxserver.mapper.OutboxInfoMapper;
import com.cz.cgm.clickboxserver.mapper.OutboxMapper;
import com.cz.cgm.clickboxserver.mapper.ParticipantsMapper;
import com.cz.cgm.clickboxserver.mapper.QueueMapper;
import com.cz.cgm.clickboxserver.mapper.StandaloneBoxMapper;
import com.cz.cgm.clickboxserver.mapper.StandaloneOutboxErrorMapper;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Contracts;
import com.cz.cgm.clickboxserver.repository.dto.ContractsAttachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.dto.StandaloneBox;
import com.cz.cgm.clickboxserver.repository.dto.StandaloneOutboxError;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.object.SqlQuery;

public class RepositoryBase {

    /**
     * Kept alongside the template because each SqlQuery built below takes the DataSource directly
     * rather than the JdbcTemplate.
     */
    private final DataSource dataSource;
    /**
     * Built once in the constructor with default settings and shared by every insert, count,
     * single-value read, update and delete in the class.
     */
    private final JdbcTemplate jdbcTemplate;

    public RepositoryBase(DataSource dataSource) {
        this.dataSource = dataSource;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    // Bind parameter types are resolved from the given values
    private static int[] unknownTypes(int count) {
        // Produces one TYPE_UNKNOWN entry per bind value, so the query the result is set on must
        // have exactly that many ? placeholders; for three values this gives an array of three
        // TYPE_UNKNOWN entries, and for zero values an empty array.
        int[] types = new int[count];
        Arrays.fill(types, SqlTypeValue.TYPE_UNKNOWN);
        return types;
    }

    // INSERT into DB

    public void addToAttachments(Attachments attachment) {
        // No usingColumns list is given, so the insert's column set is read from the table's
        // metadata, the generated id column is excluded, and any other table column without a map
        // entry is sent as null.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("attachments")
                .usingGeneratedKeyColumns("id");

        // Map keys are table column names, not entity property names; for example getName feeds
        // attachment_name and getERepositoryFileId feeds attachment_erepo_file_id.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("reference", attachment.getReference());
        parameters.put("attachment_reference", attachment.getAttachmentReference());
        parameters.put("attachment_name", attachment.getName());
        parameters.put("attachment_date", attachment.getDate());
        parameters.put("attachment_erepo_file_id", attachment.getERepositoryFileId());
        parameters.put("attachment_erepo_file_repo", attachment.getERepositoryRepo());

        // Only the affected row count comes back from execute, and it is discarded; the generated
        // id is never read.
        jdbcInsert.execute(parameters);
    }

    public void addToDasta(Dasta dasta) {
        // Follows the same pattern as addToAttachments, with the column set taken from table
        // metadata. The row's only link to an attachment is the attachment_reference value, which
        // getDasta, getDastaReportTypeByReference and deleteFromDastaByAttachmentReference later
        // match on.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("dasta")
                .usingGeneratedKeyColumns("id");

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("attachment_reference", dasta.getAttachmentReference());
        parameters.put("version", dasta.getVersion());
        parameters.put("sender", dasta.getSender());
        parameters.put("sender_icp", dasta.getSenderIcp());
        parameters.put("receiver", dasta.getReceiver());
        parameters.put("receiver_icp", dasta.getReceiverIcp());
        parameters.put("priority", dasta.getPriority());
        parameters.put("report_type", dasta.getReportType());
        parameters.put("report_number", dasta.getReportNumber());
        parameters.put("file_name", dasta.getFileName());
        parameters.put("patient_prefix", dasta.getPatientPrefix());
        parameters.put("patient_last_name", dasta.getPatientLastName());
        parameters.put("patient_first_name", dasta.getPatientFirstName());
        parameters.put("patient_suffix", dasta.getPatientSuffix());
        parameters.put("patient_date_of_birth", dasta.getPatientDateOfBirth());
        parameters.put("patient_sex", dasta.getPatientSex());
        parameters.put("patient_ssn", dasta.getPatientSsn());
        parameters.put("patient_id_lo_is", dasta.getPatientIdLoIs());

        jdbcInsert.execute(parameters);
    }

    public void addToInbox(Inbox inbox) {
        // usingColumns restricts the statement to these twelve columns, so read_date and
        // read_ais_date are left out of the insert and only get values later through
        // updateInboxReadDate, updateInboxReadAisDate or updateInboxReadDates.
        SimpleJdbcInsert jdbcInsertInputs = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("inbox")
                .usingColumns("reference", "dasta", "sender", "receiver", "delivery_ais_date", "transaction", "date",
                        "metadata", "metakey", "sender_cgmnumber", "error", "server")
                .usingGeneratedKeyColumns("id");

        Map<String, Object> parametersInputs = new HashMap<>();
        parametersInputs.put("reference", inbox.getReference());
        // The dasta and error flags are stored as booleans read from isDasta and isError.
        parametersInputs.put("dasta", inbox.isDasta());
        parametersInputs.put("delivery_ais_date", inbox.getDeliveryAisDate());
        parametersInputs.put("transaction", inbox.getTransaction());
        parametersInputs.put("date", inbox.getDate());
        parametersInputs.put("metadata", inbox.getMetadata());
        parametersInputs.put("metakey", inbox.getMetakey());
        parametersInputs.put("sender", inbox.getSender());
        parametersInputs.put("sender_cgmnumber", inbox.getSenderCgmnumber());
        parametersInputs.put("receiver", inbox.getReceiver());
        parametersInputs.put("error", inbox.isError());
        // The server value is what getInboxLastTimestamp filters on; rows inserted with a null
        // server are filled in later by updateInboxNullServer.
        parametersInputs.put("server", inbox.getServer());

        jdbcInsertInputs.execute(parametersInputs);
    }

    public void addToOutbox(Outbox outbox) {
        // Twelve columns are named; every one gets a map entry below, including the two dates that
        // are forced to null.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("outbox")
                .usingColumns("reference", "transaction", "sender", "receiver", "dasta", "status", "send_date",
                        "delivery_date", "metakey", "metadata", "receiver_cgmnumber", "server")
                .usingGeneratedKeyColumns("id");

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("reference", outbox.getReference());
        parameters.put("transaction", outbox.getTransaction());
        parameters.put("sender", outbox.getSender());
        parameters.put("receiver", outbox.getReceiver());
        parameters.put("receiver_cgmnumber", outbox.getReceiverCgmnumber());
        parameters.put("dasta", outbox.isDasta());
        // The status enum is stored in the form returned by OutboxStatus.getStatusChar, the same
        // form the queries below compare with literals such as 'S', 'D' and 'N'.
        parameters.put("status", OutboxStatus.getStatusChar(outbox.getStatus()));
        // Both dates start as null. send_date is filled later by updateOutboxStatus or
        // updateOutboxMeta and delivery_date by updateOutboxStatus or
        // updateOutboxDeliveryStatusAndDate. While send_date is null, the row fails every
        // send_date > ? or send_date < ? filter and is skipped by those reads and by
        // deleteFromOutboxBeforeTimestamp.
        parameters.put("send_date", null);
        parameters.put("delivery_date", null);
        parameters.put("metakey", outbox.getMetakey());
        parameters.put("metadata", outbox.getMetadata());
        parameters.put("server", outbox.getServer());

        jdbcInsert.execute(parameters);
    }

    public void addToOutboxInfo(OutboxInfo outboxInfo, boolean dasta) {
        // Appends one history row for the reference, then rewrites the matching outbox rows. The
        // dasta argument is not stored in outboxinfo; it is passed through only to the outbox
        // update.
        SimpleJdbcInsert jdbcInsertInfos = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("outboxinfo")
                .usingColumns("reference", "status", "status_date")
                .usingGeneratedKeyColumns("id");

        Map<String, Object> parametersInfos = new HashMap<>();
        parametersInfos.put("reference", outboxInfo.getReference());
        // The status is converted the same way as in addToOutbox, so
        // getOutboxInfoLastTimestampForNewMessages can match it against the literal 'N'.
        parametersInfos.put("status", OutboxStatus.getStatusChar(outboxInfo.getStatus()));
        parametersInfos.put("status_date", outboxInfo.getStatusDate());
        jdbcInsertInfos.execute(parametersInfos);
        // Runs after the history insert, as a separate statement, and applies the same status and
        // date to every outbox row with this reference, following the branch rules in
        // updateOutboxStatus.
        updateOutboxStatus(outboxInfo.getReference(), outboxInfo.getStatus(), outboxInfo.getStatusDate(), dasta);
    }

    public void addToQueue(Queue queue) {
        // Rows written here are later read whole by getQueueAll, counted by countQueue and removed
        // one at a time by deleteFromQueue using the generated id.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("queue")
                .usingColumns("request", "type", "skey", "skeyatt", "rkey")
                .usingGeneratedKeyColumns("id");

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("request", queue.getRequest());
        parameters.put("type", queue.getType());
        parameters.put("skey", queue.getSkey());
        parameters.put("skeyatt", queue.getSkeyatt());
        parameters.put("rkey", queue.getRkey());

        jdbcInsert.execute(parameters);
    }

    public void addToInstitutions(Institutions institution) {
        // All nineteen named columns get a map entry below. Rows whose test column ends up null
        // are later set to true in bulk by updateInstitutionsNullTest.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("institutions")
                .usingColumns("cgmnumber", "vxinstitutionuid", "institutionkey", "registration_metadata",
                        "registration_protocol", "life_registered", "life_registration_date",
                        "life_activated", "life_activation_date", "superpin_created",
                        "clickbox_activation_link", "clickbox_activation_link_date",
                        "clickbox_activated", "clickbox_activation_date", "active", "email",
                        "language", "test", "sapid")
                .usingGeneratedKeyColumns("id");

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("cgmnumber", institution.getCgmnumber());
        parameters.put("vxinstitutionuid", institution.getVxinstitutionuid());
        parameters.put("institutionkey", institution.getInstitutionkey());
        parameters.put("registration_metadata", institution.getRegistrationMetadata());
        parameters.put("registration_protocol", institution.getRegistrationProtocol());
        parameters.put("life_registered", institution.isLifeRegistered());
        parameters.put("life_activated", institution.isLifeActivated());
        parameters.put("life_registration_date", institution.getLifeRegistrationDate());
        parameters.put("life_activation_date", institution.getLifeActivationDate());
        parameters.put("superpin_created", institution.isSuperpinCreated());
        parameters.put("clickbox_activation_link", institution.isClickboxActivationLink());
        parameters.put("clickbox_activation_link_date", institution.getClickboxActivationLinkDate());
        parameters.put("clickbox_activated", institution.isClickboxActivated());
        parameters.put("clickbox_activation_date", institution.getClickboxActivationDate());
        parameters.put("active", institution.isActive());
        parameters.put("email", institution.getEmail());
        parameters.put("language", institution.getLanguage());
        parameters.put("test", institution.isTest());
        parameters.put("sapid", institution.getSapid());

        jdbcInsert.execute(parameters);
    }

    // SELECT from DB

    private List<Inbox> getInbox(String sqlQueryParam, Object... params) {
        // Builds a one-off SqlQuery for the given SQL; the anonymous subclass returns a fresh
        // InboxMapper for each execution. Types are set before execute so the query compiles with
        // one parameter per value, and a count that differs from the SQL's ? placeholders fails
        // when the query runs.
        SqlQuery<Inbox> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<Inbox> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new InboxMapper();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }

    private List<String> getReferenceOnly(String sqlQueryParam, Object... params) {
        // Same construction as getInbox, but each row is reduced to a single String by
        // MapperReferenceOnly.
        SqlQuery<String> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<String> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new MapperReferenceOnly();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }

    private List<String> getAttachmentReferenceOnly(String sqlQueryParam, Object... params) {
        // Same construction as getInbox, but each row is reduced to a single String by
        // MapperAttachmentReferenceOnly.
        SqlQuery<String> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<String> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new MapperAttachmentReferenceOnly();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }

    public Integer countInboxReference(String reference) {
        Object[] parameters = {reference};
        // COUNT(*) always returns one row, so queryForObject yields 0 for an unknown reference
        // instead of throwing.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.inbox WHERE reference = ?", parameters, Integer.class);
    }

    public Integer countInboxUnread(String receiver) {
        Object[] parameters = {receiver};
        // A null read_ais_date marks a row as unread for this count; read_date plays no part here.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.inbox WHERE receiver = ? AND read_ais_date IS NULL", parameters, Integer.class);
    }

    public List<Inbox> getInboxByTimestamp(String receiver, LocalDateTime timestamp, String top) {
        // With top null the suffix is "DESC" and every matching row comes back newest first; with
        // top "20" it becomes "ASC LIMIT 20", giving the 20 oldest rows after the timestamp. The
        // text of top is placed into the SQL as given.
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        // The strict date > ? comparison leaves out a row whose date equals the timestamp, so
        // passing the date of the last row already seen does not return it again.
        String sqlQueryParam = String.format("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND date > ?) ORDER BY date %s", limit);
        return getInbox(sqlQueryParam, receiver, timestamp);
    }

    public List<String> getInboxReferencesBeforeTimestamp(String receiver, LocalDateTime timestamp) {
        // DISTINCT collapses repeated references. The filter is the same as in
        // deleteFromInboxBeforeTimestamp, so without inserts in between this returns exactly the
        // references that delete removes.
        String sqlQueryParam = "SELECT DISTINCT reference FROM clickbox.inbox WHERE (receiver = ? AND date < ?)";
        return getReferenceOnly(sqlQueryParam, receiver, timestamp);
    }

    public List<String> getOutboxReferencesBeforeTimestamp(String sender, LocalDateTime timestamp) {
        // Uses send_date, so outbox rows never sent (send_date null) are never listed. The filter
        // is the same as in deleteFromOutboxBeforeTimestamp.
        String sqlQueryParam = "SELECT DISTINCT reference FROM clickbox.outbox WHERE (sender = ? AND send_date < ?)";
        return getReferenceOnly(sqlQueryParam, sender, timestamp);
    }

    public List<String> getAttachmentReferencesByReference(String reference) {
        // Returns the distinct attachment references linked to one message reference, in no stated
        // order.
        String sqlQueryParam = "SELECT DISTINCT attachment_reference FROM clickbox.attachments WHERE reference = ?";
        return getAttachmentReferenceOnly(sqlQueryParam, reference);
    }

    public List<Inbox> getInboxByReference(String receiver, String reference) {
        // LIMIT 1 makes the list hold at most one row, and it is empty when the receiver has no
        // row with that reference.
        String sqlQueryParam = "SELECT * FROM clickbox.inbox WHERE (receiver = ? AND reference = ?) LIMIT 1";
        return getInbox(sqlQueryParam, receiver, reference);
    }

    public List<Inbox> getInboxBySender(String receiver, String sender, LocalDateTime timestamp, String top) {
        // Same top handling as getInboxByTimestamp: null gives all rows newest first, a value
        // gives that many oldest rows in ascending order.
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        String sqlQueryParam = String.format("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND sender = ? AND date > ?) ORDER BY date %s",
                limit);
        return getInbox(sqlQueryParam, receiver, sender, timestamp);
    }

    public List<Inbox> getInboxBySenderCgmNumber(String receiver, String senderCgmNumber, LocalDateTime timestamp, String top) {
        // Same top handling as getInboxByTimestamp, filtering on sender_cgmnumber instead of
        // sender.
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        String sqlQueryParam = String.format("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND sender_cgmnumber = ? AND date > ?) ORDER BY date %s",
                limit);
        return getInbox(sqlQueryParam, receiver, senderCgmNumber, timestamp);
    }

    public List<Inbox> getInboxByReadAis(String receiver, Boolean readAis, String top) {
        // Same top handling as getInboxByTimestamp, but with no date filter.
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        String sqlQueryParam;
        // readAis is unboxed here, so a null Boolean throws NullPointerException; true selects
        // rows with a read_ais_date and false selects rows without one.
        if (readAis) {
            sqlQueryParam = String.format("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND read_ais_date IS NOT NULL) ORDER BY date %s",
                    limit);
        } else {
            sqlQueryParam = String.format("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND read_ais_date IS NULL) ORDER BY date %s",
                    limit);
        }
        // Only the receiver is bound; the read_ais_date condition is fixed text in the chosen SQL.
        return getInbox(sqlQueryParam, receiver);
    }

    public List<String> getInboxUnreadMessages(String receiver) {
        // Checks read_date rather than read_ais_date, and returns at most three references, oldest
        // date first.
        String sqlQueryParam = "SELECT reference FROM clickbox.inbox WHERE (receiver = ? AND read_date IS NULL) ORDER BY date LIMIT 3";
        return getReferenceOnly(sqlQueryParam, receiver);
    }

    public LocalDateTime getInboxLastTimestamp(String receiver, String serverId) {
        Object[] parameters = {receiver,serverId};
        try {
            // Picks the newest non-null date for this receiver on this server. queryForObject
            // throws EmptyResultDataAccessException when no row matches, and that case is returned
            // as null.
            return jdbcTemplate.queryForObject("SELECT date FROM clickbox.inbox WHERE (receiver = ? AND server = ? AND date IS NOT NULL) ORDER BY date DESC LIMIT 1",
                    parameters, LocalDateTime.class);
        } catch (EmptyResultDataAccessException erdae) {
              return null;
        }
    }
    
    public LocalDateTime getInboxLastTimestampForStandalone() {
        try {
            // Takes the newest non-null date across all receivers and servers; an empty table
            // gives null through the caught exception.
            return jdbcTemplate.queryForObject("SELECT date FROM clickbox.inbox WHERE date IS NOT NULL ORDER BY date DESC LIMIT 1", 
                    new Object[] {}, LocalDateTime.class);
        } catch (EmptyResultDataAccessException erdae) {
              return null;
        }
    }

    public LocalDateTime getOutboxLastTimestamp(String sender, String serverId) {
        Object[] parameters = {sender, serverId};
        try {
            // Considers only rows with status 'S' or 'D' and a non-null send_date for this sender
            // and server, and returns the newest send_date, or null when none exists.
            return jdbcTemplate.queryForObject("SELECT send_date FROM clickbox.outbox WHERE (sender = ? AND (status = 'S' OR status = 'D') AND server = ? AND send_date IS NOT NULL) ORDER BY send_date DESC LIMIT 1",
                    parameters, LocalDateTime.class);
        } catch (EmptyResultDataAccessException erdae) {
              return null;
        }
    }

    
    public LocalDateTime getOutboxLastTimestampForStandalone() {
        try {
            // Unlike getOutboxLastTimestamp, this ignores sender, server and status; any row with
            // a send_date counts.
            return jdbcTemplate.queryForObject("SELECT send_date FROM clickbox.outbox WHERE send_date IS NOT NULL ORDER BY send_date DESC LIMIT 1", 
                    new Object[] {}, LocalDateTime.class);
        } catch (EmptyResultDataAccessException erdae) {
              return null;
        }
    }

    public LocalDateTime getOutboxInfoLastTimestampForNewMessages(String reference) {
        Object[] parameters = {reference};
        try {
            // Returns the newest status_date among this reference's outboxinfo rows with status
            // 'N', or null when there are none.
            return jdbcTemplate.queryForObject("SELECT status_date FROM clickbox.outboxinfo WHERE (reference = ? AND status = 'N') ORDER BY status_date DESC LIMIT 1",
                    parameters, LocalDateTime.class);
        } catch (EmptyResultDataAccessException erdae) {
              return null;
        }
    }

    private List<Outbox> getOutbox(String sqlQueryParam, Object... params) {
        // Same construction as getInbox with OutboxMapper; with no values, unknownTypes(0)
        // declares no parameters, so the SQL must contain no ? placeholders.
        SqlQuery<Outbox> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<Outbox> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new OutboxMapper();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }

    public List<Outbox> getOutboxByTimestamp(String sender, LocalDateTime timestamp, String top) {
        // Same top handling as getInboxByTimestamp, ordered by send_date.
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        // Only rows with status 'S' or 'D' are listed, and rows with a null send_date fail the
        // send_date > ? test.
        String sqlQueryParam = String.format("SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = ? AND send_date > ?) ORDER BY send_date %s",
                limit);
        return getOutbox(sqlQueryParam, sender, timestamp);
    }

    public Integer countOutboxReference(String reference) {
        Object[] parameters = {reference};
        // Counts outbox rows for the reference regardless of sender or status; 0 when none exist.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.outbox WHERE reference = ?", parameters, Integer.class);
    }

    public List<Outbox> getOutboxByReference(String sender, String reference) {
        // Applies the same status filter as the other sender-scoped reads, so a row with another
        // status gives an empty list even when the reference exists.
        String sqlQueryParam = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = ? AND reference = ?) LIMIT 1";
        return getOutbox(sqlQueryParam, sender, reference);
    }

    public List<Outbox> getOutboxAnyReference(String reference) {
        // Has no sender or status filter, unlike getOutboxByReference; at most one row comes back.
        String sqlQueryParam = "SELECT * FROM clickbox.outbox WHERE reference = ? LIMIT 1";
        return getOutbox(sqlQueryParam, reference);
    }

    public List<Outbox> getOutboxByReceiver(String sender, String receiver, LocalDateTime timestamp, String top) {
        // Same top handling as getInboxByTimestamp, ordered by send_date and filtered on receiver.
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        String sqlQueryParam = String.format("SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = ? AND receiver = ? AND send_date > ?) ORDER BY send_date %s",
                limit);
        return getOutbox(sqlQueryParam, sender, receiver, timestamp);
    }

    public List<Outbox> getOutboxByReceiverCgmNumber(String sender, String receiverCgmNumber, LocalDateTime timestamp, String top) {
        // Same as getOutboxByReceiver but matched on receiver_cgmnumber.
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        String sqlQueryParam = String.format("SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = ? AND receiver_cgmnumber = ? AND send_date > ?) ORDER BY send_date %s",
                limit);
        return getOutbox(sqlQueryParam, sender, receiverCgmNumber, timestamp);
    }

    public List<Outbox> getOutboxByStatus(String sender, String status, LocalDateTime timestamp, String top) {
        // Same top handling as getInboxByTimestamp. Unlike the other sender reads, any single
        // status can be asked for here.
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        String sqlQueryParam = String.format("SELECT * FROM clickbox.outbox WHERE (sender = ? AND status = ? AND send_date > ?) ORDER BY send_date %s",
                limit);
        // status is upper-cased before binding, so "d" matches a stored 'D'; a null status throws
        // NullPointerException.
        return getOutbox(sqlQueryParam, sender, status.toUpperCase(), timestamp);
    }

    public List<OutboxInfo> getOutboxInfoByTimestamp(String sender, LocalDateTime timestamp, String top) {
        String limit = Objects.isNull(top) ? "DESC" : String.format("ASC LIMIT %s", top);
        // The LEFT JOIN is filtered on o.sender = ?, so info rows with no matching outbox row drop
        // out. The reference comes from the outbox side of the join, together with the info row's
        // id, status and status_date.
        String sqlQueryParam = String.format("SELECT oi.id,oi.status,oi.status_date,o.reference FROM clickbox.outboxinfo as oi LEFT JOIN clickbox.outbox as o ON (oi.reference = o.reference) WHERE o.sender = ? AND oi.status_date > ? ORDER BY oi.status_date %s",
                limit);
        SqlQuery<OutboxInfo> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<OutboxInfo> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new OutboxInfoMapper();
            }
        };
        // Fixed at two types because exactly two values, sender and timestamp, are bound.
        sqlQuery.setTypes(unknownTypes(2));
        return sqlQuery.execute(new Object[] {sender, timestamp});
    }

    private List<Queue> getQueue(String sqlQueryParam) {
        // No parameter types are declared and execute is called with no arguments, so the SQL
        // passed in must have no ? placeholders.
        SqlQuery<Queue> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<Queue> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new QueueMapper();
            }
        };
        return sqlQuery.execute();
    }

    public List<Queue> getQueueAll() {
        // Returns every queue row in no stated order.
        String sqlQueryParam = "SELECT * FROM clickbox.queue";
        return getQueue(sqlQueryParam);
    }

    // DELETE from DB

    public void deleteFromQueue(Long id) {
        Object[] parameters = {id};
        // Removes at most the one row with that id; an unknown id deletes nothing without error.
        jdbcTemplate.update("DELETE FROM clickbox.queue WHERE id = ?", parameters);
    }

    public void deleteErrorsFromInbox(LocalDateTime timestamp) {
        Object[] parameters = {timestamp};
        // The statement text comes from RepositoryQueries, with the timestamp as its only bound
        // value.
        jdbcTemplate.update(RepositoryQueries.SQLDeleteErrorsFromInbox, parameters);
    }

    public void deleteErrorsFromOutbox(LocalDateTime timestamp) {
        Object[] parameters = {timestamp};
        // Same as deleteErrorsFromInbox, with the outbox statement from RepositoryQueries.
        jdbcTemplate.update(RepositoryQueries.SQLDeleteErrorsFromOutbox, parameters);
    }

    public Integer countQueue() {
        // No bind values; COUNT(*) always returns a number.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.queue",
                Integer.class);
    }

    public List<Outbox> getOutboxAll() {
        // Passes no values, so getOutbox declares no parameters.
        String sqlQueryParam = "SELECT * FROM clickbox.outbox";
        return getOutbox(sqlQueryParam);
    }

    public List<Outbox> getOutboxAllNew(String sender) {
        // Selects this sender's rows with status 'N' in ascending id order.
        String sqlQueryParam = "SELECT * FROM clickbox.outbox WHERE sender = ? AND status = 'N' ORDER BY id ASC";
        return getOutbox(sqlQueryParam, sender);
    }

    public List<Outbox> getOutboxReferences() {
        // Only id and reference are selected; the rows still go through OutboxMapper.
        String sqlQueryParam = "SELECT id, reference FROM clickbox.outbox";
        return getOutbox(sqlQueryParam);
    }

    // UPDATE in DB

    public void updateOutboxStatus(String reference, OutboxStatus status, LocalDateTime statusDate, Boolean dasta) {
        // Both arrays are built up front in placeholder order: the four-value one carries
        // statusDate in second place, and the three-value one leaves it out.
        Object[] parameters = {OutboxStatus.getStatusChar(status), statusDate, dasta, reference};
        Object[] parametersNoTS = {OutboxStatus.getStatusChar(status), dasta, reference};
        // status.equals is called directly, so status must not be null. SEND and ERROR write
        // statusDate to send_date, and DELIVERED writes it to delivery_date. Any other status
        // updates only status and dasta and ignores statusDate. For example, DELIVERED with a time
        // of 10:00 sets delivery_date to 10:00 and leaves send_date untouched.
        if (status.equals(OutboxStatus.SEND) || status.equals(OutboxStatus.ERROR)) {
            // Every outbox row with this reference is updated, since reference is the only key in
            // the WHERE clause.
            jdbcTemplate.update("UPDATE clickbox.outbox SET status = ?, send_date = ?, dasta = ? WHERE reference = ?", parameters);
        } else if (status.equals(OutboxStatus.DELIVERED)) {
            jdbcTemplate.update("UPDATE clickbox.outbox SET status = ?, delivery_date = ?, dasta = ? WHERE reference = ?", parameters);
        } else {
            jdbcTemplate.update("UPDATE clickbox.outbox SET status = ?, dasta = ? WHERE reference = ?", parametersNoTS);
        }
    }

    public void updateOutboxDeliveryStatusAndDate(String reference, OutboxStatus status, LocalDateTime statusDate) {
        Object[] parameters = {OutboxStatus.getStatusChar(status), statusDate, reference};
        // Writes delivery_date whatever status is passed, unlike updateOutboxStatus, which picks
        // the date column by status.
        jdbcTemplate.update("UPDATE clickbox.outbox SET status = ?, delivery_date = ? WHERE reference = ?", parameters);
    }

    
    public void updateOutboxMeta(SecureMailDto secureMailDto, LocalDateTime statusDate, String metaKey) {
        Object[] parameters = {metaKey, secureMailDto.getMetaData(), statusDate, secureMailDto.getReference()};
        // Sets send_date to statusDate but leaves the status column unchanged; metadata and
        // reference are taken from the DTO.
        jdbcTemplate.update("UPDATE clickbox.outbox SET metakey = ?, metadata = ?, send_date = ? WHERE reference = ?", parameters);
    }

    public void updateInboxReadDate(String reference, LocalDateTime readDate) {
        Object[] parameters = {readDate, reference};
        // The read_date IS NULL guard keeps the first read time. Later calls for the same
        // reference change nothing.
        jdbcTemplate.update("UPDATE clickbox.inbox SET read_date = ? WHERE reference = ? AND read_date IS NULL", parameters);
    }

    public void updateInboxReadAisDate(String reference, LocalDateTime readAisDate) {
        Object[] parameters = {readAisDate, reference};
        // Has no null guard, so each call overwrites an earlier read_ais_date.
        jdbcTemplate.update("UPDATE clickbox.inbox SET read_ais_date = ? WHERE reference = ?", parameters);
    }

    public void updateInboxReadDates(String reference, LocalDateTime dateTime) {
        Object[] parameters = {dateTime, dateTime, reference};
        // The same dateTime is bound twice, once per column, and overwrites any earlier values of
        // both.
        jdbcTemplate.update("UPDATE clickbox.inbox SET read_date = ?, read_ais_date = ? WHERE reference = ?", parameters);
    }

    public Integer countReferenceFromAttachments(String reference, String attachmentReference) {
        Object[] parameters = {reference, attachmentReference};
        // Counts rows matching both references; a result above 0 means that pair is already
        // stored.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.attachments WHERE reference = ? AND attachment_reference = ?", parameters, Integer.class);
    }

    public List<Attachments> getAttachmentsERepo(String reference) {
        // Selects a subset of columns; reference and attachment_date are not fetched, so any
        // Attachments field built from them comes from AttachmentsMapper's handling of absent
        // columns.
        String sqlQueryParam = "SELECT id, attachment_reference, attachment_name, attachment_erepo_file_id, attachment_erepo_file_repo FROM " +
                "clickbox.attachments WHERE reference = ?";
        return getAttachments(sqlQueryParam, reference);
    }

    private List<Attachments> getAttachments(String sqlQueryParam, Object... params) {
        // Same construction as getInbox with AttachmentsMapper.
        SqlQuery<Attachments> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<Attachments> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new AttachmentsMapper();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }

    public List<Dasta> getDasta(String attachmentReference) {
        // Builds its own SqlQuery with DastaMapper instead of using a shared helper; one value is
        // bound.
        SqlQuery<Dasta> sqlQuery = new SqlQuery<>(dataSource, "SELECT * FROM clickbox.dasta WHERE attachment_reference = " +
                "?") {
            @Override
            protected RowMapper<Dasta> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new DastaMapper();
            }
        };
        // One type for the one ? placeholder.
        sqlQuery.setTypes(unknownTypes(1));
        return sqlQuery.execute(new Object[] {attachmentReference});
    }

    public Optional<String> getInstitutionKey(String vxinstitutionuid) {
        Object[] parameters = {vxinstitutionuid};
        // queryForList with findFirst gives Optional.empty when no institution matches, where
        // queryForObject would throw.
        return jdbcTemplate.queryForList("SELECT institutionkey FROM clickbox.institutions WHERE vxinstitutionuid = ? LIMIT 1", parameters, String.class)
                .stream().findFirst();
    }

    private List<Institutions> getInstitutions(String sqlQueryParam, Object... params) {
        // Same construction as getInbox with InstitutionsMapper.
        SqlQuery<Institutions> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<Institutions> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new InstitutionsMapper();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }

    public List<Institutions> getInstitutionByUID(String vxinstitutionuid) {
        // LIMIT 1 gives at most one row; an empty list means no such institution.
        String sqlQueryParam = "SELECT * FROM clickbox.institutions WHERE vxinstitutionuid = ? LIMIT 1";
        return getInstitutions(sqlQueryParam, vxinstitutionuid);
    }

    public List<Institutions> getInstitutionByEmail(String email) {
        // Same single-row lookup keyed on email.
        String sqlQueryParam = "SELECT * FROM clickbox.institutions WHERE email = ? LIMIT 1";
        return getInstitutions(sqlQueryParam, email);
    }

    public List<Institutions> getInstitutionByCgmNumber(String cgmnumber) {
        // Same single-row lookup keyed on cgmnumber.
        String sqlQueryParam = "SELECT * FROM clickbox.institutions WHERE cgmnumber = ? LIMIT 1";
        return getInstitutions(sqlQueryParam, cgmnumber);
    }

    public List<Institutions> getInstitutionBySapId(String sapid) {
        // The sapid is placed into the RepositoryQueries text by String.format, and no value is
        // bound, so that text must contain no ? placeholders.
        String sqlQueryParam = String.format(RepositoryQueries.SQLInstitutionBySapId, sapid);
        return getInstitutions(sqlQueryParam);
    }

    public List<Institutions> getInstitutionsAll() {
        // Reads every institution row with no filter or ordering.
        String sqlQueryParam = "SELECT * FROM clickbox.institutions";
        return getInstitutions(sqlQueryParam);
    }

    public List<Institutions> getInstitutionsAllActive() {
        // Filters on active = true; rows with active null or false are left out.
        String sqlQueryParam = "SELECT * FROM clickbox.institutions WHERE active = true";
        return getInstitutions(sqlQueryParam);
    }

    public List<Institutions> getInstitutionsActiveDistinctSapId() {
        // DISTINCT ON is PostgreSQL syntax and keeps one row per (sapid, test) pair. With no ORDER
        // BY, which row of each group is kept is not determined.
        String sqlQueryParam = "SELECT DISTINCT ON (sapid, test) * from clickbox.institutions WHERE (sapid IS NOT NULL AND active = true)";
        return getInstitutions(sqlQueryParam);
    }

    public void updateInstitutions(Institutions institution) {
        // Values are listed in the order of the SET clauses, with vxinstitutionuid last for the
        // WHERE clause. cgmnumber, email, language, test, sapid and institutionkey are not changed
        // by this update.
        Object[] parameters = {institution.isLifeRegistered(), institution.getLifeRegistrationDate(), institution.isLifeActivated(),
                institution.getLifeActivationDate(), institution.isClickboxActivationLink(), institution.getClickboxActivationLinkDate(),
                institution.isClickboxActivated(), institution.getClickboxActivationDate(), institution.isSuperpinCreated(),
                institution.getRegistrationMetadata(), institution.getRegistrationProtocol(), institution.isActive(), institution.getVxinstitutionuid()};
        jdbcTemplate.update("UPDATE clickbox.institutions SET life_registered = ?, life_registration_date = ?, life_activated = ?, life_activation_date = ?, " +
                "clickbox_activation_link = ?, clickbox_activation_link_date = ?, clickbox_activated = ?, clickbox_activation_date = ?, " +
                "superpin_created = ?, registration_metadata = ?, registration_protocol = ?, active = ? WHERE vxinstitutionuid = ?", parameters);
    }

    public void updateInstitutionStatus(String vxinstitutionuid, boolean status) {
        Object[] parameters = {status, vxinstitutionuid};
        // Changes only the active flag for the matching vxinstitutionuid.
        jdbcTemplate.update("UPDATE clickbox.institutions SET active = ? WHERE vxinstitutionuid = ?", parameters);
    }

    public void updateInstitutionSapId(String sapId, String cgmNumber) {
        Object[] parameters = {sapId, cgmNumber};
        // The array holds sapId first and cgmNumber second, matching the SET placeholder and then
        // the WHERE placeholder.
        jdbcTemplate.update("UPDATE clickbox.institutions SET sapid = ? WHERE cgmnumber = ?", parameters);
    }

    public void updateInboxDeliveryDate(String receiver, LocalDateTime now) {
        Object[] parameters = {now, receiver};
        // Stamps every still-undelivered row of the receiver with the same time, and the IS NULL
        // guard keeps existing delivery times.
        jdbcTemplate.update("UPDATE clickbox.inbox SET delivery_ais_date = ? WHERE receiver = ? AND delivery_ais_date IS NULL", parameters);
    }

    public void updateInstitutionsNullTest() {
        // Sets test to true on every row where it is null, including rows written by
        // addToInstitutions with no test value.
        jdbcTemplate.update("UPDATE clickbox.institutions SET test = true WHERE test IS NULL");
    }

    public void updateInboxNullServer(String serverId) {
        Object[] parameters = {serverId};
        // Assigns the given server to every inbox row that has none, so getInboxLastTimestamp can
        // match those rows by server afterwards.
        jdbcTemplate.update("UPDATE clickbox.inbox SET server = ? WHERE server IS NULL", parameters);
    }

    public void updateOutboxNullServer(String serverId) {
        Object[] parameters = {serverId};
        // Same backfill for outbox rows, which getOutboxLastTimestamp filters by server.
        jdbcTemplate.update("UPDATE clickbox.outbox SET server = ? WHERE server IS NULL", parameters);
    }

    public Integer checkIfClickboxSchemaAndInstitutionsTableExists() {
        // Schema names are unique in information_schema.schemata, so the count is 0 or 1.
        Integer schemaCount = jdbcTemplate.queryForObject("SELECT COUNT(*) schema_name FROM information_schema.schemata WHERE schema_name = 'clickbox'", Integer.class);
        if (Objects.isNull(schemaCount)) {
            return 0; // the query result could not be read
        } else if (schemaCount == 1) {
            // Reached only when the schema exists; the result is 1 when the institutions table is
            // present and 0 otherwise, so a caller gets 1 only when both exist.
            return jdbcTemplate.queryForObject("SELECT COUNT (*) FROM information_schema.tables WHERE table_schema = 'clickbox' AND table_name = 'institutions'", Integer.class);
        } else {
            return 0;
        }
    }
    
    private List<Contracts> getContracts(String sqlQueryParam, Object... params) {
        // Same construction as getInbox with ContractsMapper.
        SqlQuery<Contracts> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<Contracts> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new ContractsMapper();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }
        
    private List<ContractsAttachments> getContractsAttachments(String sqlQueryParam, Object... params) {
        // Same construction as getInbox with ContractsAttachmentsMapper.
        SqlQuery<ContractsAttachments> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<ContractsAttachments> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new ContractsAttachmentsMapper();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }
        
    /**
     * SELECT All from contracts table
     * @return
     */
    public List<Contracts> getContractsAll() {
        String sqlQueryParam = "SELECT * FROM clickbox.contracts";
        return getContracts(sqlQueryParam);
    }
    
    public List<Contracts> getContractsDistinctSapId() {
        // As in getInstitutionsActiveDistinctSapId, one row is kept per (sapid, test) pair and,
        // with no ORDER BY, which row is kept is not determined.
        String sqlQueryParam = "SELECT DISTINCT ON (sapid, test) * from clickbox.contracts";
        return getContracts(sqlQueryParam);
    }
    
    public List<Contracts> getContractsBySapId(String sapId) {
        // Returns every contract for the sapid, with no ordering.
        String sqlQueryParam = "SELECT * FROM clickbox.contracts WHERE sapid = ?";
        return getContracts(sqlQueryParam, sapId);
    }
    
    public List<Contracts> getContractsNotDelivered() {
        // A null delivered column is what marks a contract as not delivered here.
        String sqlQueryParam = "SELECT * FROM clickbox.contracts WHERE delivered IS NULL";
        return getContracts(sqlQueryParam);
    }
    
    public List<ContractsAttachments> getContractsAttachmentsBySapId(String sapId) {
        // Newest date first, so element 0 is the most recent attachment for the sapid.
        String sqlQueryParam = "SELECT sapid,guid,ico,erepo_file_id,erepo_file_repo,date FROM clickbox.contracts_attachments WHERE sapid = ? ORDER BY date DESC";
        return getContractsAttachments(sqlQueryParam, sapId);
    }
    
    
    public Integer countContractsByGuid(String guid) {
        Object[] parameters = {guid};
        // Counts contracts with this guid; 0 when none exist.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.contracts WHERE guid = ?", parameters, Integer.class);
    }
    
    public Integer countContractsAttachmentsByGuid(String guid) {
        Object[] parameters = {guid};
        // Same count over contracts_attachments.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.contracts_attachments WHERE guid = ?", parameters, Integer.class);
    }
    
    public void updateContractsSnapshot(Contracts contract) {
        // Matches on guid; the entity's id plays no part, and every row with that guid gets the
        // same snapshot and delivered values.
        Object[] parameters = {contract.getSnapshot(), contract.getDelivered(), contract.getGuid()};
        jdbcTemplate.update("UPDATE clickbox.contracts SET snapshot = ?, delivered = ? WHERE guid = ?", parameters);
    }
    
    public void updateContractGuid(String oldGuid, String newGuid) {
        // newGuid comes first because it fills the SET placeholder, and oldGuid fills the WHERE
        // placeholder.
        Object[] parameters = {newGuid, oldGuid};
        jdbcTemplate.update("UPDATE clickbox.contracts SET guid = ? WHERE guid = ?", parameters);
    }   
        
    /**
     * Insert ONE contract
     * @param contract
     */
    public void addToContracts(Contracts contract) {
        // Seven named columns, each given a value below, with id left for the database to
        // generate.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("contracts")
                .usingColumns("sapid","guid","datatype","ordered","test","delivered","snapshot")
                .usingGeneratedKeyColumns("id");     
        
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("sapid", contract.getSapid());
        parameters.put("guid", contract.getGuid());
        parameters.put("datatype", contract.getDatatype());
        parameters.put("ordered", contract.getOrdered());
        parameters.put("test", contract.isTest());
        parameters.put("delivered", contract.getDelivered());
        parameters.put("snapshot", contract.getSnapshot());

        jdbcInsert.execute(parameters);
    }
    
    /**
     * Insert ONE contractAttachment
     * @param contractsAttachment
     */
    public void addToContractsAttachments(ContractsAttachments contractsAttachment) {
        // Six named columns; the entity's getFileid and getRepository feed erepo_file_id and
        // erepo_file_repo.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("contracts_attachments")
                .usingColumns("sapid","guid","ico","erepo_file_id","erepo_file_repo","date")
                .usingGeneratedKeyColumns("id");     
        
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("sapid", contractsAttachment.getSapid());
        parameters.put("guid", contractsAttachment.getGuid());
        parameters.put("ico", contractsAttachment.getIco());
        parameters.put("erepo_file_id", contractsAttachment.getFileid());
        parameters.put("erepo_file_repo", contractsAttachment.getRepository());
        parameters.put("date", contractsAttachment.getDate());

        jdbcInsert.execute(parameters);
    }
    
    public Integer countParticipantsByCgmnumber(String cgmNumber) {
        Object[] parameters = { cgmNumber };
        // Counts participants with this cgmnumber; 0 when none exist.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.participants WHERE cgmnumber = ?", parameters, Integer.class);
    }

    public void addToParticipants(Participants participants) {
        // Five named columns, each given a value below; the stored email is what the standalone
        // queries join on for sender and receiver.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
                .withSchemaName("clickbox")
                .withTableName("participants")
                .usingColumns("cgmnumber", "email", "zarizeni", "pracoviste", "test")
                .usingGeneratedKeyColumns("id");

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("cgmnumber", participants.getCgmnumber());
        parameters.put("email", participants.getEmail());
        parameters.put("zarizeni", participants.getZarizeni());
        parameters.put("pracoviste", participants.getPracoviste());
        parameters.put("test", participants.isTest());

        jdbcInsert.execute(parameters);
    }

    public void updateParticipants(Participants participants) {
        // Matches on cgmnumber and rewrites email, zarizeni and pracoviste; test is not changed.
        Object[] parameters = {participants.getEmail(), participants.getZarizeni(),
                participants.getPracoviste(), participants.getCgmnumber()};
        jdbcTemplate.update("UPDATE clickbox.participants SET email = ?, zarizeni = ?, pracoviste = ? WHERE cgmnumber = ?", parameters);
    }

    private List<Participants> getParticipants(String sqlQueryParam, Object... params) {
        // Same construction as getInbox with ParticipantsMapper.
        SqlQuery<Participants> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<Participants> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new ParticipantsMapper();
            }
        };
        sqlQuery.setTypes(unknownTypes(params.length));
        return sqlQuery.execute(params);
    }

    public List<Participants> getParticipantsByCgmnumber(String cgmNumber) {
        // Returns every participant with the cgmnumber, with no LIMIT.
        String sqlQueryParam = "SELECT * FROM clickbox.participants WHERE cgmnumber = ?";
        return getParticipants(sqlQueryParam, cgmNumber);
    }

    public List<Participants> getParticipantsByEmail(String email, boolean test) {
        // The boolean is formatted into the SQL as the literal true or false, while email is still
        // bound as a parameter.
        String sqlQueryParam = String.format("SELECT * FROM clickbox.participants WHERE email = ? AND test = %s", test);
        return getParticipants(sqlQueryParam, email);
    }

    public String getDastaReportTypeByReference(String attachmentReference) {
        Object[] parameters = {attachmentReference};
        // queryForObject is not guarded here, so no matching row throws
        // EmptyResultDataAccessException and more than one throws
        // IncorrectResultSizeDataAccessException.
        return jdbcTemplate.queryForObject("SELECT report_type FROM clickbox.dasta WHERE attachment_reference = ?", parameters, String.class);
    }

    public void updateAttachmentsErepoSetNull(String eRepositoryFileId) {
        Object[] parameters = {eRepositoryFileId};
        // Clears both eRepository columns on every attachment that points at this file id; the
        // attachment rows themselves stay.
        jdbcTemplate.update("UPDATE clickbox.attachments SET attachment_erepo_file_id = null, attachment_erepo_file_repo = null WHERE attachment_erepo_file_id = ?", parameters);
    }

    public List<Attachments> getAttachmentsFromDate(LocalDateTime dateTime) {
        // LocalDateTime.toString renders ISO-8601 text, and the seconds are dropped when they are
        // zero; the quoted text is left for the database to read as a timestamp, and no value is
        // bound.
        String sqlQueryParam = String.format("SELECT * FROM clickbox.attachments WHERE attachment_date > '%s'", dateTime);
        return getAttachments(sqlQueryParam);
    }

    public List<Attachments> getAttachmentsByReference(String reference) {
        // Unlike getAttachmentsERepo, this selects every column.
        String sqlQueryParam = "SELECT * FROM clickbox.attachments WHERE reference = ?";
        return getAttachments(sqlQueryParam, reference);
    }

    public Integer countInstitutions() {
        // Counts all institution rows, active or not.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.institutions", Integer.class);
    }

    public List<StandaloneBox> getStandaloneInbox(String where, String limit) {
        // where is inserted before "order by" with no space, so it must be empty or end with a
        // space, as in "where i.dasta = true ", and limit must start with a space, as in " limit
        // 50". The left joins give one row per attachment, so a message with three attachments
        // appears three times, and one with none still appears with null attachment fields.
        String sqlQueryParam = String.format("select i.sender, i.receiver, i.reference, i.date, i.dasta, s.cgmnumber as sender_num, s.pracoviste as " +
                "sender_txt, r.cgmnumber as receiver_num, r.pracoviste as receiver_txt, a.attachment_name, a.attachment_date, d.sender_icp, d.receiver_icp, " +
                "d.report_type, concat(d.patient_last_name, ' ', d.patient_first_name) as patient, d.patient_ssn, d.patient_date_of_birth, " +
                "d.patient_sex, d.patient_id_lo_is from clickbox.inbox i left join clickbox.attachments a on i.reference = a.reference left join clickbox.dasta d on " +
                "d.attachment_reference = a.attachment_reference left join clickbox.participants s on i.sender = s.email left join clickbox.participants r on " +
                "i.receiver = r.email %sorder by i.date desc%s", where, limit);
        // The flag true is passed to StandaloneBoxMapper for these inbox rows.
        return getStandaloneBox(sqlQueryParam, true);
    }

    public Integer countStandaloneInbox(String where) {
        // Uses the same joins as getStandaloneInbox, so with the same where text the count matches
        // the number of joined rows, not the number of messages.
        String sqlQueryParam = String.format("select count(*) from clickbox.inbox i left join clickbox.attachments a on i.reference = a.reference left join clickbox.dasta d on " +
                "d.attachment_reference = a.attachment_reference left join clickbox.participants s on i.sender = s.email left join clickbox.participants r on " +
                "i.receiver = r.email %s", where);
        return jdbcTemplate.queryForObject(sqlQueryParam, Integer.class);
    }

    
    public List<StandaloneBox> getStandaloneOutbox(String where, String limit) {
        // Mirrors getStandaloneInbox for the outbox, ordering by send_date and also selecting
        // delivery_date, metadata, metakey and status; the same spacing rules for where and limit
        // apply.
        String sqlQueryParam = String.format("select o.sender, o.receiver, o.reference, o.send_date, o.delivery_date, o.dasta, o.metadata, o.metakey, o.status, s.cgmnumber " +
                "as sender_num, s.pracoviste as sender_txt, r.cgmnumber as receiver_num, r.pracoviste as receiver_txt, a.attachment_name, a.attachment_date, " +
                "d.sender_icp, d.receiver_icp, d.report_type, concat(d.patient_last_name, ' ', d.patient_first_name) as patient, d.patient_date_of_birth, " +
                "d.patient_sex, d.patient_ssn, d.patient_id_lo_is from clickbox.outbox o left join clickbox.attachments a on o.reference = a.reference left join clickbox.dasta d on " +
                "d.attachment_reference = a.attachment_reference left join clickbox.participants s on o.sender = s.email left join clickbox.participants r on " +
                "o.receiver = r.email %sorder by o.send_date desc%s", where, limit);
        // The flag false is passed to StandaloneBoxMapper for these outbox rows.
        return getStandaloneBox(sqlQueryParam, false);
    }

    public List<StandaloneOutboxError> getStandaloneOutboxErrorList(String where, String limit) {
        // No joins, so each outbox row appears once, newest id first; where and limit follow the
        // same spacing rules as getStandaloneInbox.
        String sqlQueryParam = String.format("select o.reference, o.send_date, o.metadata, o.metakey from clickbox.outbox o %sorder by o.id desc%s",
                where, limit);
        return getStandaloneOutboxError(sqlQueryParam);
    }

    public Integer countStandaloneOutbox(String where, boolean error) {
        // true counts plain outbox rows, matching getStandaloneOutboxErrorList; false counts the
        // joined rows that getStandaloneOutbox returns for the same where text.
        if (error) {
            String sqlQueryParam = String.format("select count(*) from clickbox.outbox o %s", where);
            return jdbcTemplate.queryForObject(sqlQueryParam, Integer.class);
        }
        
        String sqlQueryParam = String.format("select count(*) from clickbox.outbox o left join clickbox.attachments a on o.reference = a.reference left join clickbox.dasta d on " +
                "d.attachment_reference = a.attachment_reference left join clickbox.participants s on o.sender = s.email left join clickbox.participants r on " +
                "o.receiver = r.email %s", where);
        return jdbcTemplate.queryForObject(sqlQueryParam, Integer.class);
    }

    private List<StandaloneBox> getStandaloneBox(String sqlQueryParam, boolean inbox) {
        // The inbox flag is captured by the anonymous subclass and given to each new
        // StandaloneBoxMapper; no values are bound, so the SQL must be fully formed.
        SqlQuery<StandaloneBox> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<StandaloneBox> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new StandaloneBoxMapper(inbox);
            }
        };
        return sqlQuery.execute();
    }

    private List<StandaloneOutboxError> getStandaloneOutboxError(String sqlQueryParam) {
        // Same construction with StandaloneOutboxErrorMapper and no bind values.
        SqlQuery<StandaloneOutboxError> sqlQuery = new SqlQuery<>(dataSource, sqlQueryParam) {
            @Override
            protected RowMapper<StandaloneOutboxError> newRowMapper(Object[] parameters, Map<?, ?> context) {
                return new StandaloneOutboxErrorMapper();
            }
        };
        return sqlQuery.execute();
    }

    public Integer countInbox() {
        // Counts every inbox row.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.inbox", Integer.class);
    }

    public Integer countOutbox() {
        // Counts every outbox row, whatever its status.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.outbox", Integer.class);
    }


    public void deleteFromDastaByAttachmentReference(String reference) {
        // The parameter is matched against attachment_reference, not the message reference.
        Object[] parameters = {reference};
        jdbcTemplate.update("DELETE FROM clickbox.dasta WHERE attachment_reference = ?", parameters);
    }

    public void deleteFromAttachmentsByReference(String reference) {
        Object[] parameters = {reference};
        // Removes all attachment rows of one message reference; their dasta rows are matched by
        // attachment_reference, so deleteFromDastaByAttachmentReference needs those attachment
        // references, which getAttachmentReferencesByReference returns only while the attachment
        // rows still exist.
        jdbcTemplate.update("DELETE FROM clickbox.attachments WHERE reference = ?", parameters);
    }

    public void deleteFromInboxBeforeTimestamp(String receiver, LocalDateTime timestamp) {
        Object[] parameters = {receiver, timestamp};
        // Uses the same filter as getInboxReferencesBeforeTimestamp; the strict date < ? keeps
        // rows dated exactly at the timestamp.
        jdbcTemplate.update("DELETE FROM clickbox.inbox WHERE (receiver = ? AND date < ?)", parameters);
    }

    public void deleteFromOutboxBeforeTimestamp(String sender, LocalDateTime timestamp) {
        Object[] parameters = {sender, timestamp};
        // Rows with a null send_date fail send_date < ? and are never deleted here.
        jdbcTemplate.update("DELETE FROM clickbox.outbox WHERE (sender = ? AND send_date < ?)", parameters);
    }

    public void deleteFromOutboxInfoByReference(String reference) {
        Object[] parameters = {reference};
        // Removes the whole status history of a reference; the outbox row itself is not touched.
        jdbcTemplate.update("DELETE FROM clickbox.outboxinfo WHERE reference = ?", parameters);
    }

}
