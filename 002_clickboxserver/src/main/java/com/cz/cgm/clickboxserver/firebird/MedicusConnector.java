/*
 * Reads and writes the MEDINETOUT and MEDINETIN tables of a Firebird database, with their
 * attachment tables, and fetches stored attachment files through server-side functions. Each
 * public method opens its own connection through getFBConnection, runs prepared statements and
 * closes the connection in a finally block. If no connection can be made, the method skips its
 * work and returns its empty, false or null default. Outgoing rows are listed by getMedinetOut,
 * their attachments read by getMedinetOutAttachment, and their state written back by
 * updateMedinetOut or updateMedinetOutByReference. setMedinetIn inserts incoming messages, adds
 * attachment rows read from files on disk, and then sets each message's type. SQL errors are
 * logged and swallowed, except in getMedinetOutAttachment, which rethrows them as
 * ClickboxException.
 */
package com.cz.cgm.clickboxserver.firebird;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.core.ServerUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;
import org.firebirdsql.ds.FBSimpleDataSource;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the connection string after construction, so one instance can be shared; every call
 * builds a fresh data source and connection instead of pooling them.
 */
public class MedicusConnector {

    private static final Logger logger = LoggerFactory.getLogger(MedicusConnector.class);

    /**
     * The type column TYP is always bound to 2 on insert, then overwritten by updateMedinetIn with
     * the type of the message's attachments.
     */
    private final static String INSERT_MEDINETIN = "INSERT INTO MEDINETIN (PRIJEMCE, ODESILATEL, TYP, DATA_CB, DATUM, " +
            "CGMNUMBER_PRIJEMCE, CGMNUMBER_ODESILATEL, RODCIS, JMENOPAC) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private final static String INSERT_MEDINETIN_ATTACHMENT = "INSERT INTO MEDINETIN_ATTACHMENT (" +
            "ID_MEDINETIN, FILE_NAME, FILE_EXT, FILE_TYPE, DATA) VALUES (?, ?, ?, ?, ?)";

    private final static String UPDATE_MEDINETIN = "UPDATE MEDINETIN SET TYP = ? WHERE ID = ?";

    /**
     * Selects outgoing rows that have payload text and a state of null or 0; rows get a nonzero
     * state through updateMedinetOut or updateMedinetOutByReference.
     */
    private final static String SELECT_MEDINETOUT =
            "SELECT ID, STAV, DATA_CB FROM MEDINETOUT WHERE ((STAV IS NULL OR (STAV = 0)) AND DATA_CB IS NOT NULL)";

    /**
     * The DATA IS NOT NULL filter means an attachment whose data was cleared by
     * UPDATE_MEDINETOUT_ATTACHMENT counts as not found, which sends getMedinetOutAttachment to the
     * repository lookup.
     */
    private final static String SELECT_MEDINETOUT_ATTACHMENT =
            "SELECT DATA " +
            "FROM MEDINETOUT_ATTACHMENT " +
            "WHERE FILE_ID = ? AND DATA IS NOT NULL";

    private final static String SELECT_MEDINETOUT_ATTACHMENT_EPARAFA =
            "SELECT ATTACH_INT_ID FROM MEDINETOUT_ATTACHMENT " +
            "WHERE FILE_NAME = ? AND ATTACH_INT_TYP = 'E'";

    private final static String SELECT_EDOKUMENT =
            "SELECT PATH, FILENAME " +
            "FROM EDOKUMENT WHERE ID = ?";

    /**
     * CONTAINING is Firebird's case-insensitive substring test, so this matches a JSON-like
     * fragment anywhere inside the DATA_CB text rather than a dedicated column.
     */
    private final static String SELECT_MEDINETIN_REFERENCE =
            "SELECT ID FROM MEDINETIN WHERE DATA_CB CONTAINING ?";

    private final static String UPDATE_MEDINETOUT =
            "UPDATE MEDINETOUT SET STAV = ?, CASOUT = ?, ERR_CB = ? WHERE ID = ?";

    private final static String UPDATE_MEDINETOUT_CONTAINING =
            "UPDATE MEDINETOUT SET STAV = ?, ERR_CB = ? WHERE DATA_CB CONTAINING ?";

    private final static String UPDATE_MEDINETOUT_CONTAINING_SET_NULL_ERROR =
            "UPDATE MEDINETOUT SET ERR_CB = null WHERE DATA_CB CONTAINING ?";

    /**
     * Clears stored bytes for one file but keeps rows whose ATTACH_INT_TYP is H, L, D or E; rows
     * of type E are the ones the repository lookup later reads by FILE_NAME.
     */
    private final static String UPDATE_MEDINETOUT_ATTACHMENT =
            "UPDATE MEDINETOUT_ATTACHMENT SET DATA = null " +
            "WHERE (FILE_ID = ? AND ATTACH_INT_TYP <> 'H' AND ATTACH_INT_TYP <> 'L' AND " +
            "ATTACH_INT_TYP <> 'D' AND ATTACH_INT_TYP <> 'E')";

    /**
     * RDB$DATABASE always holds exactly one row, so this and the two queries below call a database
     * function once and return its single value.
     */
    private final static String A_FILEEXISTS = "SELECT A_FILEEXISTS(?,?) FROM RDB$DATABASE";

    private final static String A_FILELOAD = "SELECT A_FILELOAD(?,?) FROM RDB$DATABASE";

    private final static String A_SETROOT = "SELECT A_SETROOT(?) FROM RDB$DATABASE";

    private final String connectionString;

    public MedicusConnector(String url) {
        this.connectionString = url.replaceAll("firebird://", "");
    }

    /**
     * Returns true if any MEDINETIN row's DATA_CB contains "reference":"<uuid>" for the given
     * value. It returns false when nothing matches, when the query fails or when no connection is
     * available.
     */
    public boolean hasMedinetInReference(String referenceUUID) {

        // The AtomicBoolean only serves as a mutable result holder set inside the try block; no
        // other thread touches it.
        AtomicBoolean contains = new AtomicBoolean(false);

        Connection connection = getFBConnection();

        try {
            if (Objects.nonNull(connection)) {
                try {
                    PreparedStatement selectStatement = connection.prepareStatement(SELECT_MEDINETIN_REFERENCE);
                    selectStatement.clearParameters();
                    // Builds the exact quoted fragment, for example referenceUUID abc gives
                    // "reference":"abc", so a value that merely appears elsewhere in the text does
                    // not match.
                    selectStatement.setString(1, String.format("\"reference\":\"%s\"", referenceUUID));
                    ResultSet result = selectStatement.executeQuery();
                    try {
                        if (result.next()) {
                            contains.set(true);
                        }
                    } finally {
                        result.close();
                        selectStatement.close();
                    }

                } catch (SQLException e) {
                    logger.error("hasMedinetInReference - chyba SQL: " + e.getMessage());
                }
            }
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("hasMedinetInReference - " + e.getMessage());
            }
        }

        return contains.get();
    }

    /**
     * Returns one DTO per pending outgoing row, in whatever order the database yields them. The
     * collection is empty, never null, when there are no rows, the query fails or no connection
     * exists.
     */
    public Collection<MedinetOutDto> getMedinetOut() {

        Connection connection = getFBConnection();

        Collection<MedinetOutDto> medinetOutDtoCollection = new ArrayList<>();

        try {
            if (Objects.nonNull(connection)) {
                try {
                    PreparedStatement selectStatement = connection.prepareStatement(SELECT_MEDINETOUT);
                    ResultSet result = selectStatement.executeQuery();
                    try {
                        while (result.next()) {
                            MedinetOutDto medinetOutDto = new MedinetOutDto();
                            medinetOutDto.setId(result.getLong("ID"));
                            // getInt yields 0 for a SQL NULL, so rows selected because STAV IS
                            // NULL arrive with stav 0, the same as rows stored as 0.
                            medinetOutDto.setStav(result.getInt("STAV"));
                            medinetOutDto.setDatacb(result.getString("DATA_CB"));
                            medinetOutDtoCollection.add(medinetOutDto);
                        }
                    } finally {
                        result.close();
                        selectStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("getMedinetOut - " + e.getMessage());
                }
            }
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("getMedinetOut - chyba connection.close: " + e.getMessage());
            }
        }

        return medinetOutDtoCollection;
    }

    /**
     * Returns attachment bytes, or null if none were found. It first looks the attachment up by
     * fileId in MEDINETOUT_ATTACHMENT; only when that gives nothing and a fileName is given does
     * it fall back to the repository, after pointing the root at the directory of aisUrl.
     */
    public byte[] getMedinetOutAttachment(String fileId, String fileName, String aisUrl) {

        Connection connection = getFBConnection();
        byte[] attachment = null;

        try {
            if (Objects.nonNull(connection)) {
                if (!ServerUtils.isNullOrEmpty(fileId)) {
                    PreparedStatement selectStatement = connection.prepareStatement(SELECT_MEDINETOUT_ATTACHMENT);
                    selectStatement.clearParameters();
                    selectStatement.setString(1, fileId);
                    ResultSet result = selectStatement.executeQuery();
                    try {
                        if (result.next()) {
                            attachment = result.getBytes("DATA");
                        }
                    } finally {
                        result.close();
                        selectStatement.close();
                    }
                }
                // The fallback runs when fileId was empty or its row had no data, so a non-empty
                // fileName is the only requirement for the second path.
                if (!ServerUtils.isNullOrEmpty(fileName) && Objects.isNull(attachment)) {
                    // setARoot must succeed first because the later A_FILEEXISTS and A_FILELOAD
                    // calls resolve paths against the root it sets on this same connection.
                    if (setARoot(connection, aisUrl)) {
                        attachment = loadFromRepository(connection, fileName);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("getMedinetOutAttachment - " + e.getMessage());
            // Unlike the other public methods this one propagates SQL failures; errors raised
            // inside setARoot and the repository helpers are already logged and turned into false
            // or null there, so they never reach this catch.
            throw new ClickboxException(e.getMessage());
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("getMedinetOutAttachment - chyba connection.close: " + e.getMessage());
            }
        }

        return attachment;
    }

    /**
     * Each map needs an "id" and may carry an "error". Each row is updated by its own statement,
     * so a SQL failure on one row is logged and the remaining rows still run.
     */
    public void updateMedinetOut(List<Map<String, Object>> medinetOutDtoCollection, boolean hasReceiverDelivery) {
        Connection connection = getFBConnection();

        try {
            if (Objects.nonNull(connection)) {
                medinetOutDtoCollection.forEach(medinetOut -> {
                    try {
                        PreparedStatement updateStatement = connection.prepareStatement(UPDATE_MEDINETOUT);
                        updateStatement.clearParameters();
                        // A missing or null "error" marks success: STAV becomes 12 if the receiver
                        // confirmed delivery and 11 otherwise, and ERR_CB is cleared. Any error
                        // value writes STAV -1 with its text. CASOUT gets the current time in both
                        // cases.
                        if (Objects.isNull(medinetOut.get("error"))) {
                            updateStatement.setInt(1, (hasReceiverDelivery) ? 12 : 11);
                            updateStatement.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                            updateStatement.setString(3, null);
                        } else {
                            updateStatement.setInt(1, -1);
                            updateStatement.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                            updateStatement.setString(3, String.valueOf(medinetOut.get("error")));
                        }
                        // Goes through String.valueOf so an Integer, a Long or a numeric String
                        // all work; a missing or non-numeric id throws NumberFormatException,
                        // which is not caught here and ends the loop, though the finally block
                        // still closes the connection.
                        updateStatement.setLong(4, Long.parseLong(String.valueOf(medinetOut.get("id"))));
                        try {
                            updateStatement.executeUpdate();
                        } finally {
                            updateStatement.close();
                        }
                    } catch (SQLException e) {
                        logger.error("updateMedinetOut - " + e.getMessage());
                    }
                });
            }
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("updateMedinetOut - chyba connection.close: " + e.getMessage());
            }
        }
    }

    /**
     * Sets state and error on every MEDINETOUT row whose DATA_CB contains the quoted reference
     * fragment; this can update several rows or none.
     */
    public void updateMedinetOutByReference(String referenceUUID, int state, String error) {

        Connection connection = getFBConnection();

        try {
            if (Objects.nonNull(connection)) {
                try {
                    PreparedStatement updateStatement =
                            connection.prepareStatement(UPDATE_MEDINETOUT_CONTAINING);
                    updateStatement.clearParameters();
                    updateStatement.setInt(1, state);
                    updateStatement.setString(2, error);
                    updateStatement.setString(3, String.format("\"reference\":\"%s\"", referenceUUID));
                    try {
                        updateStatement.executeUpdate();
                    } finally {
                        updateStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("updateMedinetOut - " + e.getMessage());
                }
            }
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("updateMedinetOut - chyba connection.close: " + e.getMessage());
            }
        }
    }

    /**
     * The id is bound as a string to FILE_ID. The method returns false only when no connection
     * could be opened.
     */
    public boolean updateMedinetOutAttachment(String id) {

        Connection connection = getFBConnection();

        try {
            if (Objects.nonNull(connection)) {
                try {
                    PreparedStatement updateStatement = connection.prepareStatement(UPDATE_MEDINETOUT_ATTACHMENT);
                    updateStatement.clearParameters();
                    updateStatement.setString(1, id);
                    try {
                        updateStatement.executeUpdate();
                    } finally {
                        updateStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("updateMedinetOutAttachment - " + e.getMessage());
                }
                // true whenever a connection was available, a failed update is only logged
                return true;
            }
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("updateMedinetOutAttachment - chyba connection.close: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Overwrites TYP of one MEDINETIN row. Called from addAttachmentsToMedinetInAttachment while
     * the caller's connection is still open, so it uses a second connection of its own.
     */
    public boolean updateMedinetIn(Integer fileType, Integer id) {

        Connection connection = getFBConnection();

        try {
            if (Objects.nonNull(connection)) {
                try {
                    PreparedStatement updateStatement = connection.prepareStatement(UPDATE_MEDINETIN);
                    updateStatement.clearParameters();
                    updateStatement.setInt(1, fileType);
                    updateStatement.setInt(2, id);
                    try {
                        updateStatement.executeUpdate();
                    } finally {
                        updateStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("updateMedinetIn - chyba SQL: " + e.getMessage());
                }
                // true whenever a connection was available, a failed update is only logged
                return true;
            }
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("updateMedinetIn - chyba connection.close: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Inserts one MEDINETIN row per DTO and attaches every file in attachmentList to each of those
     * rows. Files are deleted from disk only after the last DTO's attachments are stored, so
     * earlier rows can still read them.
     */
    public void setMedinetIn(Collection<MedinetInDto> medinetInDtoCollection, List<Map<String, String>> attachmentList) {

        Connection connection = getFBConnection();

        try {
            if (Objects.nonNull(connection)) {
                try {
                    // One prepared statement is reused for all DTOs; clearParameters before each
                    // row keeps values from one DTO from leaking into the next.
                    PreparedStatement insertStatement = connection.prepareStatement(INSERT_MEDINETIN, Statement.RETURN_GENERATED_KEYS);
                    try {
                        // Single-element arrays act as mutable holders that the lambdas below can
                        // assign to. Patient number and name default to empty strings.
                        final String[] patientSsn = {""};
                        final String[] patientName = {""};
                        // Counts down once per DTO so that exactly the final one sees zero; with
                        // three DTOs the counter goes 2, 1, 0 and only the third call gets isLast
                        // true.
                        AtomicInteger remaining = new AtomicInteger(medinetInDtoCollection.size());
                        // Scans every attachment map, and a later non-null patient_ssn or
                        // patient_name overwrites an earlier one, so the last value present wins
                        // for all inserted rows.
                        attachmentList.forEach(att -> {
                            if (Objects.nonNull(att.get("patient_ssn"))) {
                                patientSsn[0] = att.get("patient_ssn");
                            }
                            if (Objects.nonNull(att.get("patient_name"))) {
                                patientName[0] = att.get("patient_name");
                            }
                        });
                        medinetInDtoCollection.forEach(medinetInDto -> {
                            boolean isLast = remaining.decrementAndGet() == 0;
                            try {
                                insertStatement.clearParameters();
                                insertStatement.setString(1, medinetInDto.getReceiver());
                                insertStatement.setString(2, medinetInDto.getSender());
                                insertStatement.setInt(3, 2);
                                // getBytes without a charset uses the platform default encoding
                                // for the payload text.
                                insertStatement.setBytes(4, medinetInDto.getDatacb().getBytes());
                                insertStatement.setTimestamp(5, Timestamp.valueOf(medinetInDto.getDate()));
                                insertStatement.setString(6, medinetInDto.getCgmnumberReceiver());
                                insertStatement.setString(7, medinetInDto.getCgmnumberSender());
                                insertStatement.setString(8, patientSsn[0]);
                                insertStatement.setString(9, patientName[0]);
                                int affectedRows = insertStatement.executeUpdate();
                                if (affectedRows == 0) {
                                    logger.error("setMedinetIn - 0 affected rows");
                                } else {
                                    // The generated key is the new MEDINETIN ID, which the
                                    // attachment rows reference in ID_MEDINETIN.
                                    ResultSet generatedKeys = insertStatement.getGeneratedKeys();
                                    try {
                                        if (generatedKeys.next()) {
                                            int newId = generatedKeys.getInt(1);
                                            // isLast is passed on as the delete flag. If this last
                                            // insert fails before this call is reached, the files
                                            // stay on disk.
                                            if (!addAttachmentsToMedinetInAttachment(connection, newId, attachmentList, isLast)) {
                                                logger.error("setMedinetIn - insert error");
                                            }
                                        } else {
                                            logger.error("setMedinetIn - no Id generated");
                                        }
                                    } finally {
                                        generatedKeys.close();
                                    }
                                }
                            } catch (SQLException e) {
                                logger.error("setMedinetIn - " + e.getMessage());
                            }
                        });
                    } finally {
                        insertStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("setMedinetIn - " + e.getMessage());
                }
            }
        } finally {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("setMedinetIn - chyba connection.close: " + e.getMessage());
            }
        }
    }

    /**
     * Inserts one MEDINETIN_ATTACHMENT row per map, reading "filepath" for the file contents and
     * "filetype" for the type code. A failure on one file sets the result to false but the loop
     * goes on with the rest. Afterwards it stores a type on the parent row.
     */
    private boolean addAttachmentsToMedinetInAttachment(Connection connection, Integer id, List<Map<String, String>> attachmentList, boolean deleteFiles) {
        AtomicBoolean result = new AtomicBoolean(true);
        // Holds the type of the last attachment processed; it stays 0 when the list is empty, so
        // the parent row then ends up with TYP 0 rather than the 2 written on insert.
        AtomicReference<Integer> newFileType = new AtomicReference<>(0);
        attachmentList.forEach(attachment -> {
            try {

                Path filePath = Paths.get(attachment.get("filepath"));

                PreparedStatement insertStatement =
                        connection.prepareStatement(INSERT_MEDINETIN_ATTACHMENT, Statement.RETURN_GENERATED_KEYS);

                insertStatement.clearParameters();
                insertStatement.setInt(1, id);
                // FILE_NAME keeps only the last path element, and FILE_EXT is its extension
                // without the dot; for example /tmp/in/zprava.pdf gives zprava.pdf and pdf.
                insertStatement.setString(2, String.valueOf((filePath.getFileName())));
                insertStatement.setString(3, FilenameUtils.getExtension(String.valueOf((filePath.getFileName()))));

                Integer fileType = convertFileTypeStrToInt(attachment.get("filetype"));
                insertStatement.setInt(4, fileType);
                newFileType.set(fileType);

                try {
                    // The whole file is loaded into memory and bound as the DATA blob; an
                    // IOException here is caught below and marks the result false.
                    insertStatement.setBytes(5, ServerUtils.readFileToByteArray(filePath));
                    int affectedRows = insertStatement.executeUpdate();
                    if (affectedRows == 0) {
                        logger.error("addAttachmentsToMedinetInAttachment - 0 affected rows");
                        result.set(false);
                    } else if (deleteFiles) {
                        // soubory sdílí všechny záznamy, smazat až po posledním
                        Files.deleteIfExists(filePath);
                    }
                } finally {
                    insertStatement.close();
                }
            } catch (IOException | SQLException e) {
                logger.error("addAttachmentsToMedinetInAttachment - " + e.getMessage());
                result.set(false);
            }
        });

        // Runs once after all attachments, whatever their outcome, so the parent's TYP reflects
        // the last attachment's type code.
        if (!updateMedinetIn(newFileType.get(), id)) {
            logger.error("addAttachmentsToMedinetInAttachment - nelze provést update údajů přílohy " + id);
        }

        return result.get();
    }

    /**
     * Maps a free-text type to a code by case-insensitive substring, checked in the order REPORT,
     * REQUEST, RESULT. For example "LabResult" gives 3, and "report_request" gives 1 because
     * REPORT is tested first. Null or no match gives 0.
     */
    private Integer convertFileTypeStrToInt(String fileType) {
        if (Objects.isNull(fileType)) {
            return 0;
        } else {
            if (fileType.toUpperCase().contains("REPORT")) {
                return 1;
            }
            if (fileType.toUpperCase().contains("REQUEST")) {
                return 2;
            }
            if (fileType.toUpperCase().contains("RESULT")) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Builds a new data source for each call from the stored connection string and the fixed
     * properties. It returns null instead of throwing when the connection fails, which is why
     * every caller checks for null.
     */
    public Connection getFBConnection() {
        try {
            Properties properties = getConnectionProperties();
            FBSimpleDataSource fbSimpleDataSource = new FBSimpleDataSource();
            fbSimpleDataSource.setDatabase(connectionString);
            fbSimpleDataSource.setEncoding(properties.getProperty("encoding"));
            return fbSimpleDataSource.getConnection(properties.getProperty("user"), properties.getProperty("password"));
        } catch (SQLException e) {
            logger.error("getFBConnection - " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns a new Properties object on each call. getFBConnection reads only encoding, user and
     * password from it.
     */
    private Properties getConnectionProperties() {
        Properties properties = new Properties();
        properties.setProperty("user", "MEDISR");
        properties.setProperty("password", "<DB_PASSWORD>");
        properties.setProperty("role", "ADMIN");
        // WIN1250 is a Firebird character set name that sets how text columns are converted on
        // this connection.
        properties.setProperty("encoding", "WIN1250");
        return properties;
    }

    /**
     * Returns the directory rootPath/eParafa/<today as yyyyMMdd>, creating eParafa and then the
     * date folder if either is missing. It returns null when a directory cannot be created.
     */
    public Path getRepositoryPath(Connection connection, String filename) {

        final String folderDate = DateTime.now().toString("yyyyMMdd");
        // Takes the part after "/3050:" as a local database path; for example
        // "srv/3050:D:/db/m.fdb" gives "D:/db/m.fdb". The input is expected to contain that
        // marker.
        final String localPath = filename.substring((filename.indexOf("/3050:") + 6));
        logger.info("localpath> " + localPath);
        // defaults to the database directory unless A_GETROOT supplies a root
        String rootPath = String.valueOf(Paths.get(localPath).getParent().toAbsolutePath());

        try {
            PreparedStatement selectStatement = connection.prepareStatement("SELECT A_GETROOT() from RDB$DATABASE");
            ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    rootPath = result.getString("A_GETROOT");
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

        // createDirectory does not make parents, so eParafa must exist before the dated folder;
        // the two checks below run in that order.
        Path eParafaPath = Paths.get(rootPath, "eParafa");
        Path repositoryPath = Paths.get(rootPath, "eParafa", folderDate);

        try {
            if (Files.notExists(eParafaPath)) {
                Files.createDirectory(eParafaPath);
            }
            if (Files.notExists(repositoryPath)) {
                Files.createDirectory(repositoryPath);
            }
            return repositoryPath;
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

        return null;
    }


    /**
     * Points the database-side file functions at the directory that holds the database file named
     * in databaseName, then reports success. It returns true only when A_SETROOT answers "1"; any
     * other answer, no row, or a SQL error gives false.
     */
    private boolean setARoot(Connection connection, String databaseName) {

        // Uses the same "/3050:" split as getRepositoryPath, so databaseName must carry that
        // marker followed by a file path with a parent directory.
        final String localPath = databaseName.substring((databaseName.indexOf("/3050:") + 6));
        final String rootPath = String.valueOf(Paths.get(localPath).getParent().toAbsolutePath());

        try {
            PreparedStatement selectStatement = connection.prepareStatement(A_SETROOT);
            selectStatement.setString(1, rootPath);
            ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    String resultAsString = result.getString("A_SETROOT");
                    return (resultAsString.equalsIgnoreCase("1"));
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

        return false;
    }

    /**
     * Follows a chain of lookups: the E-type attachment row by file name gives ATTACH_INT_ID, that
     * ID gives the EDOKUMENT PATH and FILENAME, and the file is loaded only if A_FILEEXISTS
     * confirms it. It returns null when any step finds nothing.
     */
    private byte[] loadFromRepository(Connection connection, String fileName) {

        String attachId = getAttachIntId(connection, fileName);

        if (Objects.isNull(attachId)) {
            return null;
        } else {
            // If no EDOKUMENT row matches, the map is empty, and null path and file name are
            // passed to the existence check.
            Map<String, String> eDokumentParams = getEdokumentParams(connection, attachId);
            if (aFileExists(connection, eDokumentParams.get("PATH"), eDokumentParams.get("FILENAME"))) {

                return aFileLoad(connection, eDokumentParams.get("PATH"), eDokumentParams.get("FILENAME"));

            } else {
                logger.error(String.format("eParafa soubor %s nebyl načten", fileName));
            }

        }

        return null;
    }

    /**
     * Takes the first matching row only; it returns null when there is no row or the query fails.
     */
    private String getAttachIntId(Connection connection, String fileName) {
        String attachIntId = null;

        try {
            PreparedStatement selectStatement = connection.prepareStatement(SELECT_MEDINETOUT_ATTACHMENT_EPARAFA);
            selectStatement.clearParameters();
            selectStatement.setString(1, fileName);
            ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    attachIntId = result.getString("ATTACH_INT_ID");
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error("getAttachIntId - nelze načíst Id přílohy " + fileName);
        }

        return attachIntId;
    }

    /**
     * Returns an empty map, not null, when the ID has no EDOKUMENT row or the query fails.
     */
    private Map<String, String> getEdokumentParams(Connection connection, String attachIntId) {

        Map<String, String> eDokumentParams = new HashMap<>();

        try {
            PreparedStatement selectStatement = connection.prepareStatement(SELECT_EDOKUMENT);
            selectStatement.clearParameters();
            selectStatement.setString(1, attachIntId);
            ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    eDokumentParams.put("PATH", result.getString("PATH"));
                    eDokumentParams.put("FILENAME", result.getString("FILENAME"));
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error("getAttachIntId - nelze načíst parametr eDokument přílohy " + attachIntId);
        }

        return eDokumentParams;
    }

    /**
     * Treats any nonzero result from A_FILEEXISTS as present; no row or a SQL error counts as
     * absent.
     */
    private boolean aFileExists(Connection connection, String ePath, String eFile) {
        int fileExists = 0;
        try {
            PreparedStatement selectStatement = connection.prepareStatement(A_FILEEXISTS);
            selectStatement.clearParameters();
            selectStatement.setString(1, ePath);
            selectStatement.setString(2, eFile);
            ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    fileExists = result.getInt("A_FILEEXISTS");
                }
            } finally {
                selectStatement.close();
                result.close();
            }

        } catch (SQLException e) {
            logger.error(String.format("aFileExists - nelze ověřit existenci přílohy %s\\%s", ePath, eFile));
        }

        return (fileExists != 0);
    }

    /**
     * Returns the bytes that A_FILELOAD yields for the path and file name, or null when it gives
     * no row, a null value, or the query fails.
     */
    private byte[] aFileLoad(Connection connection, String ePath, String eFile) {
        byte[] fileContent = null;
        try {
            PreparedStatement selectStatement = connection.prepareStatement(A_FILELOAD);
            selectStatement.clearParameters();
            selectStatement.setString(1, ePath);
            selectStatement.setString(2, eFile);
            ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    fileContent = result.getBytes("A_FILELOAD");
                    if (Objects.nonNull(fileContent)) {
                        logger.info(String.format("eParafa soubor %s úspěšně načten", eFile));
                    }
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error(String.format("aFileExists - nelze ověřit existenci přílohy %s\\%s", ePath, eFile));
        }

        return fileContent;
    }

}
