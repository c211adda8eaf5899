/*
 * Drives update_crl, fw_info, fw_get and fw_update through the content provider and checks both
 * the answer rows and the notification broadcasts each job sends, against the server that
 * VendorServerStandIn.start() brings up. Before each test, that server's CRL folder gets the same
 * 6.crl and 8.crl the app keeps locally, and any CRL update still queued is waited out before the
 * token is plugged in, so every update starts from a matching pair. Each test then changes one
 * side: the server's files, the local copies, or the server's cutFilesAt. It compares the
 * broadcast sequence and the resulting bytes, using revoking to build a freshly signed CRL for the
 * revocation cases.
 */
package by.calrimex.titan.fiscalservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import by.calrimex.titan.fiscalservice.managers.FirmwareManager;
import by.calrimex.titan.fiscalservice.managers.SecurityManager;
import by.calrimex.titan.fiscalservice.services.RevocationService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import start.VendorServerStandIn;

/**
 * The CRL update and the token firmware jobs as the cash-register app sends them, over the SKO
 * stand-in and the stand-in CRL and firmware servers.
 */
public class CrlAndFirmwareJobsTest extends StandInTest {
    /**
     * Serial under which the server keeps this token's firmware, as the folder
     * server.firmware/SERIAL; device_info reports the same value.
     */
    static final String SERIAL = "2800000001";
    /**
     * Firmware id that fw_info lists for SERIAL, and the file name that fw_get saves and fw_update
     * reads in the firmware folder.
     */
    static final String HEX = "0x04110002";
    /**
     * Label that starts the root CRL's lines in the update_crl broadcasts, followed by " - " and
     * the step.
     */
    static final String ROOT = "COC корневого уд центра";
    /**
     * Label for the subordinate CRL's lines, used the same way as ROOT.
     */
    static final String SUBORDINATE = "COC подчиненного уд центра";

    /**
     * Assigned in each plugToken, so every test talks to the server started for it.
     */
    VendorServerStandIn server;

    /**
     * The servers start first, so that a CRL update an earlier test started can end before the
     * token is plugged in anew.
     */
    @Before
    @Override
    public void plugToken() throws Exception {
        // Started before anything is copied, because server.crls only exists on the returned
        // instance.
        server = VendorServerStandIn.start();
        // Both files overwrite whatever an earlier test left, such as a newer 8.crl from revoking.
        // The server then holds the exact bytes that super.plugToken later copies locally, which
        // is what makes the unchanged CRL report that it needs no update.
        for (String crl : new String[] {"6.crl", "8.crl"}) {
            Files.copy(Paths.get("stubs/pki", crl), server.crls.resolve(crl), StandardCopyOption.REPLACE_EXISTING);
        }
        // Runs before super.plugToken, so a queued update cannot overwrite the local CRLs that
        // plugToken is about to reset.
        awaitCrlUpdate();
        super.plugToken();
    }

    /** Waits until the CRL update that runs or waits to run has ended. */
    @After
    public void awaitCrlUpdate() throws Exception {
        // The empty task only completes once the executor reaches it. get blocks for up to 60
        // seconds and throws TimeoutException otherwise, failing the setup or the test instead of
        // hanging.
        RevocationService.Companion.getExecutorService().submit(() -> { }).get(60, TimeUnit.SECONDS);
    }

    /** update_crl, then waits until the update it started has ended. */
    List<String> updateCrl() throws Exception {
        // Broadcasts build up over the test, so the count taken before the command lets only this
        // run's messages be returned; with 2 earlier messages and 7 after, subList(2, 7) gives the
        // last 5.
        int before = broadcasts("update_crl").size();
        // update_crl answers 0 at once; the progress of the update itself shows only in the
        // broadcasts.
        assertEquals(0, code(query("{\"cmd\": \"update_crl\"}")));
        awaitCrlUpdate();
        List<String> messages = broadcasts("update_crl");
        return messages.subList(before, messages.size());
    }

    /**
     * Local copy of a CRL in the folder SecurityManager reads CRLs from, the same folder
     * StandInTest seeds.
     */
    static File crl(String name) {
        return new File(SecurityManager.Companion.getSosFilesPath(), name);
    }

    /** The folder FirmwareManager keeps the firmware in. */
    static File firmwareFolder() throws Exception {
        // The folder is a private static field, read by reflection and with get(null) since no
        // instance is involved; the test fails if the field is renamed.
        Field field = FirmwareManager.class.getDeclaredField("filepath");
        field.setAccessible(true);
        return (File) field.get(null);
    }

    @Test
    public void updateCrlDownloadsWhatIsNotValidAndLeavesWhatIsCurrent() throws Exception {
        authorize();
        // Garbage in the local 6.crl makes only the root entry reload, so 6.crl is the root's CRL
        // as far as this test shows; the subordinate one still matches the server.
        Files.write(crl("6.crl").toPath(), "not a CRL".getBytes(StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList("Запуск обновления СОС", ROOT + " - загрузка новой версии", ROOT + " - обновлен",
                SUBORDINATE + " - в обновлении не нуждается", "Обновления СОС завершено"), updateCrl());
        // After the update, the local 6.crl holds exactly the server's bytes.
        assertArrayEquals(Files.readAllBytes(server.crls.resolve("6.crl")), Files.readAllBytes(crl("6.crl").toPath()));
    }

    /** A newer CRL on the server that revokes the token's TSOK: it is fetched, and the next check distrusts the TSOK. */
    @Test
    public void updateCrlFetchesANewerCrlAndTheNextClientTrustsWithIt() throws Exception {
        authorize();
        // The shift is opened while the TSOK is still trusted, so the later refusal comes only
        // from the new CRL.
        assertEquals(0, code(query("{\"cmd\": \"open_shift\", \"params\": {\"cashier\": \"Иванова\"}}")));
        // A CRL signed with the ca7 key that revokes tsok.cer; written as 8.crl, it replaces the
        // subordinate CRL on the server.
        byte[] newer = revoking(Paths.get("stubs/pki/tsok.cer"), Paths.get("stubs/pki/ca7.key"));
        Files.write(server.crls.resolve("8.crl"), newer);
        assertEquals(Arrays.asList("Запуск обновления СОС", ROOT + " - в обновлении не нуждается",
                SUBORDINATE + " - загрузка новой версии", SUBORDINATE + " - обновлен", "Обновления СОС завершено"), updateCrl());
        assertArrayEquals(newer, Files.readAllBytes(crl("8.crl").toPath()));
        // 3103 is the same code open_shift gets with a revoked TSOK in FiscalServerJobsTest, so
        // the sale shows the downloaded CRL is in use.
        assertEquals(3103, code(query(TokenJobsTest.SMALL_SALE)));
    }

    /** A download that breaks off leaves the CRL held before in place. */
    @Test
    public void updateCrlKeepsTheHeldCrlWhenTheDownloadBreaksOff() throws Exception {
        authorize();
        Files.write(server.crls.resolve("8.crl"), revoking(Paths.get("stubs/pki/tsok.cer"), Paths.get("stubs/pki/ca7.key")));
        // The server is told to cut its files at 10; the finally block resets it to -1 even when
        // updateCrl fails an assertion.
        server.cutFilesAt = 10;
        try {
            // The messages are ignored; the test only needs the command to answer 0 and the update
            // to end.
            updateCrl();
        } finally {
            server.cutFilesAt = -1;
        }
        // The local 8.crl must still equal stubs/pki/8.crl, the copy plugToken put there, and not
        // the partial or newer file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/pki/8.crl")), Files.readAllBytes(crl("8.crl").toPath()));
    }

    @Test
    public void fwInfoTellsTheVersionsTheServerHoldsForTheToken() throws Exception {
        authorize();
        // The firmware list sits under version_info.firmwares; the server holds exactly one image
        // for SERIAL.
        JSONArray firmwares = json(query("{\"cmd\": \"fw_info\"}")).getJSONObject("version_info").getJSONArray("firmwares");
        assertEquals(1, firmwares.length());
        assertEquals(HEX, firmwares.getJSONObject(0).getString("hex"));
        // The server offers 4.17.00002, while device_info reports 4.17.00001 on the token.
        assertEquals("4.17.00002", firmwares.getJSONObject(0).getString("version"));

        Path held = server.firmware.resolve(SERIAL);
        Path aside = server.firmware.resolve(SERIAL + ".aside");
        // Moving the serial's folder aside leaves the server with nothing for this token; the
        // finally block moves it back so later tests find the image.
        Files.move(held, aside);
        try {
            Object[] row = query("{\"cmd\": \"fw_info\"}");
            assertEquals(2, code(row));
            assertEquals("Не найдено обновлений для данного устройства", text(row));
        } finally {
            Files.move(aside, held);
        }
    }

    @Test
    public void fwGetSavesTheFirmwareInTheFilesFolderOnly() throws Exception {
        authorize();
        // fw_get answers 0 at once and reports the outcome in the fwDownloader broadcast checked
        // at the end.
        assertEquals(0, code(query("{\"cmd\": \"fw_get\", \"params\": {\"hex\": \"" + HEX + "\"}}")));
        assertArrayEquals(Files.readAllBytes(server.firmware.resolve(SERIAL).resolve(HEX)),
                Files.readAllBytes(new File(firmwareFolder(), HEX).toPath()));

        // A hex with "../" still answers 0, but the broadcast reports an error and nothing appears
        // in the parent of the firmware folder.
        assertEquals(0, code(query("{\"cmd\": \"fw_get\", \"params\": {\"hex\": \"../" + HEX + "\"}}")));
        assertFalse(new File(firmwareFolder().getParentFile(), HEX).exists());
        // Exactly two messages, in order: success for the plain hex, then the file-name error for
        // the "../" one.
        assertEquals(Arrays.asList("{\"status\":\"success\",\"message\":\"Прошивка успешно загружена\"}",
                "{\"status\":\"error\",\"message\":\"Некорректное имя файла прошивки\"}"), broadcasts("fwDownloader"));
    }

    @Test
    public void fwGetTellsOfADownloadThatFails() throws Exception {
        authorize();
        // With cutFilesAt at 0 the download fails. The command itself still answers 0, so the
        // failure is visible only as the single error broadcast.
        server.cutFilesAt = 0;
        try {
            assertEquals(0, code(query("{\"cmd\": \"fw_get\", \"params\": {\"hex\": \"" + HEX + "\"}}")));
        } finally {
            server.cutFilesAt = -1;
        }
        assertEquals(Arrays.asList("{\"status\":\"error\",\"message\":\"Ошибка при загрузке новой версии прошивки\"}"),
                broadcasts("fwDownloader"));
    }

    @Test
    public void fwUpdateUploadsTheFirmwareToTheToken() throws Exception {
        authorize();
        // fw_update reads the image from the firmware folder, so fw_get has to put it there first.
        assertEquals(0, code(query("{\"cmd\": \"fw_get\", \"params\": {\"hex\": \"" + HEX + "\"}}")));
        // The expected size comes from the saved file, cast to int, so the second-to-last message
        // must report all of those bytes as loaded.
        int size = (int) new File(firmwareFolder(), HEX).length();
        assertEquals(0, code(query("{\"cmd\": \"fw_update\", \"params\": {\"hex\": \"" + HEX + "\", \"puk\": \"87654321\"}}")));
        List<String> messages = broadcasts("fwUpdater");
        // The first message is the preparation step and the last two are the final progress count
        // and the success message; the progress messages between them are not checked.
        assertEquals("{\"message\":\"Подготовка устройства к обновлению прошивки\"}", messages.get(0));
        assertEquals("{\"message\":\"Загружено " + size + " байт прошивки из " + size + " байт\"}", messages.get(messages.size() - 2));
        assertEquals("{\"message\":\"Загрузка прошивки на устройство успешно завершена\"}", messages.get(messages.size() - 1));

        // No file exists for this hex, so fw_update fails with code 2 before any upload.
        Object[] row = query("{\"cmd\": \"fw_update\", \"params\": {\"hex\": \"0x04119999\", \"puk\": \"87654321\"}}");
        assertEquals(2, code(row));
        assertEquals("Не удалось загрузить прошивку из файла", text(row));
    }

    /** The token's loader refuses a damaged image in the check pass: its status ends the upload. */
    @Test
    public void fwUpdateStopsOnTheTokensStatus() throws Exception {
        authorize();
        byte[] image = Files.readAllBytes(server.firmware.resolve(SERIAL).resolve(HEX));
        // Flipping the lowest bit of the last byte damages the image without changing its size.
        image[image.length - 1] ^= 1;
        // Written straight into the firmware folder, skipping fw_get, so the app uploads this
        // damaged copy.
        Files.write(new File(firmwareFolder(), HEX).toPath(), image);
        Object[] row = query("{\"cmd\": \"fw_update\", \"params\": {\"hex\": \"" + HEX + "\", \"puk\": \"87654321\"}}");
        assertEquals(2, code(row));
        // The token's status ERR_CRC is appended to the error text.
        assertEquals("Ошибка при обновлении прошивки: ERR_CRC", text(row));
        // Only the preparation message is broadcast: no progress messages follow once the token
        // refuses.
        assertEquals(Arrays.asList("{\"message\":\"Подготовка устройства к обновлению прошивки\"}"), broadcasts("fwUpdater"));
    }

    /** A CRL of the certificate's issuer, issued a minute ago, that revokes the certificate. */
    static byte[] revoking(Path certificate, Path issuerKey) throws Exception {
        X509Certificate revoked = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certificate)));
        // The regex strips the PEM header and footer lines and every whitespace character, leaving
        // the Base64 body. The key must be PKCS#8 EC, because it is read with PKCS8EncodedKeySpec
        // and KeyFactory "EC".
        String pem = new String(Files.readAllBytes(issuerKey), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        // One identifier serves both inside the TBS list and in the outer structure, so the two
        // cannot disagree.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        long now = System.currentTimeMillis();
        V2TBSCertListGenerator tbs = new V2TBSCertListGenerator();
        // The issuer name is taken from the revoked certificate's own issuer, so the CRL applies
        // to that CA's certificates.
        tbs.setIssuer(X500Name.getInstance(revoked.getIssuerX500Principal().getEncoded()));
        tbs.setSignature(algorithm);
        // thisUpdate is 60,000 ms, one minute, in the past, and nextUpdate is 86,400,000 ms, 24
        // hours, ahead, so the CRL is current when checked.
        tbs.setThisUpdate(new Time(new Date(now - 60_000)));
        tbs.setNextUpdate(new Time(new Date(now + 86_400_000)));
        // The entry revokes the certificate's serial number as of the same minute ago, with the
        // reason keyCompromise.
        tbs.addCRLEntry(new ASN1Integer(revoked.getSerialNumber()), new Time(new Date(now - 60_000)), CRLReason.keyCompromise);
        ASN1Encodable list = tbs.generateTBSCertList();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        // The signature covers the DER encoding of the TBS list alone.
        signature.update(list.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        // Builds the CRL as a SEQUENCE of the TBS list, the algorithm and the signature as a BIT
        // STRING, and returns it DER-encoded.
        return new DERSequence(new ASN1Encodable[] {list, algorithm, new DERBitString(signature.sign())}).getEncoded(ASN1Encoding.DER);
    }
}
