/*
 * Holds the SQL text the repository layer runs against the clickbox schema, as static strings
 * grouped by table: inbox, outbox, queue, attachments, dasta, institutions, outboxinfo, contracts
 * and participants, plus schema checks and joined standalone reports. Two parameter styles are
 * mixed. A ? is a positional JDBC placeholder, bound at execution in left-to-right order. A %s is
 * a java.util.Formatter slot that the caller must fill, in order, before the string is valid SQL.
 * The class keeps no state, and no call order is needed beyond formatting the %s templates before
 * they reach the database.
 */
package com.cz.cgm.clickboxserver.repository.util;

/**
 * Only holds constants; nothing here opens a connection or executes a statement.
 */
public class RepositoryQueries {

    // region INBOX
    public static final String SQLInboxCountReference = "SELECT COUNT(*) FROM clickbox.inbox WHERE reference = ?";
    /**
     * Counts a receiver's inbox rows whose read_ais_date is still null; for example, 3 rows for
     * the receiver with one already stamped gives 2.
     */
    public static final String SQLInboxCountUnread = "SELECT COUNT(*) FROM clickbox.inbox WHERE receiver = ? AND read_ais_date IS NULL";
    // endregion

    // region OUTBOX
    public static final String SQLOutboxCountReference = "SELECT COUNT(*) FROM clickbox.outbox WHERE reference = ?";
    /**
     * Returns the whole outbox table with no filter or ordering, so row order is up to the
     * database.
     */
    public static final String SQLOutboxSelectAll = "SELECT * FROM clickbox.outbox";
    /**
     * Takes one Formatter argument, the sender, which lands inside the quotes. It returns only
     * rows with status 'N', ordered by id ascending so the lowest id comes first.
     */
    public static final String SQLOutboxSelectAllNew = "SELECT * FROM clickbox.outbox WHERE sender = '%s' AND status = 'N' ORDER BY id ASC";
    public static final String SQLOutboxSelectReferences = "SELECT id, reference FROM clickbox.outbox";
    /**
     * Binds status, dasta and reference in that order; every row carrying the reference is
     * updated, not just one.
     */
    public static final String SQLOutboxUpdateStatus = "UPDATE clickbox.outbox SET status = ?, dasta = ? WHERE reference = ?";
    public static final String SQLOutboxUpdateSend = "UPDATE clickbox.outbox SET status = ?, send_date = ?, dasta = ? WHERE reference = ?";
    /**
     * Changes the metadata and send_date but leaves status untouched, unlike the neighbouring
     * outbox updates.
     */
    public static final String SQLOutboxUpdateMeta = "UPDATE clickbox.outbox SET metakey = ?, metadata = ?, send_date = ? WHERE reference = ?";
    /**
     * Same binding order as the send update, but it stamps delivery_date instead of send_date.
     */
    public static final String SQLOutboxUpdateDelivery = "UPDATE clickbox.outbox SET status = ?, delivery_date = ?, dasta = ? WHERE reference = ?";
    /**
     * Variant of the delivery update that leaves the dasta column as it is, so it takes three
     * binds instead of four.
     */
    public static final String SQLOutboxUpdateDeliveryStatusAndDate = "UPDATE clickbox.outbox SET status = ?, delivery_date = ? WHERE reference = ?";
    /**
     * Binds sender then server and returns the newest send_date among rows with status 'S' or 'D'.
     * LIMIT 1 yields at most one row, and none when nothing matches.
     */
    public static final String SQLOutboxGetLastTimestamp = "SELECT send_date FROM clickbox.outbox WHERE (sender = ? AND (status = 'S' OR status = 'D') AND server = ? AND send_date IS NOT NULL) ORDER BY send_date DESC LIMIT 1";
    /**
     * Newest send_date over the whole outbox, ignoring sender, server and status.
     */
    public static final String SQLOutboxGetLastTimestampForStandalone = "SELECT send_date FROM clickbox.outbox WHERE send_date IS NOT NULL ORDER BY send_date DESC LIMIT 1";
    /**
     * Sorts ascending, so it yields the oldest send_date among the sender's 'N' rows rather than
     * the newest.
     */
    public static final String SQLOutboxGetLastTimestampForNewMessages = "SELECT send_date FROM clickbox.outbox WHERE sender = '%s' AND status = 'N' ORDER BY send_date ASC LIMIT 1";
    // endregion

    // region QUEUE
    public static final String SQLQueueCount = "SELECT COUNT(*) FROM clickbox.queue";
    public static final String SQLQueueSelectAll = "SELECT * FROM clickbox.queue";
    /**
     * Removes one queue row by its id; a missing id deletes nothing.
     */
    public static final String SQLQueueDelete = "DELETE FROM clickbox.queue WHERE id = ?";
    // endregion

    // region ATTACHMENTS
    public static final String SQLAttachmentsCountReference = "SELECT COUNT(*) FROM clickbox.attachments WHERE reference = ? AND attachment_reference = ?";
    /**
     * The IS NULL guard keeps the first read time: a second call with the same reference updates 0
     * rows.
     */
    public static final String SQLInboxUpdateReadDate = "UPDATE clickbox.inbox SET read_date = ? WHERE reference = ? AND read_date IS NULL";
    /**
     * Overwrites read_ais_date on every call, with no null guard.
     */
    public static final String SQLInboxUpdateReadAisDate = "UPDATE clickbox.inbox SET read_ais_date = ? WHERE reference = ?";
    /**
     * Sets both read columns at once and, like the single read_ais update, overwrites existing
     * values.
     */
    public static final String SQLInboxUpdateReadDates = "UPDATE clickbox.inbox SET read_date = ?, read_ais_date = ? WHERE reference = ?";
    /**
     * One Formatter argument, the message reference; it returns the e-repo file id and repo for
     * each of that message's attachments.
     */
    public static final String SQLAttachmentsSelectERepo = "SELECT id, attachment_reference, attachment_name, attachment_erepo_file_id, attachment_erepo_file_repo FROM clickbox.attachments WHERE reference = '%s'";
    // endregion

    // region DASTA
    public static final String SQLDastaByAttachmentReference = "SELECT * FROM clickbox.dasta WHERE attachment_reference = '%s'";
    // endregion

    // region INSTITUTIONS
    public static final String SQLInstitutionsKey = "SELECT institutionkey FROM clickbox.institutions WHERE vxinstitutionuid = ? LIMIT 1";
    /**
     * LIMIT 1 means that if several institutions share a uid, only one of them is returned.
     */
    public static final String SQLInstitutionByUID = "SELECT * FROM clickbox.institutions WHERE vxinstitutionuid = '%s' LIMIT 1";
    public static final String SQLInstitutionByEmail = "SELECT * FROM clickbox.institutions WHERE email = '%s' LIMIT 1";
    /**
     * Looks up by cgmnumber; as with the uid and email lookups, at most one row comes back.
     */
    public static final String SQLInstitutionByCgmNumber = "SELECT * FROM clickbox.institutions WHERE cgmnumber = '%s' LIMIT 1";
    public static final String SQLInstitutionsSelectAll = "SELECT * FROM clickbox.institutions";
    public static final String SQLInstitutionsSelectAllActive = "SELECT * FROM clickbox.institutions WHERE active = true";
    /**
     * PostgreSQL DISTINCT ON keeps one row per distinct (sapid, test) pair among active
     * institutions that have a sapid.
     */
    public static final String SQLInstitutionsActiveDistinctSapId = "SELECT DISTINCT ON (sapid, test) * from clickbox.institutions WHERE (sapid IS NOT NULL AND active = true)";
    /**
     * Three slots: receiver, a lower bound on date compared with > (so a row exactly at the bound
     * is excluded), and the sort direction such as DESC. The direction is inserted after ORDER BY
     * date without quotes.
     */
    public static final String SQLInboxGetByTimestamp = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND date > '%s') ORDER BY date %s";
    /**
     * Strictly earlier than the bound; DISTINCT collapses repeated references into one row each.
     */
    public static final String SQLInboxReferencesBeforeTimestamp = "SELECT DISTINCT reference FROM clickbox.inbox WHERE (receiver = '%s' AND date < '%s')";
    public static final String SQLOutboxReferencesBeforeTimestamp = "SELECT DISTINCT reference FROM clickbox.outbox WHERE (sender = '%s' AND send_date < '%s')";
    /**
     * Lists each distinct attachment reference belonging to one message reference.
     */
    public static final String SQLAttachmentReferencesByReference = "SELECT DISTINCT attachment_reference FROM clickbox.attachments WHERE reference = '%s'";
    public static final String SQLInboxGetByReference = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND reference = '%s') LIMIT 1";
    /**
     * Four slots in order: receiver, sender, date lower bound, then the direction keyword.
     */
    public static final String SQLInboxGetBySender = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND sender = '%s' AND date > '%s') ORDER BY date %s";
    /**
     * Same as the sender filter, but it matches on sender_cgmnumber instead of the sender column.
     */
    public static final String SQLInboxGetBySenderCgmNumber = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND sender_cgmnumber = '%s' AND date > '%s') ORDER BY date %s";
    /**
     * Two slots, receiver then direction; it keeps only rows whose read_ais_date has been set.
     */
    public static final String SQLInboxGetByReadAisTrue = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND read_ais_date IS NOT NULL) ORDER BY date %s";
    public static final String SQLInboxGetByReadAisFalse = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND read_ais_date IS NULL) ORDER BY date %s";
    /**
     * Binds receiver then server, and returns the single newest non-null date.
     */
    public static final String SQLInboxGetLastTimestamp = "SELECT date FROM clickbox.inbox WHERE (receiver = ? AND server = ? AND date IS NOT NULL) ORDER BY date DESC LIMIT 1";
    public static final String SQLInboxGetLastTimestampForStandalone = "SELECT date FROM clickbox.inbox WHERE date IS NOT NULL ORDER BY date DESC LIMIT 1";
    /**
     * ORDER BY date with no direction sorts ascending, so this returns at most the three oldest
     * references with no read_date.
     */
    public static final String SQLInboxGetUnreadMessages = "SELECT reference FROM clickbox.inbox WHERE (receiver = '%s' AND read_date IS NULL) ORDER BY date LIMIT 3";
    /**
     * Thirteen binds in the order the columns are listed; the vxinstitutionuid key is the last
     * one.
     */
    public static final String SQLUpdateInstitution = "UPDATE clickbox.institutions SET life_registered = ?, life_registration_date = ?, life_activated = ?, life_activation_date = ?, clickbox_activation_link = ?, clickbox_activation_link_date = ?, clickbox_activated = ?, clickbox_activation_date = ?, superpin_created = ?, registration_metadata = ?, registration_protocol = ?, active = ? WHERE vxinstitutionuid = ?";
    public static final String SQLUpdateInstitutionStatus = "UPDATE clickbox.institutions SET active = ? WHERE vxinstitutionuid = ?";
    /**
     * Unlike the other institution updates it is keyed by cgmnumber, so every row with that number
     * receives the sapid.
     */
    public static final String SQLUpdateInstitutionSapId = "UPDATE clickbox.institutions SET sapid = ? WHERE cgmnumber = ?";
    /**
     * Sets test to true on every institution where it is null; rows already true or false are left
     * alone.
     */
    public static final String SQLUpdateInstitutionNullTest = "UPDATE clickbox.institutions SET test = true WHERE test IS NULL";

    /**
     * Stamps the bound server onto every inbox row that has none; running it again changes only
     * rows that are still null.
     */
    public static final String SQLUpdateInboxNullServer = "UPDATE clickbox.inbox SET server = ? WHERE server IS NULL";
    public static final String SQLUpdateOutboxNullServer = "UPDATE clickbox.outbox SET server = ? WHERE server IS NULL";
    /**
     * Stamps delivery_ais_date once per row of the receiver, because rows already stamped are
     * skipped.
     */
    public static final String SQLUpdateInboxDeliveryDate = "UPDATE clickbox.inbox SET delivery_ais_date = ? WHERE receiver = ? AND delivery_ais_date IS NULL";
    // endregion

    // region OUTBOX
    public static final String SQLOutboxGetByTimestamp = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = '%s' AND send_date > '%s') ORDER BY send_date %s";
    public static final String SQLOutboxGetByReference = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = '%s' AND reference = '%s') LIMIT 1";
    /**
     * Ignores sender and status, so any outbox row with the reference can match.
     */
    public static final String SQLOutboxGetAnyReference = "SELECT * FROM clickbox.outbox WHERE reference = '%s' LIMIT 1";
    public static final String SQLOutboxGetByReceiver = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = '%s' AND receiver = '%s' AND send_date > '%s') ORDER BY send_date %s";
    public static final String SQLOutboxGetByReceiverCgmNumber = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = '%s' AND receiver_cgmnumber = '%s' AND send_date > '%s') ORDER BY send_date %s";
    /**
     * The status code itself is a slot here: sender, status, date bound, then direction.
     */
    public static final String SQLOutboxGetByStatus = "SELECT * FROM clickbox.outbox WHERE (sender = '%s' AND status = '%s' AND send_date > '%s') ORDER BY send_date %s";
    // endregion

    // region OUTBOXINFO
    public static final String SQLOutboxInfoGetLastStatusByReference = "SELECT status_date FROM clickbox.outboxinfo WHERE (reference = ? AND status = 'N') ORDER BY status_date DESC LIMIT 1";
    /**
     * Because the WHERE clause tests o.sender, info rows without a matching outbox row are dropped
     * despite the LEFT JOIN. The slots are sender, status_date bound and direction.
     */
    public static final String SQLOutboxInfoByTimestamp = "SELECT oi.id,oi.status,oi.status_date,o.reference FROM clickbox.outboxinfo as oi LEFT JOIN clickbox.outbox as o ON (oi.reference = o.reference) WHERE o.sender = '%s' AND oi.status_date > '%s' ORDER BY oi.status_date %s";
    // endregion

    // region CONTRACTS
    public static final String SQLContractsCountByGuid = "SELECT COUNT(*) FROM clickbox.contracts WHERE guid = ?";
    /**
     * Every contract row, unfiltered.
     */
    public static final String SQLContractsSelectAll = "SELECT * FROM clickbox.contracts";
    /**
     * One row per distinct (sapid, test) pair across all contracts.
     */
    public static final String SQLContractsSelectDistinctSapId = "SELECT DISTINCT ON (sapid, test) * from clickbox.contracts";
    public static final String SQLContractsSelectBySapId = "SELECT * FROM clickbox.contracts WHERE sapid = '%s'";
    public static final String SQLContractsSelectNotDelivered = "SELECT * FROM clickbox.contracts WHERE delivered IS NULL";
    /**
     * Newest contract attachments first, for one sapid slot.
     */
    public static final String SQLContractsAttachmentsSelectBySapId = "SELECT sapid,guid,ico,erepo_file_id,erepo_file_repo,date FROM clickbox.contracts_attachments WHERE sapid = '%s' ORDER BY date DESC";
    public static final String SQLContractsAttachmentsCountByGuid = "SELECT COUNT(*) FROM clickbox.contracts_attachments WHERE guid = ?";
    /**
     * Binds snapshot, delivered and guid; a delivered value keeps the contract out of the
     * not-delivered listing.
     */
    public static final String SQLUpdateContractsSnapshot = "UPDATE clickbox.contracts SET snapshot = ?, delivered = ? WHERE guid = ?";
    // endregion

    // region PARTICIPANTS
    public static final String SQLParticipantsGetByEmail = "SELECT * FROM clickbox.participants WHERE email = '%s' AND test = %s";
    public static final String SQLParticipantsGetByCgmnumber = "SELECT * FROM clickbox.participants WHERE cgmnumber = '%s'";
    /**
     * Counts participants with the bound cgmnumber.
     */
    public static final String SQLParticipantsCountByCgmnumber = "SELECT COUNT(*) FROM clickbox.participants WHERE cgmnumber = ?";
    /**
     * Keyed by cgmnumber; it rewrites email, zarizeni and pracoviste together.
     */
    public static final String SQLParticipantsUpdate = "UPDATE clickbox.participants SET email = ?, zarizeni = ?, pracoviste = ? WHERE cgmnumber = ?";
    // endregion

    // region DASTA
    public static final String SQLDastaReportTypeByReference = "SELECT report_type FROM clickbox.dasta WHERE attachment_reference = ?";
    // endregion

    // region ATTACHMENTS
    public static final String SQLAttachmentsErepoSetNull = "UPDATE clickbox.attachments SET attachment_erepo_file_id = null, attachment_erepo_file_repo = null WHERE attachment_erepo_file_id = ?";
    /**
     * Strictly after the slot value; rows dated exactly at it are excluded.
     */
    public static final String SQLAttachmentsGetFromDate = "SELECT * FROM clickbox.attachments WHERE attachment_date > '%s'";
    public static final String SQLAttachmentsGetByReference = "SELECT * FROM clickbox.attachments WHERE reference = '%s'";
    // endregion

    // region CLICKBOX
    public static final String SQLCheckIfClickboxSchemaExists = "SELECT COUNT(*) schema_name FROM information_schema.schemata WHERE schema_name = 'clickbox'";
    /**
     * Same check for the institutions table inside the clickbox schema.
     */
    public static final String SQLCheckIfInstitutionsTableExists = "SELECT COUNT (*) FROM information_schema.tables WHERE table_schema = 'clickbox' AND table_name = 'institutions'";
    public static final String SQLCountInstitutions = "SELECT COUNT(*) FROM clickbox.institutions";
    public static final String SQLCountInbox = "SELECT COUNT(*) FROM clickbox.inbox";
    public static final String SQLCountOutbox = "SELECT COUNT(*) FROM clickbox.outbox";
    // endregion

    // region STANDALONE
    public static final String SQLStandaloneInbox = "select i.sender, i.receiver, i.reference, i.date, i.dasta, s.cgmnumber as sender_num, s.pracoviste as sender_txt, r.cgmnumber as receiver_num, r.pracoviste as receiver_txt, a.attachment_name, a.attachment_date, d.sender_icp, d.receiver_icp, d.report_type, concat(d.patient_last_name, ' ', d.patient_first_name) as patient, d.patient_ssn, d.patient_date_of_birth, d.patient_sex, d.patient_id_lo_is " +
            "from clickbox.inbox i " +
            "left join clickbox.attachments a on i.reference = a.reference " +
            "left join clickbox.dasta d on d.attachment_reference = a.attachment_reference " +
            "left join clickbox.participants s on i.sender = s.email " +
            "left join clickbox.participants r on i.receiver = r.email " +
            "%sorder by i.date desc%s";
    /**
     * The first slot sits directly before "order by", so any filter placed there must end with a
     * space. The second slot follows "desc", for a trailing clause such as a limit. The attachment
     * join yields one row per attachment of a message.
     */
    public static final String SQLStandaloneOutbox = "select o.sender, o.receiver, o.reference, o.send_date, o.delivery_date, o.dasta, o.metadata, o.metakey, o.status, s.cgmnumber as sender_num, s.pracoviste as sender_txt, r.cgmnumber as receiver_num, r.pracoviste as receiver_txt, a.attachment_name, a.attachment_date, d.sender_icp, d.receiver_icp, d.report_type, concat(d.patient_last_name, ' ', d.patient_first_name) as patient, d.patient_date_of_birth, d.patient_sex, d.patient_ssn, d.patient_id_lo_is " +
            "from clickbox.outbox o " +
            "left join clickbox.attachments a on o.reference = a.reference " +
            "left join clickbox.dasta d on d.attachment_reference = a.attachment_reference " +
            "left join clickbox.participants s on o.sender = s.email " +
            "left join clickbox.participants r on o.receiver = r.email " +
            "%sorder by o.send_date desc%s";
    /**
     * Same two-slot layout as the joined outbox report, but it reads only the outbox and orders by
     * id.
     */
    public static final String SQLStandaloneOutboxError = "select o.reference, o.send_date, o.metadata, o.metakey from clickbox.outbox o %sorder by o.id desc%s";
    /**
     * Uses the same joins as the inbox report, so for the same filter text the count equals the
     * number of report rows, attachments included.
     */
    public static final String SQLStandaloneInboxCount = "select count(*) " +
            "from clickbox.inbox i " +
            "left join clickbox.attachments a on i.reference = a.reference " +
            "left join clickbox.dasta d on d.attachment_reference = a.attachment_reference " +
            "left join clickbox.participants s on i.sender = s.email " +
            "left join clickbox.participants r on i.receiver = r.email " +
            "%s";
    /**
     * Outbox counterpart; its single slot takes the same filter text as the outbox report.
     */
    public static final String SQLStandaloneOutboxCount = "select count(*) " +
            "from clickbox.outbox o " +
            "left join clickbox.attachments a on o.reference = a.reference " +
            "left join clickbox.dasta d on d.attachment_reference = a.attachment_reference " +
            "left join clickbox.participants s on o.sender = s.email " +
            "left join clickbox.participants r on o.receiver = r.email " +
            "%s";
    /**
     * Counts the error report's rows with the same filter slot and no joins.
     */
    public static final String SQLStandaloneOutboxErrorCount = "select count(*) from clickbox.outbox o %s";
    // endregion

    public static final String SQLUpdateContractGuid = "UPDATE clickbox.contracts SET guid = ? WHERE guid = ?";

    /**
     * Removes the dasta rows of one attachment reference.
     */
    public static final String SQLDastaDeleteByAttachmentReference = "DELETE FROM clickbox.dasta WHERE attachment_reference = ?";
    public static final String SQLAttachmentsDeleteByReference = "DELETE FROM clickbox.attachments WHERE reference = ?";
    /**
     * Binds receiver then a timestamp; rows strictly older are deleted. The before-timestamp
     * reference selects above can list them first.
     */
    public static final String SQLInboxDeleteBeforeTimestamp = "DELETE FROM clickbox.inbox WHERE (receiver = ? AND date < ?)";
    public static final String SQLOutboxDeleteBeforeTimestamp = "DELETE FROM clickbox.outbox WHERE (sender = ? AND send_date < ?)";
    /**
     * Removes every status-history row for the bound reference.
     */
    public static final String SQLOutboxInfoDeleteByReference = "DELETE FROM clickbox.outboxinfo WHERE reference = ?";

    /**
     * Has no LIMIT, so several institutions with one sapid all come back.
     */
    public static String SQLInstitutionBySapId = "SELECT * FROM clickbox.institutions WHERE sapid = '%s'";

    /**
     * Uses >=, so error rows exactly at the bound timestamp are deleted as well.
     */
    public static String SQLDeleteErrorsFromInbox = "DELETE FROM clickbox.inbox WHERE error = true AND date >= ?";
    /**
     * Deletes outbox rows with status 'E' sent at or after the bound timestamp.
     */
    public static String SQLDeleteErrorsFromOutbox = "DELETE FROM clickbox.outbox WHERE status = 'E' AND send_date >= ?";

}
