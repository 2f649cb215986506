// Stand-in servers for CgmTSMan, all on one loopback port: the NCC token service (/ncc/token), the
// eRepository (/erepository/...) and the timestamp service (/tsa). Settings are JVM settings:
// stubs.port, stubs.nccKeys (ASW key = SAP id,module codes), stubs.tokenMinutes (token lifetime),
// stubs.repository (folder of <repository>/<fileId>.<extension>), stubs.tsaDays (TSA certificate validity).
package stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServers {
    private final Algorithm nccAlgorithm = Algorithm.HMAC256(UUID.randomUUID().toString());
    private final Map<String, String> nccTokens = new ConcurrentHashMap<>();
    /** Tokens issued so far; a token's id is its number. */
    private final AtomicInteger nccIssued = new AtomicInteger();
    private final Path repositoryFolder = Path.of(System.getProperty("stubs.repository", "stubs/erepository"));
    /** eRepository metadata by "repository/fileId"; the file's extension is kept in it too. */
    private final Map<String, JSONObject> repositoryFiles = new TreeMap<>();
    private final TimeStampResponseGenerator tsaGenerator;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        StandInServers servers = new StandInServers(Integer.getInteger("stubs.port", 8090));
        System.out.println("Stand-in servers at " + servers.getUrl());
    }

    public StandInServers(int port) throws Exception {
        tsaGenerator = new TimeStampResponseGenerator(createTsa(Integer.getInteger("stubs.tsaDays", 365)), TSPAlgorithms.ALLOWED);
        if (Files.isDirectory(repositoryFolder)) {
            try (Stream<Path> files = Files.walk(repositoryFolder, 2)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    String name = file.getFileName().toString();
                    JSONObject metadata = new JSONObject().put("repository", file.getParent().getFileName().toString())
                            .put("fileId", name.substring(0, name.lastIndexOf('.'))).put("fileExtension", name.substring(name.lastIndexOf('.') + 1))
                            .put("signatureState", "Unknown");
                    repositoryFiles.put(metadata.getString("repository") + "/" + metadata.getString("fileId"), metadata);
                });
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ncc/token", exchange -> handle(exchange, this::ncc));
        server.createContext("/erepository/", exchange -> handle(exchange, this::eRepository));
        server.createContext("/tsa", exchange -> handle(exchange, this::tsa));
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        Object answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    /** Answers 200 with the handler's result, or the status that an Answer carries. */
    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        Object result;
        try {
            result = handler.answer(exchange, exchange.getRequestBody().readAllBytes());
        } catch (Answer answer) {
            status = answer.status;
            result = answer.getMessage();
        } catch (Exception e) {
            status = 500;
            result = e.toString();
        }
        byte[] bytes = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", result instanceof byte[] ? "application/timestamp-reply"
                : result instanceof String ? "text/plain;charset=UTF-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Answer extends Exception {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private String ncc(HttpExchange exchange, byte[] body) throws Exception {
        String aswKey = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("aswKey");
        boolean newToken = String.valueOf(exchange.getRequestURI().getQuery()).contains("newToken=true");
        System.out.println("ncc token|aswKey=" + aswKey + "|newToken=" + newToken);
        Properties keys = new Properties();
        try (Reader reader = new FileReader(System.getProperty("stubs.nccKeys", "stubs/ncc-keys.properties"))) {
            keys.load(reader);
        }
        if (!keys.containsKey(aswKey)) {
            throw new Answer(403, "ASW key " + aswKey + " is not known");
        }
        String token = nccTokens.get(aswKey);
        if (newToken || token == null || JWT.decode(token).getExpiresAtAsInstant().isBefore(Instant.now())) {
            String[] tenant = keys.getProperty(aswKey).split(",");
            List<Map<String, String>> modules = new ArrayList<>();
            for (int i = 1; i < tenant.length; i++) {
                modules.add(Map.of("code", tenant[i].trim()));
            }
            token = JWT.create().withSubject(aswKey).withJWTId(String.valueOf(nccIssued.incrementAndGet()))
                    .withExpiresAt(Instant.now().plusSeconds(60L * Integer.getInteger("stubs.tokenMinutes", 120)))
                    .withClaim("tenant", Map.of("sapId", tenant[0].trim(), "modules", modules)).sign(nccAlgorithm);
            nccTokens.put(aswKey, token);
        }
        return token;
    }

    private synchronized Object eRepository(HttpExchange exchange, byte[] body) throws Exception {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        System.out.println("erepository " + call + "|X-CGM-AISTYPE=" + exchange.getRequestHeaders().getFirst("X-CGM-AISTYPE")
                + "|X-CGM-AISURL=" + exchange.getRequestHeaders().getFirst("X-CGM-AISURL"));
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (call.equals("POST /erepository/metadata/list")) {
            Map<String, String> query = new TreeMap<>();
            for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
                query.put(parameter.split("=")[0], parameter.split("=")[1]);
            }
            String from = request.optString("signatureExpirationFrom", null);
            String to = request.optString("signatureExpirationTo", null);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject metadata : repositoryFiles.values()) {
                String expiration = metadata.optString("signatureExpiration", null);
                if (metadata.getString("repository").equals(request.optString("repository"))
                        && metadata.getString("signatureState").equals(request.optString("signatureStateInclude", metadata.getString("signatureState")))
                        && (from == null || expiration != null && !LocalDateTime.parse(expiration).isBefore(LocalDateTime.parse(from)))
                        && (to == null || expiration != null && LocalDateTime.parse(expiration).isBefore(LocalDateTime.parse(to)))) {
                    found.add(metadata);
                }
            }
            int pageSize = Integer.parseInt(query.get("pageSize"));
            int first = Math.min(found.size(), pageSize * Integer.parseInt(query.get("pageIndex")));
            return new JSONArray(found.subList(first, Math.min(found.size(), first + pageSize)));
        }
        JSONObject update = request.optJSONObject("metadata", request);
        JSONObject metadata = repositoryFiles.get(update.optString("repository") + "/" + update.optString("fileId"));
        Path file = metadata == null ? null : repositoryFolder.resolve(metadata.getString("repository"))
                .resolve(metadata.getString("fileId") + "." + metadata.getString("fileExtension"));
        if (file == null || call.equals("POST /erepository/file") && !Files.exists(file)) {
            throw new Answer(404, "Soubor " + update.optString("repository") + "/" + update.optString("fileId") + " nebyl nalezen");
        }
        switch (call) {
            case "POST /erepository/file":
                return new JSONObject().put("repository", metadata.get("repository")).put("fileId", metadata.get("fileId"))
                        .put("fileExtension", metadata.get("fileExtension"))
                        .put("fileContent", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
            case "PUT /erepository/file":
                Files.write(file, Base64.getDecoder().decode(request.getString("fileContent")));
            case "PUT /erepository/metadata":
                metadata.put("signatureState", update.getString("signatureState")).put("signatureExpiration", update.opt("signatureExpiration"));
                return metadata;
            default:
                throw new Answer(404, "No such call: " + call);
        }
    }

    private byte[] tsa(HttpExchange exchange, byte[] body) throws Exception {
        System.out.println("tsa request|Authorization " + (exchange.getRequestHeaders().containsKey("Authorization") ? "present" : "missing"));
        if (!exchange.getRequestHeaders().containsKey("Authorization")) {
            throw new Answer(401, "Authorization required");
        }
        return tsaGenerator.generate(new TimeStampRequest(body), new BigInteger(64, new SecureRandom()), new Date()).getEncoded();
    }

    /** A time-stamp token generator whose key and self-signed certificate are made here. */
    private static TimeStampTokenGenerator createTsa(int validityDays) throws Exception {
        KeyPair keyPair = createKeyPair();
        X509CertificateHolder certificate = createCertificate("CN=Stand-in TSA", keyPair, validityDays);
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        generator.addCertificates(new CollectionStore<>(List.of(certificate)));
        return generator;
    }

    public static KeyPair createKeyPair() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        return keyPairGenerator.generateKeyPair();
    }

    /** A self-signed certificate for time-stamping, valid from now for the given days. */
    public static X509CertificateHolder createCertificate(String subject, KeyPair keyPair, int validityDays) throws Exception {
        X500Name name = new X500Name(subject);
        Date from = new Date();
        return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(from.getTime()), from,
                new Date(from.getTime() + validityDays * 86400000L), name, keyPair.getPublic())
                .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
    }
}
