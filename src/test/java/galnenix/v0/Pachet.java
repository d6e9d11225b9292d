/*
 * Builds A4200 packages and runs them through the validator the way the host does. Keys are read
 * once from the test keystore resource: CHEIE with its certificate, and ALTA_CHEIE, a freshly
 * generated EC key that never matches that certificate. master and zi produce XML text, semneaza
 * writes it signed or unsigned, zip packs files, and valideaza runs the validator, leaving its
 * result and the error-file text in the statics rezultat and erori for the caller to read.
 */
package galnenix.v0;

import dec.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

// Pachete A4200 semnate pt. teste, cu cheia din semnaturi.p12, si validarea lor ca in dec.Validare.
class Pachet {
  static final String MASTER = "an=\"2026\" luna=\"11\" cif=\"RO123\" idM=\"M1\" nrRapI=\"101\" nrRapF=\"102\"" +
      " tip_amef=\"S\" nui=\"AMEF0001\" idData=\"20261201\"";
  static final PrivateKey CHEIE;
  static final byte[] CERTIFICAT;
  static final PrivateKey ALTA_CHEIE;
  static String erori;
  static int rezultat;

  static {
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      // The keystore is a classpath resource; if it fails to load, class initialisation fails, and
      // with it every test using Pachet.
      ks.load(Pachet.class.getResourceAsStream("/semnaturi.p12"), "parola".toCharArray());
      CHEIE = (PrivateKey) ks.getKey("amef", "parola".toCharArray());
      CERTIFICAT = ks.getCertificate("amef").getEncoded();
      ALTA_CHEIE = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
    }
    catch (Exception ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  static String master(String atribute) {
    return "<mReg xmlns=\"mfp:anaf:dgti:a4200:declaratie:v1\" " + atribute + "/>";
  }

  static String zi(String idZ, String data) {
    // Two bons of 12.50 and 7.5, so every day sums to 20.00 over 2 receipts.
    return "<rapZ xmlns=\"mfp:anaf:dgti:a4201:declaratie:v1\" nui=\"AMEF0001\" cif=\"RO123\" idZ=\"" + idZ +
        "\" data=\"" + data + "\"><bon nr=\"1\" valoare=\"12.50\"/><bon nr=\"2\" valoare=\"7.5\"/></rapZ>";
  }

  // cheie null: fisier nesemnat
  static File semneaza(String xml, File fisier, PrivateKey cheie) throws Exception {
    // Parent folders are created first, so targets such as upload/ or zip/07/ need not exist.
    fisier.getParentFile().mkdirs();
    if (cheie == null) {
      Files.write(fisier.toPath(), xml.getBytes(StandardCharsets.UTF_8));
      return fisier;
    }
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    // Reference URI '' with the enveloped transform signs the whole document except the signature
    // itself, with a SHA-256 digest.
    Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    // The ECDSA-SHA256 method needs an EC key such as CHEIE or ALTA_CHEIE; no KeyInfo is added, so
    // the file does not carry the certificate.
    SignedInfo si = f.newSignedInfo(
        f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", null), Collections.singletonList(ref));
    // The signature is appended as the last child of the root element.
    f.newXMLSignature(si, null).sign(new DOMSignContext(cheie, doc.getDocumentElement()));
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(fisier));
    return fisier;
  }

  static File zip(File zip, File... fisiere) throws Exception {
    zip.getParentFile().mkdirs();
    // Entries take only the file name; each source is deleted after packing, so the zip replaces
    // the loose files.
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    for (File fisier : fisiere) {
      out.putNextEntry(new ZipEntry(fisier.getName()));
      out.write(Files.readAllBytes(fisier.toPath()));
      fisier.delete();
    }
    out.close();
    return zip;
  }

  // ca gazda din dec.Validare: setari, validator, parseDocument("A4200", ...)
  static ValidatorImpl valideaza(File master, String setari, int extrage) throws Exception {
    // Settings go two levels above the master, the temporary root in both test classes, and are
    // rewritten on every call.
    File fisierSetari = new File(master.getParentFile().getParentFile(), "setari.properties");
    Files.write(fisierSetari.toPath(), setari.getBytes(StandardCharsets.UTF_8));
    Params.load(fisierSetari.getPath());
    ValidatorImpl validator = new ValidatorImpl();
    validator._info._decId = Long.parseLong(Params.getProperty("decId", "0"));
    validator._info._libPath = Params.getProperty("libPath");
    validator._info._rootPath = Params.getProperty("rootPath");
    validator._extractValuesFlag = extrage;
    File fisierErori = new File(master.getParentFile().getParentFile(), "erori.txt");
    // Validation always runs for A4200 with year 2026, month 11 and 'L'.
    rezultat = validator.parseDocument("A4200", master.getPath(), fisierErori.getPath(), 2026, 11, "L");
    erori = new String(Files.readAllBytes(fisierErori.toPath()), StandardCharsets.UTF_8);
    return validator;
  }
}
