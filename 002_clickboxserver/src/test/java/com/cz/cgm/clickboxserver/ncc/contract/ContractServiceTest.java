/*
 * Drives ContractService directly against the server root's PostgreSQL database and the NCC REST
 * service started by StubsApplication. A header set and a mock servlet request carry the AIS URL
 * and type from ServerRoot. The tests cover contract PDF generation and its handling of < > and &,
 * and storing a signed contract and fetching it back through the contract cache. They also queue
 * tarif and organisation changes, where a repeat of a still-queued request must get 429. setUp
 * must fill the headers before copying them into the request and before building the
 * RepositoryBase from that request.
 */
package com.cz.cgm.clickboxserver.ncc.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestAction;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfo;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.ncc.dto.ContractRequestDto;
import com.cz.cgm.clickboxserver.ncc.dto.OrganisationChangeRequest;
import com.cz.cgm.clickboxserver.repository.dto.ContractsAttachments;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import stubs.StubsApplication;

/** ContractService as ClickboxController calls it, against PostgreSQL of the server root and the NCC stand-in. */
class ContractServiceTest {

    /**
     * One service instance, header set and request are shared by all tests and are never reset
     * between them.
     */
    private static final ContractService contractService = new ContractService();
    private static final HttpHeaders headers = new HttpHeaders();
    private static final MockHttpServletRequest request = new MockHttpServletRequest();
    private static RepositoryBase repositoryBase;

    @BeforeAll
    static void setUp() throws Exception {
        ServerRoot.prepare();
        StubsApplication.startOnce();
        headers.set("X-CGM-AISURL", ServerRoot.AIS_URL);
        headers.set("X-CGM-AISTYPE", ServerRoot.AIS_TYPE);
        // Only the first value of each header is copied. ClickboxService.getDataSource receives
        // this request, so the headers must already be present.
        headers.forEach((k, v) -> request.addHeader(k, v.get(0)));
        repositoryBase = new RepositoryBase(ClickboxService.getDataSource(request));
    }

    private static ContractRequestDto contractRequest(String ico, String tarif) {
        ContractRequestDto dto = new ContractRequestDto();
        dto.setIco(ico);
        // The name contains <, > and &, so the PDF test can check these characters survive
        // generation.
        dto.setNazev("Ordinace <Novák> & syn");
        dto.setSidlo("Brno");
        dto.setEmailRegistracni("ordinace@example.invalid");
        dto.setTarif(tarif);
        dto.setCena("0 Kč");
        dto.setPodpisUzivatelCN("MUDr. Jan Novák");
        return dto;
    }

    @Test
    void contractNewIsPdfAWithIco() throws Exception {
        // Tarif 1 yields 201 CREATED with the PDF bytes as the body.
        ResponseEntity<byte[]> response = contractService.callCreateContract(contractRequest("27082440", "1"));
        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        try (PDDocument pdf = PDDocument.load(response.getBody())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("27082440"), text);
            assertTrue(text.contains("Ordinace <Novák> & syn"), text);
            // The PDF/A checks are a non-empty list of output intents and pdfaid:part in the XMP
            // metadata.
            assertFalse(pdf.getDocumentCatalog().getOutputIntents().isEmpty());
            assertTrue(new String(pdf.getDocumentCatalog().getMetadata().toByteArray()).contains("pdfaid:part"));
        }
        // A tarif of -1 is answered with 400 BAD_REQUEST and no PDF.
        assertEquals(HttpStatus.BAD_REQUEST, contractService.callCreateContract(contractRequest("27082440", "-1")).getStatusCode());
    }

    @Test
    void contractNewKeepsAmpersandAndLessThanOfEveryField() throws Exception {
        // Every free-text field gets & or < >. The loop below then requires each value to appear
        // verbatim in the extracted PDF text.
        ContractRequestDto dto = contractRequest("27082440", "1");
        dto.setEmailRegistracni("novak&syn@example.invalid");
        dto.setCena("500 Kč <bez DPH>");
        dto.setPodpisPoskytovatel("Novák & syn");
        dto.setPodpisUzivatelSN("0A<1B>");
        ResponseEntity<byte[]> response = contractService.callCreateContract(dto);
        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        try (PDDocument pdf = PDDocument.load(response.getBody())) {
            String text = new PDFTextStripper().getText(pdf);
            for (String value : Arrays.asList("novak&syn@example.invalid", "500 Kč <bez DPH>", "Novák & syn", "0A<1B>")) {
                assertTrue(text.contains(value), text);
            }
        }
    }

    @Test
    void uploadedContractIsFetchedBackIntoContracts() throws Exception {
        NevilCCRestApiService ncc = new NevilCCRestApiService(true, "", ClickboxService.createRestTemplate(""), false);
        String sapId = "1000100"; // zákazník NCC (stubs/data/ncc/customers.json)
        FetchDataRequest fetchDataRequest = new FetchDataRequest();
        fetchDataRequest.setSapId(sapId);
        // Guids already cached before the upload are remembered. The later fetch can then isolate
        // the one new contract even if earlier runs left contracts for this sapId.
        List<String> cached = fetchContracts(ncc, fetchDataRequest).stream().map(ContractsAttachments::getGuid).collect(Collectors.toList());
        // The row count before the upload, for the plus-one check at the end.
        int contracts = repositoryBase.getContractsBySapId(sapId).size();
        DataStorageRequestSignatureInfo signatureInfo = new DataStorageRequestSignatureInfo();
        signatureInfo.setSerial("0A1B");
        // storeSignatureInfo answers with a map whose uid names a file in the signature-info
        // directory. storeContract gets that uid and must delete the file.
        String uid = ((Map<String, String>) contractService.storeSignatureInfo(signatureInfo).getBody()).get("uid");
        byte[] pdf = contractService.callCreateContract(contractRequest("12345679", "1")).getBody();

        // The PDF generated just above is uploaded as multipart file smlouva.pdf for this sapId
        // and ico.
        ResponseEntity stored = contractService.storeContract(ncc, new MockMultipartFile("file", "smlouva.pdf", "application/pdf", pdf),
                sapId, "12345679", uid, request, true);
        assertEquals(HttpStatus.CREATED, stored.getStatusCode());
        assertFalse(Files.exists(ContractService.getSignatureInfoDir().resolve(uid)));

        List<ContractsAttachments> fetched = fetchContracts(ncc, fetchDataRequest).stream()
                .filter(c -> !cached.contains(c.getGuid())).collect(Collectors.toList());
        // Exactly one guid is new after the upload, and it carries the ico of the uploaded
        // contract.
        assertEquals(1, fetched.size());
        assertEquals("12345679", fetched.get(0).getIco());
        // storeContract also adds one contracts row for the sapId, so the count grows from n to n
        // + 1.
        assertEquals(contracts + 1, repositoryBase.getContractsBySapId(sapId).size());
    }

    private List<ContractsAttachments> fetchContracts(NevilCCRestApiService ncc, FetchDataRequest fetchDataRequest) {
        // fetchContractCache must answer 200 with a map whose contracts key holds the cached
        // attachments.
        ResponseEntity response = contractService.fetchContractCache(ncc, fetchDataRequest, headers, request, true);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        return ((Map<String, List<ContractsAttachments>>) response.getBody()).get("contracts");
    }

    private static List<Queue> queued(String type) {
        // Filters all queue rows by their type letter: T for tarif changes, O for organisation
        // changes in the tests below.
        return repositoryBase.getQueueAll().stream().filter(q -> q.getType().equals(type)).collect(Collectors.toList());
    }

    private static String institution(String sapId) {
        // Writes a default institution config entry for sapId under a random uid and returns the
        // uid. Callers remove it with removeInstitutionFromClickboxConfigFile. The cgm number is
        // 0139 followed by the nanoTime remainder below 10000000; for example, 1234567 gives
        // 01391234567.
        String uid = UUID.randomUUID().toString();
        Config.createInstitutionDefaultConfigFile(sapId, "0139" + (System.nanoTime() % 10000000), uid, "key", "inst@example.invalid",
                "cs", "1", null, null, "1");
        return uid;
    }

    @Test
    void tarifChangeIsQueuedOnce() {
        // T rows left from earlier runs are deleted first, so the count of exactly one below sees
        // only this request.
        queued("T").forEach(q -> repositoryBase.deleteFromQueue(q.getId()));
        DataStorageRequest tarifRequest = new DataStorageRequest();
        tarifRequest.setAction(DataStorageRequestAction.CREATE);
        tarifRequest.setCorporateAccountSapId("1000123");
        tarifRequest.setTarif("1");
        assertEquals(HttpStatus.OK, contractService.addContractTarifToQueue(tarifRequest, headers, request, true).getStatusCode());
        List<Queue> queued = queued("T");
        assertEquals(1, queued.size());
        // In the queued JSON, the corporate account sapId appears under the key tenantSapId.
        assertTrue(new String(queued.get(0).getRequest()).contains("\"tenantSapId\":\"1000123\""));
        // druhý požadavek čeká, dokud plánovač první nezpracuje
        assertEquals(HttpStatus.TOO_MANY_REQUESTS, contractService.addContractTarifToQueue(tarifRequest, headers, request, true).getStatusCode());
        // The queued row is deleted at the end, and the deletion at the start covers runs that
        // failed before reaching this point.
        repositoryBase.deleteFromQueue(queued.get(0).getId());
    }

    @Test
    void organisationChangeIsQueuedForInstitutionOfOldSapId() {
        queued("O").forEach(q -> repositoryBase.deleteFromQueue(q.getId()));
        // nanoTime as the old sapId keeps this institution's config entry apart from others.
        String sapId = String.valueOf(System.nanoTime());
        String uid = institution(sapId);
        try {
            OrganisationChangeRequest change = new OrganisationChangeRequest();
            change.setOldsapid(sapId);
            change.setNewsapid("1000400");
            assertEquals(HttpStatus.OK, contractService.addChangeOrganizationToQueue(change, request, true).getStatusCode());
            List<Queue> queued = queued("O");
            assertEquals(1, queued.size());
            // The service finds the institution configured for the old sapId and writes its uid
            // into the queued JSON as institution.
            assertTrue(new String(queued.get(0).getRequest()).contains("\"institution\":\"" + uid + "\""));
            assertEquals(HttpStatus.TOO_MANY_REQUESTS, contractService.addChangeOrganizationToQueue(change, request, true).getStatusCode());
            repositoryBase.deleteFromQueue(queued.get(0).getId());
        } finally {
            // The config entry is removed even if an assert fails, so institutions do not pile up
            // in the clickbox config.
            Config.removeInstitutionFromClickboxConfigFile(uid);
        }
    }

    @Test
    void tarifCheckOfInstitution() {
        String uid = institution("1000123");
        try {
            ResponseEntity response = contractService.checkTarif(uid);
            assertEquals(HttpStatus.OK, response.getStatusCode());
            // For this institution the body is a one-key map listing tarifs 0, 1 and 11.
            assertEquals(Collections.singletonMap("tarif", Arrays.asList("0", "1", "11")), response.getBody());
        } finally {
            Config.removeInstitutionFromClickboxConfigFile(uid);
        }
        // Once the institution is gone from the config, the same uid gets 400 BAD_REQUEST.
        assertEquals(HttpStatus.BAD_REQUEST, contractService.checkTarif(uid).getStatusCode());
    }
}
