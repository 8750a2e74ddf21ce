/*
 * Each test builds a server node through DesignerExample, runs a browse or a browse-and-reverse on
 * it, and walks the resulting MdNode trees with find, child and names to compare sorted node
 * names, attribute values and positions. Some tests drive SapReverse directly instead: they swap
 * its connection for one from SapConnectionComposite.connect, override createFunction, or read a
 * table through ReadSapTable. The setup runs once for the class, and each test makes its own
 * server node, so no tree is shared between tests, although the connection kept by
 * SapConnectionComposite can be.
 */
package com.zenriza.addons.sap.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;
import com.zenriza.connector.sap.core.ISAPReverseAPI;

import example.DesignerExample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The browse and reverse jobs, started as the designer starts them, against the SAP replacement. */
class SapReverseTest {
  /**
   * Four kinds in one comma-separated list, in the form browse takes them; only the first test
   * uses it, so that every kind shows up in one tree.
   */
  private static final String ALL = "bapi or rfc,idoc,table,data source";

  @BeforeAll
  static void start() throws Exception {
    DesignerExample.start();
  }

  /**
   * A null language leaves the server's reverse language unset. kinds is a comma-separated list
   * like ALL, and filter is a name pattern such as "*u*" or an exact name. Returns the roots of
   * the browsed tree.
   */
  private static List<MdNode> browse(String language, String kinds, String filter) throws Exception {
    MdNode server = DesignerExample.server(language);
    return DesignerExample.browse(DesignerExample.reverse(server), kinds, filter);
  }

  /** The nodes of a type in the trees, themselves included, depth first. */
  private static List<MdNode> find(Collection<MdNode> roots, String type) {
    // Nodes are collected in walk order, so the get(0) and get(1) calls in the tests depend on
    // that order.
    List<MdNode> found = new ArrayList<>();
    for (MdNode root : roots) {
      if (root.getDefType().equals(type)) {
        found.add(root);
      }
      // eAllContents walks the descendants but not the root itself, which is why the root is
      // checked on its own first. The cast assumes every contained object is an MdNode.
      for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
        MdNode node = (MdNode) it.next();
        if (node.getDefType().equals(type)) {
          found.add(node);
        }
      }
    }
    return found;
  }

  private static List<String> names(Collection<MdNode> nodes) {
    List<String> names = new ArrayList<>();
    nodes.forEach(n -> names.add(n.getName()));
    // sort(null) uses the natural String order, so the expected lists are written alphabetically
    // whatever the tree order is.
    names.sort(null);
    return names;
  }

  private static MdNode child(MdNode node, String name) {
    for (MdNode child : node.getNode()) {
      if (name.equals(child.getName())) {
        return child;
      }
    }
    // A missing child fails with both names in the message instead of leading to a
    // NullPointerException further on.
    throw new AssertionError(name + " not under " + node.getName());
  }

  private static MdNode reversed(String kinds, String filter, String type, String name) throws Exception {
    MdNode server = DesignerExample.server(null);
    DesignerExample.browseAndReverse(server, kinds, filter);
    for (MdNode node : find(List.of(server), type)) {
      // A node with the name that sits directly under the server is skipped, so only a match
      // placed deeper in the tree is returned.
      if (node.getName().equals(name) && node.eContainer() != server) {
        return node;
      }
    }
    throw new AssertionError(name + " not reversed");
  }

  @Test
  void browseListsEveryKindMatchingThePatternUnderItsComponent() throws Exception {
    List<MdNode> tree = browse(null, ALL, "*u*");
    assertEquals(List.of("GetDetail", "Maintain"), names(find(tree, "com.stambia.appl.sap.bapi")));
    assertEquals(List.of("ZCUSTM01", "ZCUSTM01X"), names(find(tree, "com.stambia.appl.sap.idoc")));
    assertEquals(List.of("FUPARAREF", "ROOSOURCE"), names(find(tree, "com.stambia.appl.sap.table")));
    assertEquals(List.of("ZCUSTOMER_ATTR"), names(find(tree, "com.stambia.appl.sap.dataSource")));

    // The first component in walk order is expected to be SD.
    MdNode sd = find(tree, "com.stambia.appl.sap.component").get(0);
    assertEquals("SD", sd.getName());
    assertEquals("Sales and Distribution", sd.getAttributeValueByShortCode("description"));
    // The path runs component SD, then SD-MD, the Bapis/Rfcs folder, the Customer group, and the
    // function node Maintain.
    MdNode maintain = child(child(child(child(sd, "SD-MD"), "Bapis/Rfcs"), "Customer"), "Maintain");
    assertEquals("Z_BAPI_CUSTOMER_MAINTAIN", maintain.getAttributeValueByShortCode("abapName"));
    // The extension ZCUSTM01X records the basic type it extends in basicType.
    assertEquals("ZCUSTM01", child(child(child(sd, "SD-MD"), "Idocs"), "ZCUSTM01X").getAttributeValueByShortCode("basicType"));
  }

  @Test
  void reverseBapiAddsItsImportChangingExportAndTableParameters() throws Exception {
    // The filter is the exact ABAP name, while the node itself is named Maintain.
    MdNode bapi = reversed("bapi or rfc", "Z_BAPI_CUSTOMER_MAINTAIN", "com.stambia.appl.sap.bapi", "Maintain");
    assertEquals(List.of("ANNUAL_SALES", "CUSTOMERNO", "TESTRUN"), names(child(bapi, "ImportParameters").getNode()));
    MdNode structure = child(child(bapi, "ImportStructures"), "CUSTOMERDATA");
    assertEquals(List.of("KUNNR", "LAND1", "NAME1", "ORT01", "UMSAT"), names(structure.getNode()));
    MdNode sales = child(structure, "UMSAT");
    // UMSAT in this structure has 2 decimals and size 17; the same field in the idoc segment below
    // has size 15.
    assertEquals("2", sales.getAttributeValueByShortCode("decimal"));
    assertEquals("17", sales.getAttributeValueByShortCode("size"));
    MdNode messages = child(child(bapi, "Tables"), "MESSAGES");
    assertEquals("true", messages.getAttributeValueByShortCode("optional"));
    assertEquals(List.of("MESSAGE", "TYPE"), names(messages.getNode()));
    assertEquals(List.of("RETURN"), names(child(bapi, "ExportStructures").getNode()));
    assertEquals(List.of("ANNUAL_SALES"), names(child(bapi, "ExportParameters").getNode()));
  }

  @Test
  void reverseIdocAddsTheControlSegmentAndItsSegmentTree() throws Exception {
    MdNode idoc = reversed("idoc", "ZCUSTM01", "com.stambia.appl.sap.idoc", "ZCUSTM01");
    MdNode control = child(idoc, "EDI_DC40");
    // The control segment comes first at position 0 and has 36 fields. Z1CUST follows at position
    // 1, and its child Z1CSALES is at position 4.
    assertEquals(0, control.getPosition().intValue());
    assertEquals(36, control.getNode().size());
    MdNode customer = child(idoc, "Z1CUST");
    assertEquals(1, customer.getPosition().intValue());
    MdNode sales = child(customer, "UMSAT");
    assertEquals("2", sales.getAttributeValueByShortCode("decimal"));
    assertEquals("15", sales.getAttributeValueByShortCode("size"));
    assertEquals(4, child(customer, "Z1CSALES").getPosition().intValue());
    // Only these two segments sit at the top level; the other segments are nested under Z1CUST.
    assertEquals(List.of("EDI_DC40", "Z1CUST"), names(idoc.getNode()));
  }

  @Test
  void reverseIdocExtensionAddsItsSegmentsToItsBasicType() throws Exception {
    MdNode extension = reversed("idoc", "ZCUSTM01X", "com.stambia.appl.sap.idoc", "ZCUSTM01X");
    MdNode customer = child(extension, "Z1CUST");
    // The extension's own segment Z1CADDR, with its fields LAND1 and ORT01, appears next to the
    // fields and segments of the basic type.
    assertEquals(List.of("KUNNR", "NAME1", "UMSAT", "Z1CADDR", "Z1CSALES"), names(customer.getNode()));
    assertEquals(List.of("LAND1", "ORT01"), names(child(customer, "Z1CADDR").getNode()));
  }

  @Test
  void reverseTableAddsItsFieldsFromTheTableAndDd03l() throws Exception {
    MdNode table = reversed("table", "T002", "com.stambia.appl.sap.table", "T002");
    assertEquals(List.of("LAISO", "SPRAS"), names(table.getNode()));
    MdNode key = child(table, "SPRAS");
    // The key SPRAS is at position 1 and has no optional attribute, while LAISO is marked optional
    // "true".
    assertEquals(1, key.getPosition().intValue());
    assertEquals("Language Key", key.getAttributeValueByShortCode("description"));
    assertEquals("LANG", key.getAttributeValueByShortCode("type"));
    assertEquals("1", key.getAttributeValueByShortCode("size"));
    assertNull(key.getAttributeValueByShortCode("optional"));
    assertEquals("true", child(table, "LAISO").getAttributeValueByShortCode("optional"));
  }

  @Test
  void reverseDataSourceAddsTheFieldsOfItsExtractionStructure() throws Exception {
    MdNode source = reversed("data source", "Z*", "com.stambia.appl.sap.dataSource", "ZCUSTOMER_ATTR");
    // The append's marker row is no field, the append's own field is.
    assertEquals(List.of("KUNNR", "LAND1", "NAME1", "UMSAT", "ZZVKORG"), names(source.getNode()));
    // UMSAT is the fourth field of the extraction structure, with 2 decimals.
    assertEquals(4, child(source, "UMSAT").getPosition().intValue());
    assertEquals("2", child(source, "UMSAT").getAttributeValueByShortCode("decimal"));
    // A view's fields are not in DD03L, so its data source gets none.
    assertEquals(List.of(), names(child((MdNode) source.eContainer(), "ZKNA1_TEXT").getNode()));
  }

  @Test
  void reverseLanguageIsMappedThroughT002AndFallsBackToE() throws Exception {
    // get(1) takes the second component in walk order. DE gives the German texts, and the unknown
    // code XX falls back to E, which gives the same texts in English.
    MdNode german = find(browse("DE", "table", "T002"), "com.stambia.appl.sap.component").get(1);
    assertEquals("Dictionary-Werkzeuge", german.getAttributeValueByShortCode("description"));
    assertEquals("Sprachenschlüssel", child(child(german, "Tables"), "T002").getAttributeValueByShortCode("description"));
    MdNode unknown = find(browse("XX", "table", "T002"), "com.stambia.appl.sap.component").get(1);
    assertEquals("Dictionary Tools", unknown.getAttributeValueByShortCode("description"));
    assertEquals("Language Keys", child(child(unknown, "Tables"), "T002").getAttributeValueByShortCode("description"));
  }

  @Test
  void newConnectionReloadsTheTableList() throws Exception {
    MdNode server = DesignerExample.server(null);
    SapReverse reverse = DesignerExample.reverse(server);
    // This first browse loads the table list through the connection made with no reverse language.
    DesignerExample.browse(reverse, "table", "T002");
    server.setAttribute("reverseLanguage", "DE", false);
    // reuse false with keep true opens a new connection that reads the DE setting, closes the kept
    // one and keeps the new one. The German description then shows that the second browse reloaded
    // the list instead of reusing the first one.
    reverse.setConnection(SapConnectionComposite.connect(server, false, true));
    MdNode t002 = find(DesignerExample.browse(reverse, "table", "T002"), "com.stambia.appl.sap.table").get(0);
    assertEquals("Sprachenschlüssel", t002.getAttributeValueByShortCode("description"));
  }

  @Test
  void missingBapiListIsAReverseError() throws Exception {
    MdNode server = DesignerExample.server(null);
    SapReverse reverse = new SapReverse() {
      @Override
      public ISAPReverseAPI.IJCoFunction createFunction(String name) throws Exception {
        // Returning null for the function that lists the BAPIs must make the browse raise
        // ReverseException.
        return name.equals("BAPI_MONITOR_GETLIST") ? null : super.createFunction(name);
      }
    };
    reverse.setNode(server);
    // reuse true means a connection kept for this server node by an earlier call is returned as it
    // is.
    reverse.setConnection(SapConnectionComposite.connect(server, true, true));
    assertThrows(ReverseException.class, () -> DesignerExample.browse(reverse, "bapi or rfc", "Z*"));
  }

  @Test
  void readTableReadsRowsWiderThan128FromTheFirst() throws Exception {
    // The arguments are the table, the where clause, and then the fields to read.
    SapReverse.ReadSapTable read = DesignerExample.reverse(DesignerExample.server(null)).new ReadSapTable(
        "FUPARAREF", "FUNCNAME = 'BAPI_MONITOR_GETLIST'", "FUNCNAME", "PARAMETER", "STRUCTURE", "PARAMTEXT");
    read.prepare();
    read.execute();
    List<String> parameters = new ArrayList<>();
    // After execute the cursor already stands on the first row, so do-while reads it before next
    // moves on. This assumes at least one row.
    do {
      parameters.add(read.getString("PARAMETER"));
    } while (read.next());
    parameters.sort(null);
    assertEquals(List.of("BAPILIST", "BAPIS_POTENTIAL", "RETURN"), parameters);
  }

  @Test
  void patternMatchesComponentNames() throws Exception {
    // BC-MID is a component name, so the pattern brings in everything listed under that component;
    // it holds no idoc.
    List<MdNode> tree = browse(null, "bapi or rfc,idoc,table", "BC-MID");
    assertEquals(List.of("GetList"), names(find(tree, "com.stambia.appl.sap.bapi")));
    assertEquals(List.of("BAPIDIR", "EDCIM", "EDIDOT", "EDIMSG", "IDOCSYN"), names(find(tree, "com.stambia.appl.sap.table")));
    assertEquals(List.of(), names(find(tree, "com.stambia.appl.sap.idoc")));
  }

  @Test
  void exactFunctionNameOutsideTheBapiListIsListedAtTheRoot() throws Exception {
    MdNode server = DesignerExample.server(null);
    List<MdNode> tree = DesignerExample.browse(DesignerExample.reverse(server), "bapi or rfc", "/SAPDS/RFC_READ_TABLE2");
    // A function name outside the BAPI list gives a single root, a Bapis/Rfcs folder whose
    // substitute container is the server itself.
    assertEquals(1, tree.size());
    MdNode container = tree.get(0);
    assertEquals("Bapis/Rfcs", container.getName());
    assertSame(server, container.getSubstituteContainer());
    MdNode function = child(container, "/SAPDS/RFC_READ_TABLE2");
    assertEquals("/SAPDS/RFC_READ_TABLE2", function.getAttributeValueByShortCode("abapName"));
  }
}
