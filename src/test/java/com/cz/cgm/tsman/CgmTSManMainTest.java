package com.cz.cgm.tsman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cz.cgm.tsman.common.Configuration;
import com.cz.cgm.tsman.common.Utils;
import com.cz.cgm.tsman.erepository.FileSignatureState;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.cz.cgm.tsman.erepository.dto.MetadataFilterDto;
import com.cz.cgm.tsman.erepository.service.ERepositoryService;
import com.cz.cgm.tsman.erepository.timestamp.PdfDocumentExtender;
import com.cz.cgm.tsman.erepository.timestamp.TokenTimestampCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.util.CollectionStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.http.HttpHeaders;

import stubs.StandInServers;

public class CgmTSManMainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path eParafa;
    private StandInServers servers;
    private CgmTSManMain main;
    private X509CertificateHolder signingCertificate;

    @Before
    public void start() throws Exception {
        // Each test gets its own home folder under the JUnit temporary folder.
        System.setProperty("cgmtsman.home", folder.newFolder("home").getPath());
        System.setProperty("stubs.repository", folder.getRoot().getPath() + "/repository");
        System.setProperty("stubs.tsaDays", "10");
        eParafa = Files.createDirectories(Path.of(System.getProperty("stubs.repository"), "eParafa"));
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(eParafa.resolve("unsigned.pdf").toFile());
        }
        Files.copy(eParafa.resolve("unsigned.pdf"), eParafa.resolve("removed.pdf"));
        // Holds plain text, so the analysis can't read it as a PDF.
        Files.writeString(eParafa.resolve("text.pdf"), "no PDF");
        signWithoutTimestamp();
        servers = new StandInServers(0);
        new PdfDocumentExtender().extendPdfSignature(servers.getUrl() + "/tsa", new TokenTimestampCredential("token", ""),
                eParafa.resolve("unsigned.pdf").toString(), eParafa.resolve("stamped.pdf").toString());
        servers.stop();
        servers = new StandInServers(0);
        System.setProperty("cgmtsman.nccUrl", servers.getUrl() + "/ncc/token");
        System.setProperty("cgmtsman.erepositoryUrl", servers.getUrl() + "/erepository");
        System.setProperty("cgmtsman.restampingUrl", servers.getUrl() + "/tsa");
        Files.delete(eParafa.resolve("removed.pdf"));
        Utils.clearWorkingDirectories();
        // The single database's AIS JSON has a type and a URL but no aswKey, aswSerial or lsmClid;
        // the second test adds these through updateAisInfo.
        main = new CgmTSManMain(() -> Map.of("db1", "{\"aisType\":\"A\",\"aisUrl\":\"u\"}"));
    }

    @After
    public void stop() {
        // The application is closed before the servers it talks to are stopped.
        main.close();
        servers.stop();
    }

    /**
     * Writes signed.pdf: a copy of unsigned.pdf with one detached CMS signature and no timestamp,
     * made with a certificate valid for 5 days that is kept in signingCertificate for the first
     * test.
     */
    private void signWithoutTimestamp() throws Exception {
        KeyPair keyPair = StandInServers.createKeyPair();
        signingCertificate = StandInServers.createCertificate("CN=Signer", keyPair, 5);
        File signed = eParafa.resolve("signed.pdf").toFile();
        Files.copy(eParafa.resolve("unsigned.pdf"), signed.toPath());
        try (PDDocument document = PDDocument.load(signed)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            document.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), signingCertificate));
                    generator.addCertificates(new CollectionStore<>(List.of(signingCertificate)));
                    // false leaves the signed bytes out of the CMS structure, as the detached
                    // subfilter set above requires.
                    return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
                } catch (Exception e) {
                    // The signing callback may only throw IOException, so checked BouncyCastle
                    // failures are wrapped.
                    throw new RuntimeException(e);
                }
            });
            // The signature is appended to the same file that was loaded, as an incremental
            // update.
            document.saveIncremental(new FileOutputStream(signed));
        }
    }

    private List<FileMetadataDto> list(FileSignatureState state) {
        MetadataFilterDto filter = new MetadataFilterDto();
        filter.setRepository("eParafa");
        filter.setSignatureStateInclude(state);
        return new ERepositoryService().getListFileMetadataPaged(filter, new HttpHeaders(), 10, 0).getBody();
    }

    /**
     * Restamping adds a signature dictionary, so this count shows whether a new timestamp was
     * written.
     */
    private int signatureCount(String fileName) throws Exception {
        try (PDDocument document = PDDocument.load(eParafa.resolve(fileName).toFile())) {
            return document.getSignatureDictionaries().size();
        }
    }

    @Test
    public void runAnalysesUnknownFilesAndSkipsRestampingWithoutToken() throws Exception {
        main.run();
        assertEquals("unsigned", list(FileSignatureState.NotSigned).get(0).getFileId());
        // An unsigned file gets no expiration.
        assertNull(list(FileSignatureState.NotSigned).get(0).getSignatureExpiration());
        FileMetadataDto signed = list(FileSignatureState.SignedWithoutTimestamp).get(0);
        // Without a timestamp, the expiration is the signer certificate's notAfter, turned into
        // local time in the system zone.
        assertEquals(List.of("signed", LocalDateTime.ofInstant(signingCertificate.getNotAfter().toInstant(), ZoneId.systemDefault())),
                List.of(signed.getFileId(), signed.getSignatureExpiration()));
        FileMetadataDto stamped = list(FileSignatureState.SignedWithTimestamp).get(0);
        assertEquals("stamped", stamped.getFileId());
        // The expiration comes from the TSA certificate, whose notAfter is now plus 10 days. A
        // one-minute tolerance absorbs the time setup takes.
        assertTrue(Duration.between(LocalDateTime.now().plusDays(10), stamped.getSignatureExpiration()).abs().toMinutes() < 1);
        assertEquals(List.of("removed", "text"), list(FileSignatureState.Unrecognized).stream().map(FileMetadataDto::getFileId).toList());
        // The AIS has no aswKey, so no token can be fetched and stamped.pdf keeps its single
        // signature.
        assertEquals(1, signatureCount("stamped.pdf"));
        String analysisLog = Files.readString(Configuration.getAnalysisAppLogFile().toPath());
        assertTrue(analysisLog.contains("File after(not found)|Ais:A|Id:removed") && analysisLog.contains("File after(not supported)|Ais:A|Id:text"));
    }

    @Test
    public void runRestampsExpiringFilesWithTheAisToken() throws Exception {
        main.updateAisInfo(new AisInfo("A", "u", "K", "S", "L"));
        main.run();
        // The timestamp expires within 10 days, so run restamps stamped.pdf and adds a second
        // signature.
        assertEquals(2, signatureCount("stamped.pdf"));
        assertEquals("stamped", list(FileSignatureState.SignedWithTimestamp).get(0).getFileId());
        assertTrue(Files.readString(Configuration.getRtsAppLogFile().toPath()).contains("File after|Ais:A|Id:stamped|SigState:SignedWithTimestamp"));

        System.setProperty("cgmtsman.restampingUrl", servers.getUrl() + "/refused");
        main.run();
        // The failed restamp leaves the file unchanged at two signatures.
        assertEquals(2, signatureCount("stamped.pdf"));
        assertTrue(Files.readString(Configuration.getRtsAppLogFile().toPath()).contains("File after(restamp error)|Ais:A|Id:stamped"));
    }
}
