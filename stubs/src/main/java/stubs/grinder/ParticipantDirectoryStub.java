// Stands in for the participant directory (Grinder, participant-directory.example): it answers the directory of the
// institutions the secure-mail stand-in knows, with their clickbox properties (Participants/Participant/Clickbox),
// and counts its version up whenever the directory changes.
package stubs.grinder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

import stubs.securemail.SecureMailStore;
import stubs.securemail.SecureMailStore.Institution;

@RestController
@RequestMapping("/HCS.MedConnect-CGMCZ/ParticipantDirectory")
public class ParticipantDirectoryStub {

    private static final List<String> PROPERTIES = Arrays.asList("ico", "icp", "icz", "zarizeni", "pracoviste", "tarif", "version", "delivery");

    private final SecureMailStore store;
    private String directory = "";
    private long version;

    public ParticipantDirectoryStub(SecureMailStore store) {
        this.store = store;
    }

    @GetMapping(value = "/Update/", produces = "text/xml;charset=UTF-8")
    public synchronized byte[] update() {
        build();
        return directory.getBytes(StandardCharsets.UTF_8);
    }

    @PostMapping(value = "/Refresh/", produces = "application/json")
    public synchronized Map<String, Long> refresh() {
        build();
        return Map.of("version", version);
    }

    @GetMapping(value = "/Version/", produces = "application/json")
    public synchronized Map<String, Long> version() {
        build();
        return Map.of("version", version);
    }

    private void build() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Participants>\n");
        store.institutionProperties().entrySet().stream()
                .sorted(Comparator.comparing(e -> e.getKey().uid))
                .forEach(e -> {
                    Institution institution = e.getKey();
                    xml.append("  <Participant>\n    <Clickbox>\n").append(element("cgmnumber", institution.cgmNumber))
                            .append(element("email", institution.email)).append(element("vxinstitutionuid", institution.uid));
                    PROPERTIES.forEach(name -> e.getValue().stream().filter(p -> name.equalsIgnoreCase(String.valueOf(p.get("property"))))
                            .forEach(p -> Arrays.stream(String.valueOf(p.get("value")).replaceAll("[\\[\\]]", "").trim().split("\\s*(,\\s*)+"))
                                    .forEach(value -> xml.append(element(name, value)))));
                    xml.append("    </Clickbox>\n  </Participant>\n");
                });
        String built = xml.append("</Participants>\n").toString();
        if (!built.equals(directory)) {
            directory = built;
            version++;
        }
    }

    private static String element(String name, String value) {
        return Objects.isNull(value) ? "" : String.format("      <%s>%s</%s>\n", name, HtmlUtils.htmlEscape(value, "UTF-8"), name);
    }
}
