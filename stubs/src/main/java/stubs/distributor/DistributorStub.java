// Stands in for the distributor (distributor.example): the versions of a product's files and the files themselves,
// kept in stubs/data/distributor/<productCode>/<code>/<version>.json.
package stubs.distributor;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import stubs.StubsCertificate;

@RestController
public class DistributorStub {

    private static final String NAME = "[A-Za-z0-9_]+";

    @GetMapping(value = "/distributor/rest/versions", produces = "application/json")
    public ResponseEntity<String> versions(@RequestParam String productCode) throws IOException {
        Path product = root().resolve(productCode);
        if (!productCode.matches(NAME) || !Files.isDirectory(product)) {
            return ResponseEntity.notFound().build();
        }
        try (Stream<Path> files = Files.walk(product, 2)) {
            List<Map<String, String>> versions = files.filter(f -> f.getFileName().toString().endsWith(".json"))
                    .map(f -> Map.of("code", f.getParent().getFileName().toString(), "version", f.getFileName().toString().replace(".json", "")))
                    .collect(Collectors.toList());
            return ResponseEntity.ok(new Gson().toJson(versions));
        }
    }

    @GetMapping(value = "/distributor/rest/version")
    public ResponseEntity<byte[]> version(@RequestParam String code, @RequestParam String version) throws IOException {
        if (code.matches(NAME) && version.matches(NAME)) {
            try (Stream<Path> products = Files.list(root())) {
                Path file = products.map(p -> p.resolve(code).resolve(version + ".json")).filter(Files::exists).findFirst().orElse(null);
                if (file != null) {
                    return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(Files.readAllBytes(file));
                }
            }
        }
        return ResponseEntity.notFound().build();
    }

    private static Path root() {
        return StubsCertificate.stubsDir().resolve("data/distributor");
    }
}
