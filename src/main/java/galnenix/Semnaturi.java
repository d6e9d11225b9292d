/*
 * Copies an XML file with every XML-DSig Signature element removed, giving back the document the
 * signature was wrapped around. getOriginalFile parses signedFile namespace-aware, strips the
 * signatures, writes the rest to xmlFile and returns null on success or a message otherwise. The
 * static _erori is cleared on each call and receives the exception text of a failure. When db is
 * given, the elapsed time is traced whether or not the call succeeded.
 */
package galnenix;

import dec.DECDbAccessRoot;

import java.io.File;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Extrage XML-ul original dintr-un fisier cu semnatura XML de tip enveloped.
public class Semnaturi {
  public static String _erori = null;

  public static String getOriginalFile(final String signedFile, final String xmlFile, final String shownName,
                                       final DECDbAccessRoot db) {
    long time = System.currentTimeMillis();
    String nume = shownName != null ? shownName : new File(signedFile).getName();
    _erori = null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document doc = dbf.newDocumentBuilder().parse(new File(signedFile));
      NodeList semnaturi = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      boolean semnat = semnaturi.getLength() > 0;
      // The list is live, so removing item 0 shrinks it, and the loop ends when no signature is
      // left.
      while (semnaturi.getLength() > 0) {
        Node semnatura = semnaturi.item(0);
        semnatura.getParentNode().removeChild(semnatura);
      }
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
                                                                   new StreamResult(new File(xmlFile)));
      // An unsigned file is still written out; only the returned text, prefixed with '*', tells it
      // apart.
      return semnat ? null : "*Fisierul " + nume + " nu este semnat electronic.";
    }
    catch (Exception ex) {
      _erori = ex.toString();
      return "Eroare extragere XML din fisierul semnat " + nume + ": " + ex.getMessage();
    }
    finally {
      if (db != null)
        db.trace("extragereXML", System.currentTimeMillis() - time);
    }
  }
}
