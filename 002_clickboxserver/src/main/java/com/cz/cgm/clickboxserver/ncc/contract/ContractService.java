/*
 * Turns contract request data into a PDF/A contract, keeps the local contract cache in step with a
 * remote data store, and handles tariff and organisation changes. A PDF is built in stages:
 * callCreateContract checks the request, createContractXml writes the XML, createContractPDF
 * renders it with FOP and an XSLT sheet, and createPDFA adds archive metadata. Contract sync runs
 * fetchContract, then fetchContractSave, which calls parseDataResponse to download new snapshots
 * and storeContractOnly to upload cached ones. Tariff and organisation changes are not sent
 * straight away: they are stored as queue rows typed "T" or "O", and changeTarif later deposits a
 * tariff change. storeSignatureInfo writes a file under a uid, and storeContract must be called
 * after it with that uid, because storeContract reads the file and then deletes it.
 */
package com.cz.cgm.clickboxserver.ncc.contract;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.CustomerDataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.DataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.DataResponses;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestAction;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfo;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.StoredData;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataDetails;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataSnapshots;
import com.cz.cgm.clickboxapi.nevil.util.CheckFileSum;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.dasta.dto.Participants;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.erepository.service.RestService;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.ncc.dto.ContractRequestDto;
import com.cz.cgm.clickboxserver.ncc.dto.ContractTarif;
import com.cz.cgm.clickboxserver.ncc.dto.CustomerDataClickbox;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import com.cz.cgm.clickboxserver.ncc.dto.OrganisationChangeRequest;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Contracts;
import com.cz.cgm.clickboxserver.repository.dto.ContractsAttachments;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

/**
 * Holds no instance state, so the database, config files and remote services are reached only
 * through the parameters each method receives and the static Config and ServerUtils helpers.
 */
public class ContractService {

    /**
     * Several methods return null, an empty string or an error status instead of throwing, so this
     * log is often the only record of why a call failed.
     */
    private static final Logger logger = LoggerFactory.getLogger(ContractService.class);
    /**
     * Used as the suffix of the temporary file FOP writes into, so the Content-Disposition file
     * name of the returned PDF ends in ".pdf".
     */
    private static final String PDF_EXTENSION = ".pdf";
    /**
     * createPDFA writes this value as the document-information Producer every time, even if FOP
     * already set one.
     */
    private static final String PRODUCER = "CGM CLICKBOX";
    /**
     * Set as the FOP producer, and used as Author and Creator only when FOP left those fields
     * null.
     */
    private static final String CGM = "Example Vendor Ltd.";
    /**
     * Used as the document title only when the rendered PDF has none of its own.
     */
    private static final String TITLE = "Smlouva o poskytování služby CGM CLICKBOX";
    /**
     * Used as the document-information Subject when none is set, and copied into the Dublin Core
     * description.
     */
    private static final String SUBJECT = "";
    /**
     * Written into the document information every time, then copied into the XMP keywords.
     */
    private static final String KEYWORDS = "";


    /**
     * Gives the stylesheet a bare root element when required fields are missing, so the request
     * can still be rendered into a PDF instead of failing.
     */
    private String createEmptyXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><smlouva />";
    }


    /**
     * If any of the six required fields is null, this returns the bare XML. It returns an empty
     * string only when date parsing fails or the code-source URI is malformed, and
     * callCreateContract treats that empty string as a bad request. Text values go through
     * encodeEntities. The tariff is the exception: it is mapped by ContractTarif.getTarif and
     * inserted without escaping.
     */
    public String createContractXml(ContractRequestDto contractRequestDto) {
        // This checks for null only, so an empty string in a required field still produces a full
        // contract with that element left empty.
        if (Objects.isNull(contractRequestDto.getIco()) || Objects.isNull(contractRequestDto.getNazev())
                || Objects.isNull(contractRequestDto.getSidlo()) || Objects.isNull(contractRequestDto.getEmailRegistracni())
                || Objects.isNull(contractRequestDto.getTarif()) || Objects.isNull(contractRequestDto.getCena())) {
            return createEmptyXml();
        }
        try {
            // LocalDateTime.toString gives ISO-8601 text. SimpleDateFormat.parse reads only the
            // leading year-month-day part and ignores the time after it, so the default is today
            // at midnight.
            Date datum = new SimpleDateFormat("yyyy-MM-dd").parse(LocalDateTime.now().toString());
            // A date from the caller replaces the default. It must start with yyyy-MM-dd,
            // otherwise a ParseException makes the whole method return an empty string.
            if (Objects.nonNull(contractRequestDto.getDatum())) {
                datum = new SimpleDateFormat("yyyy-MM-dd").parse(contractRequestDto.getDatum());
            }
            // The signature image is expected next to the running code, in the directory or
            // archive location given by the class's CodeSource. The absolute path is placed inside
            // the XML so the stylesheet can load the image from it.
            String imgPath = Paths.get(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "JAT.png").toAbsolutePath().toString();

            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<smlouva>"
                    + "<ico>" + encodeEntities(contractRequestDto.getIco()) + "</ico>"
                    + "<nazev>" + encodeEntities(contractRequestDto.getNazev()) + "</nazev>"
                    + "<sidlo>" + encodeEntities(contractRequestDto.getSidlo()) + "</sidlo>"
                    + "<emailRegistracni>" + encodeEntities(contractRequestDto.getEmailRegistracni()) + "</emailRegistracni>"
                    + "<tarif>" + "CGM CLICKBOX " + ContractTarif.getTarif(contractRequestDto.getTarif()) + "</tarif>"
                    + "<cena>" + encodeEntities(contractRequestDto.getCena()) + "</cena>"
                    + (Objects.nonNull(contractRequestDto.getPodpisPoskytovatel()) ? "<podpisPoskytovatel>" + encodeEntities(contractRequestDto.getPodpisPoskytovatel()) + "</podpisPoskytovatel>" : "")
                    + (Objects.nonNull(contractRequestDto.getPodpisUzivatelCN()) ? "<podpisUzivatelCN>" + encodeEntities(contractRequestDto.getPodpisUzivatelCN()) + "</podpisUzivatelCN>" : "")
                    + (Objects.nonNull(contractRequestDto.getPodpisUzivatelSN()) ? "<podpisDigit>Digitálně podepsáno</podpisDigit><podpisUzivatelSN>SN certifikátu: " + encodeEntities(contractRequestDto.getPodpisUzivatelSN()) + "</podpisUzivatelSN>" : "")
                    + (Objects.nonNull(contractRequestDto.getPodpisUzivatelO()) ? "<podpisUzivatelO>" + encodeEntities(contractRequestDto.getPodpisUzivatelO()) + "</podpisUzivatelO>" : "")
                    + "<podpisImg>" + imgPath + "</podpisImg>"
                    + "<datum>" + new SimpleDateFormat("dd.MM.yyyy").format(datum) + "</datum></smlouva>";
        } catch (ParseException | URISyntaxException e) {
            logger.error("createContractXml - chyba při vytváření smlouvy: " + e.getMessage());
            return "";
        }
    }

    /**
     * The ampersand is replaced first. If it were replaced later, it would turn the ampersands of
     * entities already written into "&amp;". For example, "A&B<C" becomes "A&amp;B&lt;C".
     * replaceAll reads its pattern as a regex, but none of these five characters is special there.
     * Callers check for null before calling, because a null src would throw.
     */
    private String encodeEntities(String src) {
        String encoded = src.replaceAll("&", "&amp;");
        encoded = encoded.replaceAll("'", "&apos;");
        encoded = encoded.replaceAll("\"", "&quot;");
        encoded = encoded.replaceAll(">", "&gt;");
        encoded = encoded.replaceAll("<", "&lt;");
        return encoded;
    }

    /**
     * Entry point for PDF creation. It returns 400 when the tariff is missing, not numeric or
     * negative, or when the XML could not be built. Otherwise it returns whatever
     * createContractPDF returns: 201 with the PDF, 304 when the PDF/A step failed, or 500 when
     * rendering failed.
     */
    public ResponseEntity<byte[]> callCreateContract(ContractRequestDto contractRequestDto) {
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a null tariff reaches
            // the catch below and gets 400 as well.
            if (Integer.parseInt(contractRequestDto.getTarif()) < 0) {
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }
        } catch (NumberFormatException e) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        String xmlContractRequest = createContractXml(contractRequestDto);
        // An empty string means a parse or URI error. The bare root from createEmptyXml is not
        // empty, so it goes on to rendering.
        if (xmlContractRequest.isEmpty()) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        // The tariff was parsed here only to validate it. The XML still holds the tariff text as
        // mapped by ContractTarif.
        return createContractPDF(xmlContractRequest);
    }

    /**
     * Both fop-config.xml and clickbox_contract.xsl are loaded from the code-source location, the
     * same place as the signature image. The XML is written to a temporary file, transformed by
     * XSLT into FO events for FOP, and FOP streams the PDF into a second temporary file. That file
     * is then read back and passed through createPDFA.
     */
    private ResponseEntity<byte[]> createContractPDF(String xmlContractRequest) {
        try {
            String resourcePath = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            final FopFactory fopFactory = FopFactory.newInstance(new File(String.valueOf(Paths.get(resourcePath, "fop-config.xml"))));
            // The font cache is turned off, so fonts are looked up again each time this factory is
            // created, and this method creates one on every call.
            fopFactory.getFontManager().disableFontCache();

            // Both temporary files are created before the try whose finally block deletes them. If
            // the second createTempFile fails, the first file is not removed.
            Path tempFile = Files.createTempFile("clickbox_contract_", PDF_EXTENSION);
            Path xmlFile = Files.createTempFile("src", ".xml");
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tempFile))) {
                FOUserAgent fopUserAgent = fopFactory.newFOUserAgent();
                // This producer is only the value FOP writes. createPDFA later overwrites the
                // Producer field with PRODUCER.
                fopUserAgent.setProducer(CGM);
                Fop fop = fopFactory.newFop("application/pdf", fopUserAgent, out);
                TransformerFactory factory = TransformerFactory.newInstance();
                Source xslt = new StreamSource(new File(String.valueOf(Paths.get(resourcePath, "clickbox_contract.xsl"))));
                Transformer transformer = factory.newTransformer(xslt);
                Files.write(xmlFile, xmlContractRequest.getBytes(StandardCharsets.UTF_8));
                Source src = new StreamSource(new File(xmlFile.toString()));
                Result res = new SAXResult(fop.getDefaultHandler());
                // Running the transform drives FOP through its SAX handler, and FOP writes the PDF
                // bytes into out as it goes.
                transformer.transform(src, res);
                // out is closed here, before the temp file is read back, so the buffered output is
                // flushed and the PDF is complete. Without this, createPDFA could get a cut-off
                // file. The later close from try-with-resources has no further effect.
                out.close();
                try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(tempFile))) {
                    // The client receives the random temporary file name, prefixed
                    // "clickbox_contract_" and ending ".pdf", even though the file itself is
                    // deleted in the finally block.
                    String fileName = tempFile.getFileName().toString();
                    byte[] pdf = createPDFA(inputStream);
                    ResponseEntity<byte[]> response;
                    // createPDFA returns null on any metadata or save error. This branch then
                    // reports 304 with no body, not an error status.
                    if (Objects.isNull(pdf)) {
                        response = new ResponseEntity<>((byte[]) null, HttpStatus.NOT_MODIFIED);
                    } else {
                        response = createResponseEntity(pdf, fileName);
                    }
                    return response;
                }
            } finally {
                // Both temporary files are deleted whether rendering worked or not, after the PDF
                // bytes have been read into memory.
                Files.deleteIfExists(tempFile);
                Files.deleteIfExists(xmlFile);
            }
        } catch (URISyntaxException | IOException | TransformerException | SAXException e) {
            logger.error(e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Loads the rendered PDF, fills in the document information, builds matching XMP metadata that
     * declares PDF/A-1 level A, embeds an sRGB output intent, and saves it all to a byte array.
     * Each metadata field is copied from info after info has been updated, so the information
     * dictionary and the XMP packet hold the same values. Returns null if loading, serialising or
     * saving fails.
     */
    private byte[] createPDFA(InputStream pdf) {
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDDocumentInformation info = doc.getDocumentInformation();
            if (info.getTitle() == null) {
                info.setTitle(TITLE);
            }
            if (info.getSubject() == null) {
                info.setSubject(SUBJECT);
            }
            if (info.getAuthor() == null) {
                info.setAuthor(CGM);
            }
            if (info.getCreator() == null) {
                info.setCreator(CGM);
            }
            // Producer and keywords are always overwritten. Title, subject, author, creator and
            // creation date are set only when FOP left them null.
            info.setProducer(PRODUCER);
            info.setKeywords(KEYWORDS);
            if (info.getCreationDate() == null) {
                info.setCreationDate(Calendar.getInstance());
            }

            // The modification date is always set to now. The creation date is kept if FOP set
            // one, or else set to now in the line above.
            info.setModificationDate(Calendar.getInstance());
            // Trapped is written as the name False in the information dictionary.
            info.setTrapped("False");

            XMPMetadata metadata = XMPMetadata.createXMPMetadata();
            AdobePDFSchema pdfSchema = metadata.createAndAddAdobePDFSchema();
            pdfSchema.setKeywords(info.getKeywords());
            pdfSchema.setProducer(info.getProducer());

            XMPBasicSchema basicSchema = metadata.createAndAddXMPBasicSchema();
            basicSchema.setModifyDate(info.getModificationDate());
            basicSchema.setCreateDate(info.getCreationDate());
            basicSchema.setCreatorTool(info.getCreator());
            // The metadata date is set to the creation date, not the modification date.
            basicSchema.setMetadataDate(info.getCreationDate());

            DublinCoreSchema dcSchema = metadata.createAndAddDublinCoreSchema();
            dcSchema.setTitle(info.getTitle());
            dcSchema.addCreator(info.getCreator());
            dcSchema.setDescription(info.getSubject());

            // The XMP identification declares part 1, conformance A. This only declares the level;
            // nothing in this method checks that the content actually meets it.
            PDFAIdentificationSchema id = metadata.createAndAddPFAIdentificationSchema();
            id.setConformance("A");
            id.setPart(1);

            XmpSerializer serializer = new XmpSerializer();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The serializer writes the XMP packet with its wrapper into a byte array, which is
            // then imported as the catalog's metadata stream.
            serializer.serialize(metadata, byteArrayOutputStream, true);

            PDMetadata metadataStream = new PDMetadata(doc);
            metadataStream.importXMPMetadata(byteArrayOutputStream.toByteArray());
            doc.getDocumentCatalog().setMetadata(metadataStream);

            // The ICC profile is read from the classpath root. If the resource is missing,
            // getResourceAsStream returns null, and the failure then happens inside
            // PDOutputIntent, not here.
            try (InputStream colorProfile = getClass().getClassLoader().getResourceAsStream("sRGB.icc")) {
                PDOutputIntent intent = new PDOutputIntent(doc, colorProfile);
                intent.setInfo("sRGB IEC61966-2.1");
                intent.setOutputCondition("sRGB IEC61966-2.1");
                intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
                // The output condition is named by its registry identifier so that a reader can
                // match it to the embedded profile.
                intent.setRegistryName("http://www.color.org");
                doc.getDocumentCatalog().addOutputIntent(intent);
                ByteArrayOutputStream byteArrayOutputStreamDoc = new ByteArrayOutputStream();
                // The document is saved while the colour-profile stream is still open, because the
                // output intent stream is built from that input.
                doc.save(byteArrayOutputStreamDoc);
                doc.close();
                return byteArrayOutputStreamDoc.toByteArray();
            }
        } catch (IOException | TransformerException | BadFieldValueException e) {
            logger.error(e.getMessage());
        }
        // Reached only from the catch. The caller maps this null to 304 NOT_MODIFIED.
        return null;
    }

    /**
     * Returns 201 CREATED, not 200, with Content-Length equal to the byte array length. The
     * Content-Disposition is form-data with part name "file" and the given file name.
     */
    private ResponseEntity<byte[]> createResponseEntity(byte[] fileContent, String fileName) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_PDF);
        headers.setContentLength(fileContent.length);
        headers.setContentDispositionFormData("file", fileName);
        return new ResponseEntity<>(fileContent, headers, HttpStatus.CREATED);
    }

    /**
     * The AIS URL and type are taken from the caller's X-CGM-AIS headers and placed into
     * AisInfoDto, together with a RepositoryBase for this request's data source. The contract sync
     * runs first, so the attachment list returned under "contracts" already includes anything it
     * just stored. Sync errors are logged inside the sync, and the response is still 200.
     */
    public ResponseEntity fetchContractCache(NevilCCRestApiService nevilCCRestApiService, FetchDataRequest fetchDataRequest, HttpHeaders httpHeaders, HttpServletRequest httpServletRequest, boolean testServer) {
        AisInfoDto aisInfoDto = new AisInfoDto();
        aisInfoDto.setAisUrl(httpHeaders.getFirst("X-CGM-AISURL"));
        aisInfoDto.setAisType(httpHeaders.getFirst("X-CGM-AISTYPE"));
        aisInfoDto.setRepositoryBase(new RepositoryBase(ClickboxService.getDataSource(httpServletRequest)));
        fetchContract(aisInfoDto, nevilCCRestApiService, fetchDataRequest, testServer);
        List<ContractsAttachments> contractsAttachments = aisInfoDto.getRepositoryBase().getContractsAttachmentsBySapId(fetchDataRequest.getSapId());
        return new ResponseEntity<>(Collections.singletonMap("contracts", contractsAttachments), HttpStatus.OK);
    }

    /**
     * Builds a template contract that carries only the SAP id, the contract data type and the test
     * flag. fetchContractSave reads these values for the remote calls and passes the test flag on
     * to new rows.
     */
    public void fetchContract(AisInfoDto aisInfoDto, NevilCCRestApiService nevilCCRestApiService, FetchDataRequest fetchDataRequest, boolean isTest) {
        Contracts contract = new Contracts();
        contract.setSapid(fetchDataRequest.getSapId());
        contract.setDatatype(DataType.CLICKBOX_CONTRACT.name());
        contract.setTest(isTest);
        fetchContractSave(nevilCCRestApiService, aisInfoDto, contract);
    }

    /**
     * Compares the local attachment cache with the remote snapshots. If any remote snapshot has no
     * cached attachment, every data response for the SAP id is downloaded through
     * parseDataResponse. If the remote list is empty, each cached attachment is deposited again
     * through storeContractOnly. HTTP client and server errors are logged and otherwise ignored.
     */
    private void fetchContractSave(NevilCCRestApiService nevilCCRestApiService, AisInfoDto aisInfoDto, Contracts contract) {
        try {
            // The cache is read once, before any downloads, so attachments stored by
            // parseDataResponse during this call are not in this list.
            List<ContractsAttachments> cachedContracts = aisInfoDto.getRepositoryBase().getContractsAttachmentsBySapId(contract.getSapid());
            List<String> ignoreContract = new ArrayList<>();
            ResponseEntity<StoredDataSnapshots> fetch = nevilCCRestApiService.fetchSnapshots(contract.getSapid(), contract.getDatatype());
            if (fetch.getStatusCode().is2xxSuccessful()) {
                StoredDataSnapshots storedDataSnapshots = fetch.getBody();
                if (Objects.nonNull(storedDataSnapshots) && Objects.nonNull(storedDataSnapshots.getStoredDataSnapshots())) {
                    AtomicBoolean hasNewContract = new AtomicBoolean(false);
                    storedDataSnapshots.getStoredDataSnapshots().forEach(snapshot -> {
                        Integer attachmentCount = aisInfoDto.getRepositoryBase().countContractsAttachmentsByGuid(snapshot.getId());
                        // A single snapshot with no cached attachment is enough to set the flag.
                        // That one flag then triggers a download of all data responses, not just
                        // the missing one.
                        if (attachmentCount == 0) {
                            hasNewContract.getAndSet(true);
                        }
                        if (cachedContracts.stream().anyMatch(c -> c.getGuid().equals(snapshot.getId()))) {
                            ignoreContract.add(contract.getGuid());
                        }
                        // A snapshot also counts as cached when its attachment file name contains
                        // a cached GUID. storeContractOnly names uploads as the GUID plus ".pdf",
                        // which is what this check relies on.
                        if (cachedContracts.stream().anyMatch(c -> snapshot.getAttachment().getName().contains(c.getGuid()))) {
                            ignoreContract.add(contract.getGuid());
                        }
                    });
                    // The AtomicBoolean is used because the lambda above cannot assign a local
                    // boolean.
                    if (hasNewContract.get()) {
                        ResponseEntity<DataResponses> response = nevilCCRestApiService.dataResponses(contract.getSapid());
                        DataResponses dataResponses = response.getBody();
                        if (Objects.nonNull(dataResponses)) {
                            // parseDataResponse skips attachments already cached, so running this
                            // again does not create duplicate attachment rows.
                            dataResponses.getDataResponses().forEach(dataResponse -> parseDataResponse(dataResponse, nevilCCRestApiService, aisInfoDto, contract.isTest()));
                        }
                    }
                    // Runs only when the remote service returned an empty list. In that case the
                    // loop above added nothing to ignoreContract, so each cached attachment is
                    // deposited.
                    if (storedDataSnapshots.getStoredDataSnapshots().isEmpty()) {
                        cachedContracts.forEach(c -> {
                            if (!ignoreContract.contains(c.getGuid())) {
                                logger.info("Odesílám smlouvu s ID: " + c.getGuid());
                                storeContractOnly(nevilCCRestApiService, aisInfoDto, c, contract);
                            }
                        });
                    }
                }
            }
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            logger.error("fetchContractSave - chyba při ověřování smluv: " + e.getResponseBodyAsString());
        }
    }

    /**
     * Called for one cached attachment. It checks that the remote service answers, reads the PDF
     * from eRepository by file id and repository, and deposits it with a checksum, a name made of
     * the GUID plus ".pdf", and Base64 JSON metadata. Each failure is logged and nothing is
     * thrown.
     */
    private void storeContractOnly(NevilCCRestApiService nevilCCRestApiService, AisInfoDto aisInfoDto, ContractsAttachments contractAttachment, Contracts contract) {
        try {
            // serverStatus is called before each upload, so with several cached attachments the
            // status is checked once per attachment.
            if (!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) {
                logger.error("storeContractOnly - Služba NCC není dostupná");
                return;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            return;
        }
        DepositDataRequest dataRequest = new DepositDataRequest();
        dataRequest.setSapId(contract.getSapid());
        dataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());
        StoredDataDetails dataDetails = new StoredDataDetails();
        // The file is read through eRepository with the same AIS URL and type headers that the
        // sync request arrived with.
        ERepositoryService eRepositoryService = new ERepositoryService();
        FileIdentifierDto fileIdentifier = new FileIdentifierDto();
        fileIdentifier.setFileId(contractAttachment.getFileid());
        fileIdentifier.setRepository(contractAttachment.getRepository());
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-CGM-AISURL", aisInfoDto.getAisUrl());
        headers.set("X-CGM-AISTYPE", aisInfoDto.getAisType());
        try {
            ResponseEntity<FileIdentifierDto> repoFileEntity = eRepositoryService.getFileFromRepository(fileIdentifier, headers);
            FileIdentifierDto repoFile = repoFileEntity.getBody();
            if (Objects.isNull(repoFile)) {
                logger.error(String.format("Smlouva s ID %s v REPO %s nebyla nalezena", contractAttachment.getSapid(), contractAttachment.getRepository()));
            } else {
                byte[] file = repoFile.getFileContent();
                // The checksum is taken from the exact bytes being uploaded, so it matches the
                // file sent in the deposit request.
                dataDetails.setChecksum(CheckFileSum.generateChecksum(file));
                dataDetails.setContentType("application/pdf");
                dataDetails.setName(contractAttachment.getGuid() + ".pdf");
                dataDetails.setDescription(DataType.CLICKBOX_CONTRACT.name());
                dataRequest.setDataDetails(dataDetails);
                Map<String, Object> metaData = new HashMap<>();
                metaData.put("corporateAccountSapId", contractAttachment.getSapid());
                metaData.put("ico", contractAttachment.getIco());
                // signedInApp is always true for these uploads. Unlike storeContract, no timestamp
                // or signature info is added here.
                metaData.put("signedInApp", true);
                // The metadata is JSON, Base64-encoded, and passed as a string, the same way
                // storeContract and changeTarif send it.
                dataRequest.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(metaData).getBytes()), StandardCharsets.UTF_8));
                HttpEntity httpEntityForUpload = nevilCCRestApiService.createHttpEntityForUpload(dataRequest, contractAttachment.getGuid(), file);
                if (nevilCCRestApiService.deposit(httpEntityForUpload).getStatusCode().is2xxSuccessful()) {
                    logger.info(String.format("Smlouva s ID %s z REPO %s pro SAP ID %s odeslána", contractAttachment.getFileid(), contractAttachment.getRepository(), contractAttachment.getSapid()));
                } else {
                    logger.error(String.format("Smlouva s ID %s z REPO %s pro SAP ID %s nebyla odeslána", contractAttachment.getFileid(), contractAttachment.getRepository(), contractAttachment.getSapid()));
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Chyba při odeslání smlouvy s ID %s z REPO %s pro SAP ID %s - %s", contractAttachment.getFileid(), contractAttachment.getRepository(), contractAttachment.getSapid(), e.getMessage()));
        }
    }

    /**
     * Handles one data response. It downloads the response's attachments as a zip, unpacks it, and
     * stores each stored item that is not yet cached as an attachment row; for most AIS types it
     * also uploads the file to eRepository. After that it inserts or updates the contract row with
     * a JSON snapshot of the response. If a step in the unpack-and-store stage throws, no contract
     * row is written, and the temporary files are still removed.
     */
    private void parseDataResponse(DataResponse dataResponse, NevilCCRestApiService nevilCCRestApiService, AisInfoDto aisInfoDto, boolean isTest) {
        try {
            RestService restService = new RestService();
            List<StoredData> storedData = dataResponse.getStoredData();
            if (!storedData.isEmpty()) {
                // The zip is requested by the response GUID alone, with no SAP id argument.
                ResponseEntity<Resource> contractFiles = nevilCCRestApiService.attachmentFiles(null, dataResponse.getGuid());
                if (contractFiles.getStatusCode().is2xxSuccessful()) {
                    Path tempFile = Files.createTempFile("contracts", ".zip");
                    Path tempDir = Files.createTempDirectory("contractsunzipped");
                    try {
                        restService.saveFile(contractFiles, tempFile);
                        // After unzipping, each item is found in tempDir by its id. This assumes
                        // the zip entries are named by stored-data id, not by the attachment's
                        // display name.
                        GrinderConnector.unzipFile(tempFile, tempDir, null, null, null);
                        storedData.forEach(data -> {
                            // Items that already have an attachment row are skipped, so running
                            // this again for the same response stores only what is new.
                            if (aisInfoDto.getRepositoryBase().countContractsAttachmentsByGuid(data.getId()) == 0) {
                                Path filePath = Paths.get(tempDir.toString(), data.getId());
                                String fileName = data.getAttachment().getName();
                                ContractsAttachments contractAttachment = new ContractsAttachments();
                                contractAttachment.setSapid(data.getSapId());
                                contractAttachment.setGuid(data.getId());
                                contractAttachment.setDate(data.getCreatedAt());
                                if (Objects.nonNull(data.getMetadata())) {
                                    // The metadata bytes are read as JSON into
                                    // ContractsAttachments just to get the ico field. This only
                                    // works if the metadata here is plain JSON, unlike the Base64
                                    // form used for uploads.
                                    String ico = new Gson().fromJson(new String(data.getMetadata()), ContractsAttachments.class).getIco();
                                    contractAttachment.setIco(ico);
                                }
                                // For the AIS types CLICKBOX and MEDICUS the file stays local
                                // only, and the attachment row is saved without a repository or
                                // file id.
                                if (!(aisInfoDto.getAisType().equalsIgnoreCase("CLICKBOX") || aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS"))) {
                                    ERepositoryService eRepositoryService = new ERepositoryService();
                                    FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
                                    fileIdentifierDto.setRepository("contracts");
                                    fileIdentifierDto.setFileExtension(FilenameUtils.getExtension(fileName));
                                    fileIdentifierDto.setFilePath(filePath);
                                    HttpHeaders headers = new HttpHeaders();
                                    headers.add("X-CGM-AISURL", aisInfoDto.getAisUrl());
                                    headers.add("X-CGM-AISTYPE", aisInfoDto.getAisType());
                                    // This upload, unlike the read in storeContractOnly, also
                                    // sends an Authorization token.
                                    headers.add("Authorization", AuthHeaders.getAuthToken());
                                    try {
                                        ResponseEntity<FileIdentifierDto> eRepositoryResponse = eRepositoryService.addFileToRepository(fileIdentifierDto, headers);
                                        if (Objects.nonNull(eRepositoryResponse.getBody())) {
                                            fileIdentifierDto.setFileId(eRepositoryResponse.getBody().getFileId());
                                            contractAttachment.setRepository(fileIdentifierDto.getRepository());
                                            contractAttachment.setFileid(fileIdentifierDto.getFileId());
                                        }
                                    } catch (Exception e) {
                                        // If the eRepository upload fails, only this item is
                                        // affected: it is logged, and the attachment row below is
                                        // still saved without repository or file id.
                                        logger.error("Chyba při ukládání smlouvy do eRepository " + e.getMessage());
                                    }
                                }
                                // The attachment row is saved whether or not the upload succeeded.
                                aisInfoDto.getRepositoryBase().addToContractsAttachments(contractAttachment);
                            }
                        });
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                        // This return skips the contract-row write below, so a failure while
                        // unpacking or storing attachments leaves the response with no contract
                        // row.
                        return;
                    } finally {
                        Files.deleteIfExists(tempFile);
                        FileUtils.deleteDirectory(tempDir.toFile());
                    }
                    Contracts contract = new Contracts();
                    // The whole data response is kept as a Gson JSON snapshot. An existing
                    // contract row gets only this snapshot and its delivered time updated.
                    contract.setSnapshot(new Gson().toJson(dataResponse).getBytes());
                    contract.setGuid(dataResponse.getGuid());
                    contract.setDelivered(dataResponse.getObtainedAt());
                    // Data type, SAP id, order time and test flag are set only when the row is
                    // new, so an update never changes them.
                    if (aisInfoDto.getRepositoryBase().countContractsByGuid(dataResponse.getGuid()) == 0) {
                        contract.setDatatype(DataType.CLICKBOX_CONTRACT.name());
                        contract.setSapid(dataResponse.getSapId());
                        contract.setOrdered(dataResponse.getRequestedAt());
                        contract.setTest(isTest);
                        aisInfoDto.getRepositoryBase().addToContracts(contract);
                    } else {
                        aisInfoDto.getRepositoryBase().updateContractsSnapshot(contract);
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Uploads a contract PDF sent by the client. Returns 503 if the remote service is unavailable,
     * 201 when the deposit succeeds, and 500 if the upload fails or a file cannot be read. If uid
     * names a file written earlier by storeSignatureInfo, its JSON is added to the metadata, and
     * the file is deleted once read.
     */
    public ResponseEntity storeContract(NevilCCRestApiService nevilCCRestApiService, MultipartFile multipartFile, String sapId, String ico, String uid, HttpServletRequest httpServletRequest, boolean isTest) {
        try {
            // This response is built before the status check so that both a non-2xx status and an
            // exception from the check return the same 503.
            ResponseEntity response = new ResponseEntity<>(Collections.singletonMap("error", "Služba NCC není dostupná"), HttpStatus.SERVICE_UNAVAILABLE);
            try {
                if (!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) {
                    return response;
                }
            } catch (Exception e) {
                return response;
            }
            DepositDataRequest dataRequest = new DepositDataRequest();
            dataRequest.setSapId(sapId);
            dataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());
            StoredDataDetails dataDetails = new StoredDataDetails();
            byte[] file = multipartFile.getBytes();
            dataDetails.setChecksum(CheckFileSum.generateChecksum(file));
            dataDetails.setContentType("application/pdf");
            dataDetails.setName(multipartFile.getOriginalFilename());
            dataDetails.setDescription(DataType.CLICKBOX_CONTRACT.name());
            dataRequest.setDataDetails(dataDetails);
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("corporateAccountSapId", sapId);
            metaData.put("ico", ico);
            metaData.put("signedInApp", true);
            // A local timestamp is added to the metadata here. Uploads from storeContractOnly do
            // not add one.
            metaData.put("timestamp", LocalDateTime.now().toString());
            // Paths.get with a uid such as "../x" would resolve outside the directory. The
            // startsWith check on the normalised paths below rejects such a path before the file
            // is read.
            Path signatureInfo = Paths.get(getSignatureInfoDir().toString(), uid);
            // jen soubory uvnitř adresáře signature_info
            if (signatureInfo.normalize().startsWith(getSignatureInfoDir().normalize()) && Files.exists(signatureInfo)) {
                try {
                    String signature = new String(ServerUtils.readFileToByteArray(signatureInfo));
                    DataStorageRequestSignatureInfo dataStorageRequestSignatureInfo = new Gson().fromJson(signature, DataStorageRequestSignatureInfo.class);
                    metaData.put("signatureInfo", dataStorageRequestSignatureInfo);
                    Files.deleteIfExists(signatureInfo);
                    // When the last signature file is used up, the directory is removed.
                    // storeSignatureInfo creates it again when it is next needed.
                    if (FileUtils.isEmptyDirectory(getSignatureInfoDir().toFile())) {
                        FileUtils.deleteDirectory(getSignatureInfoDir().toFile());
                    }
                } catch (IOException e) {
                    // If reading worked but deleting the file or directory failed, the signature
                    // info is already in the metadata, so the error is ignored and the upload goes
                    // ahead.
                    if (!metaData.containsKey("signatureInfo")) {
                        logger.error(e.getMessage());
                        return new ResponseEntity<>(Collections.singletonMap("error", e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
                    }
                }
            }
            dataRequest.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(metaData).getBytes()), StandardCharsets.UTF_8));
            // The client's original file name is used both as the stored name and as the upload's
            // file argument.
            HttpEntity httpEntityForUpload = nevilCCRestApiService.createHttpEntityForUpload(dataRequest, multipartFile.getOriginalFilename(), file);
            if (nevilCCRestApiService.deposit(httpEntityForUpload).getStatusCode().is2xxSuccessful()) {
                return new ResponseEntity<>(HttpStatus.CREATED);
            } else {
                return new ResponseEntity<>(Collections.singletonMap("error", "Smlouvu se nepodařilo uložit na NCC"), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            return new ResponseEntity<>(Collections.singletonMap("error", e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Reads the remote customer data for the corporate SAP id and finds the tariff of the
     * institution whose uid matches the user's institution. If that tariff is non-empty and
     * differs from the local "tarif" property, the property is updated through the REST service
     * and the matching institution config file is changed as well. Errors stop the check quietly.
     */
    public void checkCustomerData(ClickboxRestApiService clickboxRestApiService, NevilCCRestApiService nevilCCRestApiService, LoggedUserDto user, String corporateAccountSapId, String language) {
        try {
            // One-element array so the lambdas below can write the tariff they find. If several
            // institutions match, the last one wins.
            String[] nccTarif = {""};
            String[] types = {DataType.CLICKBOX.name()};
            ResponseEntity<String> customerData = nevilCCRestApiService.customerData(corporateAccountSapId, types);
            if (customerData.getStatusCode().is2xxSuccessful()) {
                CustomerDataClickbox customerDataClickbox;
                try {
                    customerDataClickbox = new Gson().fromJson(customerData.getBody(), CustomerDataClickbox.class);
                } catch (Exception e) {
                    logger.error("Chyba v parsování customerData - " + e.getMessage());
                    return;
                }
                if (Objects.isNull(customerDataClickbox)) {
                    return;
                }
                CustomerDataResponse customerDataResponse = customerDataClickbox.getClickbox();
                if (!Objects.isNull(customerDataResponse)) {
                    if (Objects.nonNull(customerDataResponse.getTenants())) {
                        customerDataResponse.getTenants().forEach(tenant -> {
                            if (Objects.nonNull(tenant.getLifeInstitutions())) {
                                tenant.getLifeInstitutions().forEach(institution -> {
                                    if (user.getInstitutionUid().equals(institution.getUid())) {
                                        // getTarifInfo is called without a null check, so an
                                        // institution with no tariff info throws here, and the
                                        // outer catch does not catch that exception.
                                        nccTarif[0] = institution.getTarifInfo().getTarif();
                                    }
                                });
                            }
                        });
                    }
                    ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                    List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();
                    String tarif = "";
                    if (Objects.nonNull(properties)) {
                        for (ClickboxPropertyDto property : properties) {
                            if (property.getProperty().equalsIgnoreCase("tarif")) {
                                // tarif keeps the local value from before any change, so the
                                // comparison and log message below can use it. For example, with
                                // local "0" and remote "1", the property is set to "1" and the log
                                // shows 0 -> 1.
                                tarif = property.getValue();
                                if (!nccTarif[0].isEmpty() && !nccTarif[0].equals(tarif)) {
                                    property.setValue(nccTarif[0]);
                                }
                            }
                            listOfProperties.add(property);
                        }
                    }
                    // If no properties came back, tarif stays empty, so any non-empty remote
                    // tariff counts as a change and the update is sent with an empty list.
                    if (!nccTarif[0].isEmpty() && !nccTarif[0].equals(tarif)) {
                        logger.info(String.format("customerData - změna tarifu pro %s: %s -> %s", user.getInstitutionUid(), tarif, nccTarif[0]));
                        clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), language);
                        // The institution config file is expected next to the main config, named
                        // by institution uid plus ".config". It is changed only if it already
                        // exists.
                        Path institutionConfig = Paths.get(Config.getClickboxConfigPath().getParent().toString(), user.getInstitutionUid() + ".config");
                        if (Files.exists(institutionConfig)) {
                            Config.modifyConfigProperty(institutionConfig, "institution", "tarif", nccTarif[0]);
                        }
                    }
                }
            }
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            logger.error("checkCustomerData - chyba při ověřování zákaznických dat: " + e.getResponseBodyAsString());
        }
    }

    /**
     * Checks a tariff change request and stores it in the queue as a type "T" row. The checks run
     * in this order: a "T" row already pending gives 429; an unknown action, a missing SAP id or
     * tariff, or a tariff outside the allowed list gives 400; an UPDATE within 24 hours of the
     * last one gives 406. lastUpdate is written before any row is queued, for both CREATE and
     * UPDATE.
     */
    public ResponseEntity addContractTarifToQueue(DataStorageRequest request, HttpHeaders httpHeaders, HttpServletRequest httpServletRequest, boolean isTestServer) {
        RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource(httpServletRequest));
        List<Queue> queueAll = repositoryBase.getQueueAll();
        // Only one tariff change may be pending at a time. Any existing "T" row, whatever its
        // contents, blocks a new request.
        if (queueAll.stream().anyMatch(q -> q.getType().equalsIgnoreCase("T"))) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Požadavek na změnu tarifu již probíhá"), HttpStatus.TOO_MANY_REQUESTS);
        }
        if (Arrays.stream(DataStorageRequestAction.values()).noneMatch(v -> v.equals(request.getAction()))) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Neplatný typ akce"), HttpStatus.BAD_REQUEST);
        }
        if (ServerUtils.isNullOrEmpty(request.getCorporateAccountSapId()) && ServerUtils.isNullOrEmpty(request.getTenantSapId())) {
            return new ResponseEntity<>(Collections.singletonMap("error", "SapId není zadáno"), HttpStatus.BAD_REQUEST);
        }
        if (Objects.isNull(request.getTarif())) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Tarif není zadán"), HttpStatus.BAD_REQUEST);
        }
        // Only these four tariff strings are accepted; the value must match exactly, so " 1" or
        // "01" is rejected.
        if (!(Arrays.asList("0", "1", "11", "99").contains(request.getTarif()))) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Neplatný tarif"), HttpStatus.BAD_REQUEST);
        }
        if (request.getAction().equals(DataStorageRequestAction.UPDATE)) {
            String lastUpdate = Config.getConfigVariable(Config.getClickboxConfigPath(), "tarif", "lastUpdate");
            // The stored epoch milliseconds are turned into Europe/Berlin local time, moved 24
            // hours ahead, and compared with LocalDateTime.now() in the server's default zone. For
            // example, with a stored time of 10:00 in Berlin, updates are refused until 10:00 the
            // next day. An empty value means no update has been recorded yet.
            if (!lastUpdate.isEmpty() && LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(lastUpdate)), ZoneId.of("Europe/Berlin")).plusHours(24).isAfter(LocalDateTime.now())) {
                String nextUpdate = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(lastUpdate)), ZoneId.of("Europe/Berlin")).plusHours(24).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
                return new ResponseEntity<>(Collections.singletonMap("error", String.format("Další změna tarifu bude možná nejdříve %s", nextUpdate)), HttpStatus.NOT_ACCEPTABLE);
            }
        }
        // When an institution uid is given, its config file must exist. Its tariff is changed
        // right away, before the request is even queued.
        if (Objects.nonNull(request.getLifeInstitutionUid())) {
            Path institutionConfig = Paths.get(Config.getClickboxConfigPath().getParent().toString(), request.getLifeInstitutionUid() + ".config");
            if (!Files.exists(institutionConfig)) {
                return new ResponseEntity<>(Collections.singletonMap("error", String.format("Neplatná instituce %s", request.getLifeInstitutionUid())), HttpStatus.BAD_REQUEST);
            } else {
                Config.modifyConfigProperty(institutionConfig, "institution", "tarif", request.getTarif());
            }
        }
        // A tenant id given as the literal string "null", as well as a real null, is replaced by
        // the corporate SAP id.
        if (Objects.isNull(request.getTenantSapId()) || Objects.equals(request.getTenantSapId(), "null")) {
            request.setTenantSapId(request.getCorporateAccountSapId());
        }
        try {
            // The timestamp is written for CREATE as well as UPDATE, so a CREATE also starts the
            // 24-hour wait for the next UPDATE.
            Config.modifyConfigProperty(Config.getClickboxConfigPath(), "tarif", "lastUpdate", String.valueOf(Instant.now().toEpochMilli()));
            if (request.getAction().equals(DataStorageRequestAction.CREATE)) {
                Queue queue = new Queue();
                queue.setRequest(new Gson().toJson(request).getBytes());
                queue.setType("T");
                repositoryBase.addToQueue(queue);
                return new ResponseEntity<>(HttpStatus.OK);
            } else if (request.getAction().equals(DataStorageRequestAction.UPDATE)) {
                Map<String, String> institutionConfigs = Config.getConfigVariablesByName(Config.getClickboxConfigPath(), "config");
                if (Objects.isNull(request.getLifeInstitutionUid())) {
                    // With no institution uid, one "T" row is queued for each institution whose
                    // config sapid matches either SAP id, and each of those configs gets the new
                    // tariff. The same request object is changed and serialised on each pass, so
                    // each row carries its own institution uid, and afterwards the request holds
                    // the last uid that matched.
                    institutionConfigs.forEach((institutionUid, configPath) -> {
                        String sapId = Config.getConfigVariable(Paths.get(Config.getServerPath(), configPath), "institution", "sapid");
                        if (Objects.nonNull(sapId) && (sapId.equals(request.getCorporateAccountSapId()) || sapId.equals(request.getTenantSapId()))) {
                            Queue queue = new Queue();
                            request.setLifeInstitutionUid(institutionUid);
                            queue.setRequest(new Gson().toJson(request).getBytes());
                            queue.setType("T");
                            repositoryBase.addToQueue(queue);
                            Config.modifyConfigProperty(Paths.get(Config.getServerPath(), configPath), "institution", "tarif", request.getTarif());
                        }
                    });
                } else {
                    Queue queue = new Queue();
                    queue.setRequest(new Gson().toJson(request).getBytes());
                    queue.setType("T");
                    repositoryBase.addToQueue(queue);
                }
                // Returns 200 even when no institution config matched and nothing was queued.
                return new ResponseEntity<>(HttpStatus.OK);
            } else {
                // The action check above allows only enum values, so this branch is reached only
                // for an action other than CREATE and UPDATE.
                return new ResponseEntity<>(Collections.singletonMap("error", "Neplatná akce: " + request.getAction().name()), HttpStatus.BAD_REQUEST);
            }
        } catch (Exception e) {
            // Any failure, including one from the config writes, ends in 500. Config changes made
            // before the failure stay in place.
            e.printStackTrace();
            logger.error("Chyba při změně dat o tarifu");
        }
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Deposits a tariff change that carries no file, only metadata: the request serialised as JSON
     * and Base64-encoded. It is filed under the corporate SAP id with the tariff data type.
     * Returns true only on a 2xx response. HTTP exceptions are not caught here and reach the
     * caller.
     */
    public boolean changeTarif(NevilCCRestApiService nevilCCRestApiService, DataStorageRequest dataStorageRequest) {
        DepositDataRequest depositDataRequest = new DepositDataRequest();
        depositDataRequest.setSapId(dataStorageRequest.getCorporateAccountSapId());
        depositDataRequest.setDataType(DataType.CLICKBOX_TARIF.name());
        depositDataRequest.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(dataStorageRequest).getBytes(StandardCharsets.UTF_8))));
        HttpEntity httpEntityForUpload = nevilCCRestApiService.createHttpEntityForUpload(depositDataRequest, null, null);
        return nevilCCRestApiService.deposit(httpEntityForUpload).getStatusCode().is2xxSuccessful();
    }

    /**
     * Builds the list of tariffs an institution may choose. A catalogue or local tariff above 0
     * adds "0" and "1", a catalogue tariff of 99 also adds "99", and "11" is always added.
     * Duplicates are removed while keeping order. For example, a catalogue tariff of 99 gives [0,
     * 1, 99, 11], and a local tariff of 0 alone gives [11].
     */
    public ResponseEntity checkTarif(String institutionUid) {
        // The main config maps each institution uid to its config file path. An empty result means
        // the uid is unknown, and the method returns 400.
        String institutionConfig = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", institutionUid);
        if (institutionConfig.isEmpty()) {
            return new ResponseEntity<>(Collections.singletonMap("error", String.format("Neplatné UID %s", institutionUid)), HttpStatus.BAD_REQUEST);
        }
        Path institutionConfigPath = Paths.get(Config.getServerPath(), institutionConfig);
        String cgmNumber = Config.getConfigVariable(institutionConfigPath, "institution", "cgmnumber");
        if (cgmNumber.isEmpty() || cgmNumber.equals("null")) {
            return new ResponseEntity<>(Collections.singletonMap("error", String.format("Neplatné cgmNumber pro UID %s", institutionUid)), HttpStatus.BAD_REQUEST);
        }
        String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
        Path filePath  = Paths.get(Config.getServerPath(), confPath);
        // If the participant directory file is missing or cannot be read, this stays null and the
        // lookup goes ahead with no file.
        byte[] participantDirectoryFile = null;
        if (Files.exists(filePath)) {
            try {
                participantDirectoryFile = ServerUtils.readFileToByteArray(filePath);
            } catch (IOException e) {
                // ignore
            }
        }
        // The participant is looked up by cgmNumber only; the other three lookup arguments are
        // null.
        Participant participant = ClickboxFileService.getParticipantInfo(cgmNumber, null, null, null, participantDirectoryFile);
        List<String> tarifs = new ArrayList<>();
        if (Objects.nonNull(participant)) {
            // A participant found without a clickbox section is treated as an invalid catalogue
            // entry and gives 400.
            if (Objects.isNull(participant.getClickbox())) {
                return new ResponseEntity<>(Collections.singletonMap("error", String.format("Neplatný záznam v katalogu pro účastníka %s", cgmNumber)), HttpStatus.BAD_REQUEST);
            }
            try {
                // A non-numeric catalogue tariff is ignored, and the local tariff below can still
                // add options.
                if (Integer.parseInt(participant.getClickbox().getTarif()) > 0) {
                    tarifs.add("0");
                    tarifs.add("1");
                }
                if (Integer.parseInt(participant.getClickbox().getTarif()) == 99) {
                    tarifs.add("99");
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        String tarif = Config.getConfigVariable(institutionConfigPath, "institution", "tarif");
        // An empty local tariff makes parseInt throw, and the empty catch ignores it.
        if (Objects.nonNull(tarif)) {
            try {
                if (Integer.parseInt(tarif) > 0) {
                    tarifs.add("0");
                    tarifs.add("1");
                }
            } catch (NumberFormatException e) {
            }
        }
        tarifs.add("11");
        return new ResponseEntity<>(Collections.singletonMap("tarif", tarifs.stream().distinct().collect(Collectors.toList())), HttpStatus.OK);
    }

    /**
     * Finds the tariff for one or more comma-separated ICO numbers, trying three sources in order.
     * First the remote customer data, if a SAP id is given; then the local institution configs;
     * then the participant directory, which is downloaded again first. The first source that gives
     * an answer wins. Errors in the first two sources are ignored, and the search moves on to the
     * next source.
     */
    public ResponseEntity checkTarifByIco(String ico, String sapid, NevilCCRestApiService nevilCCRestApiService, HttpServletRequest httpServletRequest) {
        if (ServerUtils.isNullOrEmpty(ico)) {
            return new ResponseEntity<>(Collections.singletonMap("error", "IČo musí být zadané"), HttpStatus.BAD_REQUEST);
        }
        // dotaz na zákaznická data NCC
        if (!sapid.isEmpty() && !sapid.equals("null")) {
            try {
                String tarifFromCustomerData = getTarifFromCustomerData(nevilCCRestApiService, sapid);
                if (Objects.nonNull(tarifFromCustomerData)) {
                    return new ResponseEntity<>(Collections.singletonMap("tarif", Collections.singletonList(tarifFromCustomerData)), HttpStatus.OK);
                }
            } catch (Exception e) {
                // ignore;
            }
        }
        // dotaz na tarify v konfiguracích institucí
        try {
            List<Integer> localTarif = new ArrayList<>();
            List<Integer> tarifDeactivated = new ArrayList<>();
            // Any institution tariff below 99 is collected as active. The highest active tariff is
            // returned; if there is none, "99" is returned as a plain string instead of a list.
            // For example, configs with 0, 1 and 99 give ["1"]. A non-numeric tariff throws inside
            // the lambda, which abandons this whole stage, and the search goes on to the
            // participant directory.
            Map<String, String> institutionConfigs = Config.getConfigVariablesByName(Config.getClickboxConfigPath(), "config");
            if (!institutionConfigs.isEmpty()) {
                institutionConfigs.forEach((institutionId, configPath) -> {
                    Path institutionConfig = Paths.get(Config.getServerPath(), configPath);
                    String tarif = Config.getConfigVariable(institutionConfig, "institution", "tarif");
                    if (!ServerUtils.isNullOrEmpty(tarif)) {
                        int tarifInt = Integer.parseInt(tarif);
                        if (tarifInt < 99) {
                            localTarif.add(tarifInt);
                        } else {
                            tarifDeactivated.add(tarifInt);
                        }
                    }
                });
            }
            if (!localTarif.isEmpty()) {
                return new ResponseEntity<>(Collections.singletonMap("tarif", Collections.singletonList(String.valueOf(Collections.max(localTarif)))), HttpStatus.OK);
            } else if (!tarifDeactivated.isEmpty()) {
                return new ResponseEntity<>(Collections.singletonMap("tarif", "99"), HttpStatus.OK);
            }
        } catch (Exception e) {
            // ignore;
        }
        // poslední pokus - kontrola IČO v participant directory
        try {
            DataSource dataSource = ClickboxService.getDataSource(httpServletRequest);
            if (Objects.nonNull(dataSource)) {
                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                // The directory is downloaded and cached again before it is read below, and only
                // when a data source is available. A failed refresh is ignored, and whatever file
                // is already on disk is used.
                new GrinderConnector().downloadParticipantDirectory();
                GrinderConnector.cacheParticipants(repositoryBase);
            }
        } catch (Exception e) {
            // ignore;
        }
        try {
            String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
            Path filePath  = Paths.get(Config.getServerPath(), confPath);
            if (!Files.exists(filePath)) {
                logger.error("checkTarifByIco - nelze ověřit tarif podle IČO - chybí soubor Participant Directory");
                return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                List<Integer> tarifList = new ArrayList<>();
                // Results for each comma-separated ICO are combined, and only the single highest
                // tariff is returned. An empty list means no participant matched.
                String[] icos = ico.split(",");
                for (String s : icos) {
                    tarifList.addAll(getTarifByIco(filePath, s));
                }
                if (tarifList.isEmpty()) {
                    return new ResponseEntity<>(Collections.singletonMap("tarif", tarifList), HttpStatus.OK);
                } else {
                    return new ResponseEntity<>(Collections.singletonMap("tarif", Collections.singletonList(String.valueOf(Collections.max(tarifList)))), HttpStatus.OK);
                }
            }
        } catch (Exception e) {
            logger.error(String.format("checkTarifByIco - chyba při ověření IČO %s (%s)", ico, e.getMessage()));
        }
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Collects the distinct tariff strings of all institutions in the customer data and returns
     * ContractTarif.getHighestTarif of them. Returns null for a non-2xx response, unreadable or
     * empty data, or no tariffs found, and the caller then tries the next source.
     */
    private String getTarifFromCustomerData(NevilCCRestApiService nevilCCRestApiService, String corporateAccountSapId) {
        List<String> tarifs = new ArrayList<>();
        String[] types = {DataType.CLICKBOX.name()};
        ResponseEntity<String> customerData = nevilCCRestApiService.customerData(corporateAccountSapId, types);
        if (customerData.getStatusCode().is2xxSuccessful()) {
            CustomerDataClickbox customerDataClickbox;
            try {
                customerDataClickbox = new Gson().fromJson(customerData.getBody(), CustomerDataClickbox.class);
            } catch (Exception e) {
                logger.error("Chyba v parsování customerData - " + e.getMessage());
                return null;
            }
            if (Objects.isNull(customerDataClickbox)) {
                return null;
            }
            CustomerDataResponse customerDataResponse = customerDataClickbox.getClickbox();
            if (Objects.isNull(customerDataResponse)) {
                return null;
            }
            if (Objects.nonNull(customerDataResponse.getTenants())) {
                customerDataResponse.getTenants().forEach(tenant -> {
                    if (Objects.nonNull(tenant.getLifeInstitutions())) {
                        tenant.getLifeInstitutions().forEach(institution -> {
                            if (!tarifs.contains(institution.getTarifInfo().getTarif())) {
                                tarifs.add(institution.getTarifInfo().getTarif());
                            }
                        });
                    }
                });
            }
        } else {
            return null;
        }
        if (tarifs.isEmpty()) {
            return null;
        }
        return ContractTarif.getHighestTarif(tarifs);
    }

    /**
     * Reads the participant directory XML. With the default wrapper turned off, repeated
     * participant elements map straight to the list. An ICO matches when it appears anywhere
     * inside a participant's ICO text, so a shorter value matches every ICO that contains it.
     * Distinct tariffs below 99 are returned. Tariffs of 99 or more are returned only when no
     * lower tariff matched, and they are not deduplicated. A read error is logged, and whatever
     * was collected so far is returned.
     */
    public static List<Integer> getTarifByIco(Path filePath, String ico) {
        JacksonXmlModule xmlModule = new JacksonXmlModule();
        xmlModule.setDefaultUseWrapper(false);
        XmlMapper xmlMapper = new XmlMapper(xmlModule);
        List<Integer> tarifs = new ArrayList<>();
        List<Integer> tarifDeactivated = new ArrayList<>();
        try {
            Participants deserializedData = xmlMapper.readValue(new BufferedInputStream(Files.newInputStream(filePath)), Participants.class);
            deserializedData.getParticipant().forEach(participant -> {
                if (Objects.nonNull(ico) && !participant.getClickbox().getIco().isEmpty() && participant.getClickbox().getIco().contains(ico)) {
                    Integer tarifValue = Integer.parseInt(participant.getClickbox().getTarif());
                    if (tarifValue < 99) {
                        if (!tarifs.contains(tarifValue)) {
                            tarifs.add(tarifValue);
                        }
                    } else {
                        tarifDeactivated.add(tarifValue);
                    }
                }
            });
        } catch (Exception e) {
            logger.error(String.format("getParticipantByIco - chyba při načtení IČO %s (%s)", ico, e.getMessage()));
        }
        if (tarifs.isEmpty() && !tarifDeactivated.isEmpty()) {
            return tarifDeactivated;
        }
        return tarifs;
    }


    /**
     * Queues one type "O" row for each institution config whose sapid equals the old SAP id, with
     * the institution uid written into the request before each row is serialised. Only one pending
     * "O" row is allowed at a time. Returns 200 even if no institution matched.
     */
    public ResponseEntity addChangeOrganizationToQueue(OrganisationChangeRequest request, HttpServletRequest httpServletRequest, boolean testServer) {
        RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource(httpServletRequest));
        List<Queue> queueAll = repositoryBase.getQueueAll();
        if (queueAll.stream().anyMatch(q -> q.getType().equalsIgnoreCase("O"))) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Požadavek na změnu organizace již probíhá"), HttpStatus.TOO_MANY_REQUESTS);
        }
        if (Objects.isNull(request.getOldsapid())) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Původní SapId je nutné zadat"), HttpStatus.BAD_REQUEST);
        }
        Map<String, String> institutionConfigs = Config.getConfigVariablesByName(Config.getClickboxConfigPath(), "config");
        institutionConfigs.forEach((institutionUid, configPath) -> {
            String sapId = Config.getConfigVariable(Paths.get(Config.getServerPath(), configPath), "institution", "sapid");
            if (Objects.nonNull(sapId) && sapId.equals(request.getOldsapid())) {
                Queue queue = new Queue();
                request.setInstitution(institutionUid);
                queue.setRequest(new Gson().toJson(request).getBytes());
                queue.setType("O");
                repositoryBase.addToQueue(queue);
            }
        });
        return new ResponseEntity<>(HttpStatus.OK);
    }


    /**
     * Saves signature info as JSON in a file named by a random UUID and returns that uid with 201.
     * The client later passes the uid to storeContract, which reads the file and deletes it.
     * createDirectory creates only the last directory, so its parent directories must already
     * exist.
     */
    public ResponseEntity storeSignatureInfo(DataStorageRequestSignatureInfo signatureInfo) {
        Path sigInfoDir = getSignatureInfoDir();
        try {
            if (!Files.exists(sigInfoDir)) {
                Files.createDirectory(sigInfoDir);
            }
            String uid = UUID.randomUUID().toString();
            Files.write(Paths.get(sigInfoDir.toString(), uid), new Gson().toJson(signatureInfo).getBytes(StandardCharsets.UTF_8));
            return new ResponseEntity<>(Collections.singletonMap("uid", uid), HttpStatus.CREATED);
        } catch (Exception e) {
            logger.error("storeSignatureInfo - nelze uložit - " + e.getMessage());
        }
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Both storeSignatureInfo and storeContract use this path, which lies under the server path
     * and is built again on each call from the current Config server path.
     */
    public static Path getSignatureInfoDir() {
        return Paths.get(Config.getServerPath(), "data", "clickbox", "signature_info");
    }



}
