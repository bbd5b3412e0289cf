// Stands in for ARES, the Czech business register: its REST service (ares.gov.cz, ekonomicke-subjekty) and its
// legacy XML service (wwwinfo.mfcr.cz, darv_bas.cgi), over the companies kept in stubs/data/ares/companies.json.
package stubs.ares;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

import stubs.StubsCertificate;

@RestController
public class AresStub {

    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<are:Ares_odpovedi xmlns:are=\"http://wwwinfo.mfcr.cz/ares/xml_doc/schemas/ares/ares_answer_basic/v_1.0.3\""
            + " xmlns:D=\"http://wwwinfo.mfcr.cz/ares/xml_doc/schemas/ares/ares_datatypes/v_1.0.3\""
            + " odpoved_datum_cas=\"%s\" odpoved_pocet=\"1\" odpoved_typ=\"Basic\" vystup_format=\"XML\">\n<are:Odpoved>\n";

    @GetMapping(value = "/ekonomicke-subjekty-v-be/rest/ekonomicke-subjekty/{ico}", produces = "application/json")
    public ResponseEntity<String> subject(@PathVariable String ico) throws IOException {
        if (!isValidIco(ico)) {
            return error(HttpStatus.BAD_REQUEST, "CHYBA_VSTUPU", "Neplatné IČO: " + ico);
        }
        // Only the companies listed in stubs/data/ares/companies.json can be found. Any other IČO
        // that passes the check gets 404 here, even though the real register knows it.
        JsonObject company = find(ico);
        if (Objects.isNull(company)) {
            return error(HttpStatus.NOT_FOUND, "NENALEZENO", "Ekonomický subjekt nebyl nalezen.");
        }
        return ResponseEntity.ok(company.toString());
    }

    @GetMapping(value = "/cgi-bin/ares/darv_bas.cgi", produces = "text/xml;charset=UTF-8")
    public String basic(@RequestParam String ico) throws IOException {
        StringBuilder xml = new StringBuilder(String.format(XML_HEAD, LocalDateTime.now().withNano(0)));
        JsonObject company = isValidIco(ico) ? find(ico) : null;
        if (Objects.isNull(company)) {
            xml.append("<D:PZA>0</D:PZA>\n<D:E><D:EK>").append(isValidIco(ico) ? "1</D:EK><D:ET>Chyba 71 - nenalezeno"
                    : "2</D:EK><D:ET>Chyba 23 - chybný formát IČO").append("</D:ET></D:E>\n");
        } else {
            JsonObject seat = company.getAsJsonObject("sidlo");
            xml.append("<D:PZA>1</D:PZA>\n<D:VBAS>\n").append(element("ICO", company.get("ico")))
                    .append(element("DIC", company.get("dic"))).append(element("OF", company.get("obchodniJmeno")))
                    .append(element("DV", company.get("datumVzniku")))
                    .append("<D:PF>").append(element("KPF", company.get("pravniForma"))).append("</D:PF>\n<D:AA>\n")
                    .append(element("NS", seat.get("nazevStatu"))).append(element("N", seat.get("nazevObce")))
                    .append(element("NU", seat.get("nazevUlice"))).append(element("CD", seat.get("cisloDomovni")))
                    .append(element("CO", seat.get("cisloOrientacni"))).append(element("PSC", seat.get("psc")))
                    .append(element("AT", seat.get("textovaAdresa"))).append("</D:AA>\n</D:VBAS>\n");
        }
        return xml.append("</are:Odpoved>\n</are:Ares_odpovedi>\n").toString();
    }

    /** The register's rule: 8 digits, the last one the mod-11 check digit of the first seven (weights 8..2). */
    static boolean isValidIco(String ico) {
        if (Objects.isNull(ico) || !ico.matches("\\d{8}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += (ico.charAt(i) - '0') * (8 - i);
        }
        return (11 - sum % 11) % 10 == ico.charAt(7) - '0';
    }

    private static JsonObject find(String ico) throws IOException {
        String data = Files.readString(StubsCertificate.stubsDir().resolve("data/ares/companies.json"), StandardCharsets.UTF_8);
        for (JsonElement company : new Gson().fromJson(data, JsonArray.class)) {
            if (company.getAsJsonObject().get("ico").getAsString().equals(ico)) {
                return company.getAsJsonObject();
            }
        }
        return null;
    }

    private static String element(String name, JsonElement value) {
        return Objects.isNull(value) ? "" : String.format("<D:%s>%s</D:%s>\n", name, HtmlUtils.htmlEscape(value.getAsString(), "UTF-8"), name);
    }

    private static ResponseEntity<String> error(HttpStatus status, String code, String text) {
        return ResponseEntity.status(status).body(new Gson().toJson(Map.of("kod", code, "popis", text)));
    }
}
