package com.cz.cgm.clickboxserver.repository.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.ServerRoot;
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

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/** RepositoryBase against the tests' PostgreSQL database (ServerRoot.DB_URL). */
class RepositoryBaseTest {

    /**
     * Every timestamp in these tests is an offset from this fixed base, so the expected values can
     * be computed exactly.
     */
    private static final LocalDateTime T0 = LocalDateTime.of(2024, 3, 1, 10, 0, 0);
    private static DriverManagerDataSource dataSource;
    private RepositoryBase repository;

    @BeforeAll
    static void schema() throws SQLException {
        dataSource = new DriverManagerDataSource(ServerRoot.DB_URL, ServerRoot.DB_USER, ServerRoot.DB_PASSWORD);
        try (Connection connection = dataSource.getConnection()) {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("clickbox.sql"));
        }
    }

    @BeforeEach
    void clean() {
        // Only these tables are emptied. A test that writes to another table would see rows left
        // over from earlier tests.
        new JdbcTemplate(dataSource).execute("TRUNCATE clickbox.inbox, clickbox.outbox, clickbox.outboxinfo, clickbox.queue, clickbox.attachments, "
                + "clickbox.dasta, clickbox.institutions, clickbox.participants, clickbox.contracts, clickbox.contracts_attachments");
        repository = new RepositoryBase(dataSource);
    }

    @Test
    void inboxRowsAreReadBackByTimestampAndReadState() {
        repository.addToInbox(inbox("r1", T0));
        repository.addToInbox(inbox("r2", T0.plusMinutes(5)));

        // With 1 as the third argument the call yields a single row, r1, the older of the two.
        List<Inbox> newer = repository.getInboxByTimestamp("me@x.cz", T0.minusSeconds(1), "1");
        assertEquals(1, newer.size());
        Inbox first = newer.get(0);
        assertEquals("r1", first.getReference());
        assertEquals("t-r1", first.getTransaction());
        assertEquals("01300000002", first.getSenderCgmnumber());
        assertEquals(T0, first.getDate());
        assertTrue(first.isDasta());
        assertEquals("cz", first.getServer());
        // The latest date for the receiver on server cz is r2's, T0 + 5 min. A server with no rows
        // gives null.
        assertEquals(T0.plusMinutes(5), repository.getInboxLastTimestamp("me@x.cz", "cz"));
        assertNull(repository.getInboxLastTimestamp("me@x.cz", "de"));
        // Only r1, dated T0, lies before T0 + 1 min.
        assertEquals(List.of("r1"), repository.getInboxReferencesBeforeTimestamp("me@x.cz", T0.plusMinutes(1)));

        // Marking r2 as read by the AIS leaves r1 as the one unread row.
        repository.updateInboxReadAisDate("r2", T0.plusHours(1));
        assertEquals(1, repository.countInboxUnread("me@x.cz"));
        // true selects read rows. r2 is the only one, and it carries the read date set just above.
        List<Inbox> read = repository.getInboxByReadAis("me@x.cz", true, null);
        assertEquals("r2", read.get(0).getReference());
        assertEquals(T0.plusHours(1), read.get(0).getReadAisDate());
    }

    @Test
    void outboxStatusFollowsOutboxInfo() {
        Outbox outbox = new Outbox();
        outbox.setReference("o1");
        outbox.setTransaction("t1");
        outbox.setSender("me@x.cz");
        outbox.setReceiver("you@x.cz");
        outbox.setReceiverCgmnumber("01300000002");
        outbox.setStatus(OutboxStatus.NEW);
        outbox.setServer("cz");
        repository.addToOutbox(outbox);
        // A freshly added outbox row counts as new.
        assertEquals(OutboxStatus.NEW, repository.getOutboxAllNew("me@x.cz").get(0).getStatus());

        // The boolean passed is false for the NEW entry and true for the SEND and DELIVERED
        // entries that follow it.
        repository.addToOutboxInfo(outboxInfo("o1", OutboxStatus.NEW, T0), false);
        repository.addToOutboxInfo(outboxInfo("o1", OutboxStatus.SEND, T0.plusMinutes(1)), true);
        repository.addToOutboxInfo(outboxInfo("o1", OutboxStatus.DELIVERED, T0.plusMinutes(2)), true);

        // Status, send date and delivery date of the outbox row now follow the info rows:
        // DELIVERED, sent at T0 + 1 min and delivered at T0 + 2 min.
        Outbox sent = repository.getOutboxByTimestamp("me@x.cz", T0, null).get(0);
        assertEquals(OutboxStatus.DELIVERED, sent.getStatus());
        assertEquals(T0.plusMinutes(1), sent.getSendDate());
        assertEquals(T0.plusMinutes(2), sent.getDeliveryDate());
        // The receiver cgm number set on the outbox row is read back unchanged.
        assertEquals("01300000002", sent.getReceiverCgmnumber());
        assertTrue(sent.isDasta());
        // With its status past NEW, the row no longer appears among the new ones.
        assertTrue(repository.getOutboxAllNew("me@x.cz").isEmpty());
        // The outbox last timestamp is the send date, T0 + 1 min, not the later delivery time.
        assertEquals(T0.plusMinutes(1), repository.getOutboxLastTimestamp("me@x.cz", "cz"));
        // For new messages the last info timestamp is that of the NEW entry, T0.
        assertEquals(T0, repository.getOutboxInfoLastTimestampForNewMessages("o1"));
        // Only SEND and DELIVERED come back, in that order; the NEW entry dated T0 is not among
        // them.
        List<OutboxInfo> infos = repository.getOutboxInfoByTimestamp("me@x.cz", T0, "10");
        assertEquals(List.of(OutboxStatus.SEND, OutboxStatus.DELIVERED), infos.stream().map(OutboxInfo::getStatus).collect(Collectors.toList()));
        assertEquals(T0.plusMinutes(2), infos.get(1).getStatusDate());
    }

    @Test
    void queueEntriesAreAddedReadAndDeleted() {
        Queue queue = new Queue();
        queue.setType("M");
        queue.setRequest("{\"reference\":\"q1\"}".getBytes());
        // skey is set and rkey is left unset, so the read-back can tell the two key columns apart.
        queue.setSkey(new byte[] {1, 2});
        repository.addToQueue(queue);

        Queue stored = repository.getQueueAll().get(0);
        assertEquals("M", stored.getType());
        assertEquals("{\"reference\":\"q1\"}", new String(stored.getRequest()));
        assertArrayEquals(new byte[] {1, 2}, stored.getSkey());
        // An rkey that was never set reads back as null.
        assertNull(stored.getRkey());
        repository.deleteFromQueue(stored.getId());
        // Deleting by the generated id leaves the queue empty.
        assertEquals(0, repository.countQueue());
    }

    @Test
    void institutionsAreFoundAndUpdated() {
        // uid1 to uid3 are active on SAP1 with test flags true, true and false, and uid4 is
        // inactive on SAP2.
        repository.addToInstitutions(institution("uid1", "SAP1", true, true));
        repository.addToInstitutions(institution("uid2", "SAP1", true, true));
        repository.addToInstitutions(institution("uid3", "SAP1", false, true));
        repository.addToInstitutions(institution("uid4", "SAP2", true, false));

        Institutions byUid = repository.getInstitutionByUID("uid1").get(0);
        assertEquals("key-uid1", byUid.getInstitutionkey());
        assertEquals(T0, byUid.getLifeRegistrationDate());
        assertTrue(byUid.isLifeRegistered());
        assertEquals("uid2", repository.getInstitutionByEmail("uid2@x.cz").get(0).getVxinstitutionuid());
        assertEquals("uid3", repository.getInstitutionByCgmNumber("cgm-uid3").get(0).getVxinstitutionuid());
        // Only SAP1 has active rows, yet the result has two entries; those rows differ in their
        // test flag.
        assertEquals(2, repository.getInstitutionsActiveDistinctSapId().size());

        repository.updateInstitutionStatus("uid4", true);
        // Activating uid4 adds its sapId, SAP2, which raises the result to three.
        assertEquals(3, repository.getInstitutionsActiveDistinctSapId().size());
        byUid.setClickboxActivated(true);
        byUid.setClickboxActivationDate(T0.plusDays(1));
        byUid.setActive(false);
        // After uid4 was activated four rows are active. Setting uid1 inactive through
        // updateInstitutions leaves three, as the last assert shows.
        repository.updateInstitutions(byUid);
        Institutions updated = repository.getInstitutionByUID("uid1").get(0);
        assertTrue(updated.isClickboxActivated());
        assertEquals(T0.plusDays(1), updated.getClickboxActivationDate());
        assertEquals(3, repository.getInstitutionsAllActive().size());
    }

    @Test
    void participantsAreAddedUpdatedAndFoundByEmailAndTestFlag() {
        repository.addToParticipants(participant("01300000002", "p@x.cz", true));
        Participants changed = participant("01300000002", "new@x.cz", true);
        changed.setPracoviste("Ordinace");
        // The changed participant has the same cgm number but a new email and pracoviste, so the
        // update replaces the existing row.
        repository.updateParticipants(changed);

        // The update leaves exactly one participant with this cgm number.
        assertEquals(1, repository.countParticipantsByCgmnumber("01300000002"));
        assertEquals("Ordinace", repository.getParticipantsByCgmnumber("01300000002").get(0).getPracoviste());
        // The participant is a test one, so it is found only when the flag is true.
        assertEquals(1, repository.getParticipantsByEmail("new@x.cz", true).size());
        assertTrue(repository.getParticipantsByEmail("new@x.cz", false).isEmpty());
    }

    @Test
    void contractsAndTheirAttachments() {
        Contracts contract = new Contracts();
        contract.setSapid("SAP1");
        contract.setGuid("g1");
        contract.setDatatype("CLICKBOX_CONTRACT");
        contract.setOrdered("2024-03-01T10:00:00Z");
        contract.setTest(true);
        // A contract saved without a delivered date is listed as not delivered.
        repository.addToContracts(contract);
        assertEquals("g1", repository.getContractsNotDelivered().get(0).getGuid());

        contract.setSnapshot("{}".getBytes());
        contract.setDelivered("2024-03-02T10:00:00Z");
        // updateContractsSnapshot writes the snapshot and the delivered date, after which the
        // contract drops out of the not-delivered list.
        repository.updateContractsSnapshot(contract);
        Contracts stored = repository.getContractsBySapId("SAP1").get(0);
        assertEquals("2024-03-02T10:00:00Z", stored.getDelivered());
        assertEquals("{}", new String(stored.getSnapshot()));
        assertTrue(stored.isTest());
        assertTrue(repository.getContractsNotDelivered().isEmpty());

        repository.addToContractsAttachments(contractAttachment("g1", "2024-03-01T10:00:00Z"));
        repository.addToContractsAttachments(contractAttachment("g2", "2024-03-05T10:00:00Z"));
        List<ContractsAttachments> attachments = repository.getContractsAttachmentsBySapId("SAP1");
        // The later-dated g2 comes before g1 in the result.
        assertEquals("g2", attachments.get(0).getGuid());
        assertEquals("file-g2", attachments.get(0).getFileid());
        assertEquals("contracts", attachments.get(0).getRepository());
        // One attachment row has guid g1.
        assertEquals(1, repository.countContractsAttachmentsByGuid("g1"));
    }

    @Test
    void standaloneQueriesJoinAttachmentsDastaAndParticipants() {
        // The participant's cgm number matches the inbox rows' sender cgm number, and its email
        // matches their sender address.
        repository.addToParticipants(participant("01300000002", "you@x.cz", true));
        repository.addToInbox(inbox("r1", T0));
        repository.addToInbox(inbox("r2", T0.plusMinutes(1)));
        Attachments attachment = new Attachments();
        attachment.setReference("r1");
        attachment.setAttachmentReference("a1");
        attachment.setName("zprava.ds4");
        attachment.setDate(T0);
        repository.addToAttachments(attachment);
        Dasta dasta = new Dasta();
        dasta.setAttachmentReference("a1");
        dasta.setPatientLastName("Nová");
        dasta.setPatientFirstName("Jana");
        dasta.setPatientSex("F");
        dasta.setReportType("LAB");
        repository.addToDasta(dasta);
        assertEquals(List.of("a1"), repository.getAttachmentReferencesByReference("r1"));

        // The filter is an SQL fragment that refers to the dasta columns through alias d and ends
        // with a space.
        String where = "where d.patient_sex = 'F' ";
        // Only r1 has an attachment with a dasta row, and that row has patient sex F.
        assertEquals(1, repository.countStandaloneInbox(where));
        StandaloneBox box = repository.getStandaloneInbox(where, " limit 5").get(0);
        assertEquals("r1", box.getReference());
        assertEquals("01300000002", box.getSenderNum());
        // The patient is the last name, a space, then the first name.
        assertEquals("Nová Jana", box.getPatient());
        assertEquals("zprava.ds4", box.getAttachmentName());
        assertEquals(T0, box.getDate());
        // An empty filter with limit 1 returns one of the two inbox rows.
        assertEquals(1, repository.getStandaloneInbox("", " limit 1").size());

        Outbox outbox = new Outbox();
        outbox.setReference("o1");
        outbox.setSender("me@x.cz");
        outbox.setReceiver("you@x.cz");
        outbox.setStatus(OutboxStatus.ERROR);
        outbox.setMetakey("soubor.xml");
        repository.addToOutbox(outbox);
        // OutboxStatus.ERROR is stored as the letter E, which the filter compares against.
        assertEquals("E", repository.getStandaloneOutbox("where o.status = 'E' ", "").get(0).getStatus());
        assertEquals(1, repository.countStandaloneOutbox("where o.status = 'E' ", true));
        StandaloneOutboxError error = repository.getStandaloneOutboxErrorList("where o.status = 'E' ", " limit 1").get(0);
        // The error list carries the metakey set on the outbox row.
        assertEquals("soubor.xml", error.getMetakey());
    }

    @Test
    void schemaCheckSeesClickboxInstitutions() {
        // The check returns 1 once clickbox.sql has created the schema and the institutions table.
        assertEquals(1, repository.checkIfClickboxSchemaAndInstitutionsTableExists());
        // The institutions table is empty after the truncate, so the iterable returned has no
        // elements.
        assertFalse(repository.getInstitutionsAll().iterator().hasNext());
    }

    private static Inbox inbox(String reference, LocalDateTime date) {
        // Rows share sender, receiver, sender cgm number, server cz and dasta true; the
        // transaction is t- plus the reference.
        Inbox inbox = new Inbox();
        inbox.setReference(reference);
        inbox.setTransaction("t-" + reference);
        inbox.setSender("you@x.cz");
        inbox.setSenderCgmnumber("01300000002");
        inbox.setReceiver("me@x.cz");
        inbox.setDasta(true);
        inbox.setDate(date);
        inbox.setServer("cz");
        return inbox;
    }

    private static OutboxInfo outboxInfo(String reference, OutboxStatus status, LocalDateTime date) {
        // Only the reference, status and status date are set on an info row.
        OutboxInfo info = new OutboxInfo();
        info.setReference(reference);
        info.setStatus(status);
        info.setStatusDate(date);
        return info;
    }

    private static Institutions institution(String uid, String sapid, boolean test, boolean active) {
        Institutions institution = new Institutions();
        institution.setVxinstitutionuid(uid);
        institution.setInstitutionkey("key-" + uid);
        institution.setCgmnumber("cgm-" + uid);
        institution.setEmail(uid + "@x.cz");
        institution.setSapid(sapid);
        institution.setTest(test);
        institution.setActive(active);
        institution.setLifeRegistered(true);
        institution.setLifeRegistrationDate(T0);
        return institution;
    }

    private static Participants participant(String cgmnumber, String email, boolean test) {
        // The participant's pracoviste is left unset; one test sets it itself before an update.
        Participants participant = new Participants();
        participant.setCgmnumber(cgmnumber);
        participant.setEmail(email);
        participant.setZarizeni("Zařízení");
        participant.setTest(test);
        return participant;
    }

    private static ContractsAttachments contractAttachment(String guid, String date) {
        // Every contract attachment is for SAP1 with the same ico; fileid is file- plus the guid,
        // and the date is taken as given text.
        ContractsAttachments attachment = new ContractsAttachments();
        attachment.setSapid("SAP1");
        attachment.setGuid(guid);
        attachment.setIco("12345678");
        attachment.setFileid("file-" + guid);
        attachment.setRepository("contracts");
        attachment.setDate(date);
        return attachment;
    }
}
