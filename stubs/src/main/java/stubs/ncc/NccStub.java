// Stands in for NevilCC (NCC), the customer centre (ncc.example, staging.ncc.example, /ncc/rest): customers with their
// tenants, LIFE institutions and tariffs (seeded from stubs/data/ncc/customers.json), deposited contracts and tariffs,
// data responses with their zipped attachments, SAP replaces and LIFE activation keys. The state is kept in
// <stubs.state.dir, default stubs/target/state>/ncc (state.json and the deposited files).
package stubs.ncc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import stubs.StubsCertificate;

@RestController
@RequestMapping("/ncc/rest")
public class NccStub {

    static class Customer {
        String sapId;
        String ico;
        String name;
        String replacedBy;
        List<Tenant> tenants = new ArrayList<>();
    }

    static class Tenant {
        String sapId;
        List<LifeInstitution> lifeInstitutions = new ArrayList<>();
    }

    static class LifeInstitution {
        String uid;
        Map<String, String> tarifInfo = new LinkedHashMap<>();
    }

    static class StoredData {
        String id;
        String sapId;
        String dataType;
        String createdAt;
        String metadata;
        String checksum;
        Map<String, String> attachment;
    }

    static class DataResponse {
        String guid;
        String sapId;
        String requestedAt;
        String obtainedAt;
        List<StoredData> storedData = new ArrayList<>();
    }

    static class Deposit {
        String sapId;
        String dataType;
        Map<String, String> dataDetails;
        String metadata;
    }

    static class State {
        List<Customer> customers = new ArrayList<>();
        List<StoredData> storedData = new ArrayList<>();
        List<DataResponse> dataResponses = new ArrayList<>();
        List<Map<String, Object>> activationKeys = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private State state;

    @GetMapping("/status")
    public String status() {
        return "OK";
    }

    @GetMapping(value = "/module-alive", produces = "application/json")
    public synchronized String moduleAlive() throws IOException {
        return gson.toJson(Map.of("alive", true, "customers", state().customers.size(), "timestamp", LocalDateTime.now().toString()));
    }

    @GetMapping(value = "/customer-data/{sapId}", produces = "application/json")
    public synchronized ResponseEntity<String> customerData(@PathVariable String sapId, @RequestParam(defaultValue = "") String types) throws IOException {
        Customer customer = customer(sapId);
        if (Objects.isNull(customer)) {
            return error(HttpStatus.NOT_FOUND, "Zákazník nenalezen: " + sapId);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("corporateAccountSapId", customer.sapId);
        data.put("ico", customer.ico);
        data.put("name", customer.name);
        if (types.isBlank() || Arrays.asList(types.split(",")).contains("CLICKBOX")) {
            data.put("clickbox", Map.of("tenants", customer.tenants));
        }
        return ResponseEntity.ok(gson.toJson(data));
    }

    @GetMapping(value = "/data/{sapId}/{dataType}/snapshots", produces = "application/json")
    public synchronized String snapshots(@PathVariable String sapId, @PathVariable String dataType) throws IOException {
        return gson.toJson(Map.of("storedDataSnapshots", state().storedData.stream()
                .filter(d -> d.sapId.equals(sapId) && d.dataType.equals(dataType)).collect(Collectors.toList())));
    }

    @GetMapping(value = "/data/{sapId}/responses", produces = "application/json")
    public synchronized String dataResponses(@PathVariable String sapId) throws IOException {
        return gson.toJson(Map.of("dataResponses", state().dataResponses.stream().filter(r -> r.sapId.equals(sapId)).collect(Collectors.toList())));
    }

    /** The files of a data response as a ZIP whose entries are named by the stored data ids. */
    @GetMapping(value = "/data/responses/{guid}/attachments")
    public synchronized ResponseEntity<byte[]> attachments(@PathVariable String guid) throws IOException {
        DataResponse response = state().dataResponses.stream().filter(r -> r.guid.equals(guid)).findFirst().orElse(null);
        if (Objects.isNull(response)) {
            return ResponseEntity.notFound().build();
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (StoredData data : response.storedData) {
                out.putNextEntry(new ZipEntry(data.id));
                out.write(Files.readAllBytes(dir().resolve("files").resolve(data.id)));
                out.closeEntry();
            }
        }
        return ResponseEntity.ok().contentType(MediaType.parseMediaType("application/zip")).body(zip.toByteArray());
    }

    @PostMapping(value = "/data/deposit", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = "application/json")
    public ResponseEntity<String> depositFile(@RequestPart("request") String request, @RequestPart("file") MultipartFile file) throws IOException {
        return deposit(gson.fromJson(request, Deposit.class), file.getBytes(), file.getOriginalFilename());
    }

    @PostMapping(value = "/data/deposit", consumes = MediaType.APPLICATION_JSON_VALUE, produces = "application/json")
    public ResponseEntity<String> deposit(@RequestBody String request) throws IOException {
        return deposit(gson.fromJson(request, Deposit.class), null, null);
    }

    @PostMapping(value = "/sap-replaces", produces = "application/json")
    public synchronized String sapReplaces(@RequestBody Map<String, String> request) throws IOException {
        Customer customer = customer(request.get("sapid"));
        Customer replacement = Objects.isNull(customer) ? null : customer(customer.replacedBy);
        return gson.toJson(Map.of("sapReplaces", Objects.isNull(replacement) ? List.of()
                : List.of(Map.of("sapId", replacement.sapId, "ico", replacement.ico))));
    }

    @PostMapping(value = "/life/activation-key", produces = "application/json")
    public synchronized ResponseEntity<String> activationKey(@RequestBody Map<String, Object> request) throws IOException {
        String key = random.ints(16, 0, 36).mapToObj(i -> Character.toString(Character.toUpperCase(Character.forDigit(i, 36))))
                .collect(Collectors.joining()).replaceAll("(.{4})(?!$)", "$1-");
        Map<String, Object> issued = new LinkedHashMap<>(request);
        issued.put("activationKey", key);
        issued.put("status", "ISSUED");
        issued.put("issuedAt", LocalDateTime.now().toString());
        state().activationKeys.add(issued);
        save();
        return ResponseEntity.status(HttpStatus.CREATED).body(gson.toJson(Map.of("activationKey", key)));
    }

    @GetMapping(value = "/life/activation-key/status-report", produces = "application/json")
    public synchronized String activationKeyStatusReport() throws IOException {
        Map<Object, Long> counts = state().activationKeys.stream().collect(Collectors.groupingBy(k -> k.get("status"), Collectors.counting()));
        return gson.toJson(Map.of("statuses", counts, "activationKeys", state().activationKeys));
    }

    private synchronized ResponseEntity<String> deposit(Deposit deposit, byte[] file, String fileName) throws IOException {
        Customer customer = customer(deposit.sapId);
        deposit.dataDetails = Objects.requireNonNullElse(deposit.dataDetails, new LinkedHashMap<>());
        if (Objects.isNull(customer) || Objects.isNull(deposit.dataType)) {
            return error(HttpStatus.NOT_FOUND, "Zákazník nenalezen: " + deposit.sapId);
        }
        if (Objects.nonNull(file) && !HexFormat.of().formatHex(sha256(file)).equalsIgnoreCase(String.valueOf(deposit.dataDetails.get("checksum")))) {
            return error(HttpStatus.BAD_REQUEST, "Kontrolní součet souboru nesouhlasí");
        }
        if (deposit.dataType.equals("CLICKBOX_TARIF")) {
            String failure = applyTarif(customer, deposit.metadata);
            if (Objects.nonNull(failure)) {
                return error(HttpStatus.BAD_REQUEST, failure);
            }
        }
        StoredData data = new StoredData();
        data.id = UUID.randomUUID().toString();
        data.sapId = customer.sapId;
        data.dataType = deposit.dataType;
        data.createdAt = LocalDateTime.now().toString();
        data.metadata = deposit.metadata;
        data.checksum = deposit.dataDetails.get("checksum");
        data.attachment = Map.of("name", Objects.requireNonNullElse(deposit.dataDetails.get("name"), Objects.requireNonNullElse(fileName, data.id)));
        state().storedData.add(data);
        if (Objects.nonNull(file)) {
            Files.createDirectories(dir().resolve("files"));
            Files.write(dir().resolve("files").resolve(data.id), file);
            DataResponse response = new DataResponse();
            response.guid = UUID.randomUUID().toString();
            response.sapId = customer.sapId;
            response.requestedAt = data.createdAt;
            response.obtainedAt = data.createdAt;
            response.storedData.add(data);
            state.dataResponses.add(response);
        }
        save();
        return ResponseEntity.status(HttpStatus.CREATED).body(gson.toJson(Map.of("id", data.id)));
    }

    /** A tariff deposit (metadata: Base64 of a DataStorageRequest) creates or changes the LIFE institution's tariff. */
    private String applyTarif(Customer customer, String metadata) {
        Map<String, Object> request;
        try {
            request = gson.fromJson(new String(Base64.getDecoder().decode(metadata), StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() { }.getType());
        } catch (Exception e) {
            return "Chybná metadata tarifu";
        }
        String tenantSapId = String.valueOf(request.get("tenantSapId"));
        String uid = String.valueOf(request.get("lifeInstitutionUid"));
        boolean create = "CREATE".equals(request.get("action"));
        Tenant tenant = customer.tenants.stream().filter(t -> t.sapId.equals(tenantSapId)).findFirst().orElse(null);
        if (Objects.isNull(tenant) && create) {
            tenant = new Tenant();
            tenant.sapId = tenantSapId;
            customer.tenants.add(tenant);
        }
        LifeInstitution institution = Objects.isNull(tenant) ? null
                : tenant.lifeInstitutions.stream().filter(i -> i.uid.equals(uid)).findFirst().orElse(null);
        if (Objects.isNull(institution) && create && Objects.nonNull(tenant)) {
            institution = new LifeInstitution();
            institution.uid = uid;
            tenant.lifeInstitutions.add(institution);
        }
        if (Objects.isNull(institution)) {
            return "Instituce nenalezena: " + uid;
        }
        institution.tarifInfo.put("tarif", String.valueOf(request.get("tarif")));
        return null;
    }

    private Customer customer(String sapId) throws IOException {
        return state().customers.stream().filter(c -> c.sapId.equals(sapId)).findFirst().orElse(null);
    }

    private State state() throws IOException {
        if (Objects.isNull(state)) {
            Path saved = dir().resolve("state.json");
            if (Files.exists(saved)) {
                state = gson.fromJson(Files.readString(saved), State.class);
            } else {
                state = new State();
                state.customers = gson.fromJson(Files.readString(StubsCertificate.stubsDir().resolve("data/ncc/customers.json")),
                        new TypeToken<List<Customer>>() { }.getType());
            }
        }
        return state;
    }

    private void save() throws IOException {
        Files.createDirectories(dir());
        Files.writeString(dir().resolve("state.json"), gson.toJson(state));
    }

    private static Path dir() {
        return Paths.get(System.getProperty("stubs.state.dir", StubsCertificate.stubsDir().resolve("target/state").toString()), "ncc");
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ResponseEntity<String> error(HttpStatus status, String text) {
        return ResponseEntity.status(status).body(gson.toJson(Map.of("error", text)));
    }
}
