// Stand-in for the signature library that the server loads from a jar (setting
// libVerificareSemnaturi): checks a file's enveloped XML signature against a certificate.
package semnaturixml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Semnaturi {
  private static String _eroareTehnica;

  // null: semnatura valida; un caracter: nu corespunde certificatului; altfel eroare tehnica
  public static String verificareSemnaturaR(String file, ByteArrayInputStream cert) {
    _eroareTehnica = null;
    try {
      cert.reset();
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document doc = dbf.newDocumentBuilder().parse(new File(file));
      NodeList semnaturi = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      if (semnaturi.getLength() == 0)
        throw new Exception("lipsa semnatura");
      DOMValidateContext ctx = new DOMValidateContext(
          CertificateFactory.getInstance("X.509").generateCertificate(cert).getPublicKey(), semnaturi.item(0));
      XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
      return fac.unmarshalXMLSignature(ctx).validate(ctx) ? null : "N";
    }
    catch (Exception ex) {
      _eroareTehnica = ex.toString();
      return "Eroare tehnica verificare semnatura fisier " + new File(file).getName() + ": " + ex.getMessage();
    }
  }

  public static String getEroareTehnica() {
    return _eroareTehnica;
  }
}
