/*
 * Reads metadata from a connected SAP system and builds the metadata tree for four kinds of
 * objects: BAPIs/RFCs, IDocs, tables and data sources. getMdNodeChildren lists what can be
 * selected: refreshList first loads and caches lookup tables over RFC, then createComponent and
 * the create* helpers nest each object under component nodes built from the component path.
 * doReverse then fills each selected object with its fields, parameters or segments. Almost every
 * table read goes through the inner ReadSapTable class, and every remote function comes from
 * createFunction. setConnection must run before either listing or reversing, and setNode should
 * run before setConnection so the module attribute can be read; changing the connection clears
 * every cached list.
 */
package com.zenriza.addons.sap.properties;

import com.zenriza.addons.sap.reverse.SAPFactoryProvider;
import com.zenriza.connector.sap.core.ISAPReverseAPI;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.AttributeRefResolver;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

public class SapReverse extends MdReverse {
  /**
   * The most recent remote function. doReverse, refreshList and getMdNodeChildren all overwrite
   * it, so it is only valid right after it is assigned.
   */
  private ISAPReverseAPI.IJCoFunction function;
  /**
   * The BAPILIST table returned by BAPI_MONITOR_GETLIST. getMdNodeChildren moves its row cursor,
   * and createBapi reads BAPI_TEXT from whichever row is current.
   */
  private ISAPReverseAPI.IJCoTable codes;
  /**
   * Maps a component path (PS_POSID) to its name in the chosen language. createComponent uses it
   * for node descriptions.
   */
  private HashMap<String, String> componentLabels;
  /**
   * IDoc and IDoc extension types from TADIR, keyed by object name. EDCIM, EDIMSG and EDIDOT later
   * add the base type, message types and description to these entries.
   */
  private HashMap<String, MyIdoc> idocs;
  private HashMap<String, MyTable> tables;
  private HashMap<String, MyDataSource> dataSources;
  /**
   * Maps a component id (FCTR_ID) to its path (PS_POSID). A package's COMPONENT value is looked up
   * here to place IDocs and tables in the hierarchy.
   */
  private HashMap<String, String> components;

  /**
   * The SAP language key used to filter text tables. It is "E" unless the node's ISO language
   * matches a T002 row.
   */
  private String language;
  /**
   * Set once the table list is cached. setConnection clears it together with the flags declared
   * near the end of the class.
   */
  private boolean tableReversed;

  /**
   * Created in setConnection for the current module. createFunction depends on it, so no RFC call
   * can be made before a connection is set.
   */
  private ISAPReverseAPI sapReverseAPI;
  private ISAPReverseAPI.ISAPConnection connection;

  private final Logger logger = LogManager.getLogger(this.getClass());

  public void close() {
  }

  /**
   * Adds one field node per metadata entry, in index order, so the positions run 0 to count-1.
   */
  private void reverseFields(MdNode container, ISAPReverseAPI.IJCoMetaData md) {
    for (int k = 0; k < md.getFieldCount(); k++) {
      reverseField(container, md, k);
    }
  }

  /**
   * Builds a BAPI field node from entry index of md. The size attribute includes the decimals, so
   * a length of 13 with 2 decimals is stored as size 15.
   */
  private void reverseField(MdNode container, ISAPReverseAPI.IJCoMetaData md, int index) {
    MdNode field = MdFactoryHelper.createMdNode("com.stambia.appl.sap.bapi.field");
    field.setName(md.getName(index));
    // The position is the zero-based index in the metadata, not a one-based number.
    field.setPosition(new BigInteger(String.valueOf(index)));
    container.getNode().add(field);
    String type = md.getTypeAsString(index);
    if (type != null) {
      field.setAttribute("type", type, false);
    }
    int decimal = md.getDecimals(index);
    field.setAttribute("decimal", Integer.toString(decimal), false);
    field.setAttribute("size", Integer.toString(md.getLength(index) + decimal),
        false);
    field.setAttribute("description", md.getDescription(index), false);

  }

  // Doubles single quotes so a value can be embedded in a quoted SAP table filter
  private static String escapeQuotes(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Fills a table or data-source node with field nodes. If readTable is set, a NO_DATA read of the
   * table first gives the column names and texts. DD03L rows for tableOrStructureName (or the
   * node's own name if that is null) then supply type, length, decimals, position and nullability,
   * and create any field the first pass did not list.
   */
  private void reverseTable(MdNode container, boolean readTable, String tableOrStructureName)
      throws Exception {
    {

      Map<String, MdNode> fields = new HashMap<>();

      // This pass depends on the function filling its FIELDS table with every column of the table
      // after execute. No field list is passed, so no column is restricted.
      if (readTable) {
        // read the table to get field names
        ReadSapTable rstColumns = new ReadSapTable(container.getName(), null);
        // NO_DATA makes the function return only column metadata, which avoids moving table rows
        // just to learn the columns.
        rstColumns.noData = true;
        rstColumns.prepare();
        rstColumns.execute();

        for (int i = 0; i < rstColumns.getNumColumns(); i++) {
          String FIELD_TEXT = rstColumns.getFieldText(i);
          String FIELDNAME = rstColumns.getFieldName(i);

          MdNode _field = MdFactoryHelper.createMdNode("com.stambia.appl.sap.table.field");
          container.getNode().add(_field);
          _field.setName(FIELDNAME);
          if (FIELD_TEXT != null) {
            _field.setAttribute("description", FIELD_TEXT, false);
          }
          // The map lets the DD03L pass find these nodes by FIELDNAME instead of creating a second
          // node for the same column.
          fields.put(FIELDNAME, _field);
        }
      }

      // complete them
      String value = tableOrStructureName != null ? tableOrStructureName : container.getName();
      // The table name is passed through escapeQuotes so a quote in the name cannot end the filter
      // literal early. ReadSapTable splits filters on commas, so this filter becomes a single
      // OPTIONS row.
      ReadSapTable rstFields = new ReadSapTable("DD03L",
          "TABNAME = '" + escapeQuotes(value) + "'", "FIELDNAME", "POSITION",
          "MANDATORY", "NOTNULL", "DATATYPE",
          "LENG", "DECIMALS", "ROLLNAME");
      rstFields.prepare();
      rstFields.execute();
      // A view keeps its fields outside DD03L, so there may be no row to complete them with.
      if (!rstFields.hasData()) {
        return;
      }
      do {
        String FIELDNAME = rstFields.getString("FIELDNAME");
        // .INCLUDE and .APPEND rows only mark where the fields of an included structure begin.
        if (FIELDNAME != null && FIELDNAME.startsWith(".")) {
          // In a do-while loop, continue jumps to the while test, so rstFields.next() still moves
          // past the marker row.
          continue;
        }
        MdNode _field = fields.get(FIELDNAME);
        // In the data-source path the map is empty, so every field is created here from DD03L
        // alone and gets no description.
        if (_field == null) {
          _field = MdFactoryHelper.createMdNode("com.stambia.appl.sap.table.field");
          container.getNode().add(_field);
          _field.setName(FIELDNAME);
          fields.put(FIELDNAME, _field);
        }

        if (_field != null) {
          String NOTNULL = rstFields.getString("NOTNULL");
          String DATATYPE = rstFields.getString("DATATYPE");
          String LENGTH = rstFields.getString("LENG");
          String DECIMALS = rstFields.getString("DECIMALS");
          String POSITION = rstFields.getString("POSITION");
          // A field is marked optional unless NOTNULL is exactly "X". getString trims values, so
          // "X " also counts as not null.
          if (NOTNULL == null || !NOTNULL.equals("X")) {
            _field.setAttribute("optional", "true", false);
          }

          if (DECIMALS != null) {
            // Parsing removes the zero padding, so "000002" is stored as "2". Non-numeric text
            // throws NumberFormatException, which doReverse catches and logs for that object.
            int i = Integer.valueOf(DECIMALS);
            _field.setAttribute("decimal", String.valueOf(i), false);
          }

          _field.setAttribute("type", DATATYPE, false);
          if (LENGTH != null) {
            int i = Integer.valueOf(LENGTH);
            _field.setAttribute("size", String.valueOf(i), false);
          }
          // POSITION must be present and numeric. For example, "0005" gives a position of 5.
          _field.setPosition(new BigInteger(POSITION));
        }
      } while (rstFields.next());
    }
  }

  /**
   * Adds the entries of one parameter list under node, sorting them into structures, scalar
   * parameters or tables. A non-null container is attached under node only when an entry of its
   * kind is found, so a kind with no entries leaves no empty container. A null container makes
   * those children go straight onto node. isChanging only sets the changing attribute on
   * structures.
   */
  private void reverseParameters(MdNode node, ISAPReverseAPI.IJCoParameterList list,
      MdNode structureContainer, MdNode parametersContainer, MdNode tablesContainer,
      boolean isChanging) {
    if (list == null) {
      return;
    }
    ISAPReverseAPI.IJCoListMetaData md = list.getListMetaData();
    // A list with no fields returns here, before any container is attached.
    if (md.getFieldCount() <= 0) {
      return;
    }

    for (int j = 0; j < md.getFieldCount(); j++) {
      if (md.isStructure(j)) {
        // A structure can be a parameter of any direction, so it is tested before the import,
        // export and changing flags.
        if (structureContainer == null) {
          structureContainer = node;
        } else {
          node.getNode().add(structureContainer);
        }
        MdNode MdStructure = MdFactoryHelper.createMdNode("com.stambia.appl.sap.bapi.structure");
        // The position is the entry's index in the whole list, so structures, parameters and
        // tables from the same list keep distinct positions.
        MdStructure.setPosition(new BigInteger(String.valueOf(j)));
        structureContainer.getNode().add(MdStructure);
        String structureName = md.getName(j);
        MdStructure.setName(structureName);
        ISAPReverseAPI.IJCoStructure structure = list.getStructure(structureName);
        MdStructure.setAttribute("description", md.getDescription(j), false);
        String changing = isChanging ? "true" : "false";
        MdStructure.setAttribute("changing", changing, false);
        ISAPReverseAPI.IJCoMetaData colMd = structure.getMetaData();
        reverseFields(MdStructure, colMd);
      } else if (md.isImport(j) || md.isExport(j) || md.isChanging(j)) {
        if (parametersContainer == null) {
          parametersContainer = node;
        } else {
          node.getNode().add(parametersContainer);
        }
        // Scalar parameters use the list metadata itself, so reverseField reads entry j of the
        // list.
        reverseField(parametersContainer, md, j);
      } else if (md.isTable(j)) {
        if (tablesContainer == null) {
          tablesContainer = node;
        } else {
          node.getNode().add(tablesContainer);
        }
        MdNode mdTable = MdFactoryHelper.createMdNode("com.stambia.appl.sap.bapi.table");
        mdTable.setPosition(new BigInteger(String.valueOf(j)));
        tablesContainer.getNode().add(mdTable);
        String tableName = md.getName(j);
        mdTable.setName(tableName);
        ISAPReverseAPI.IJCoTable table = list.getTable(tableName);
        ISAPReverseAPI.IJCoMetaData colMd = table.getMetaData();
        mdTable.setAttribute("description", md.getDescription(j), false);
        // Only table parameters carry the optional flag. Structures and scalar parameters do not
        // get it.
        if (md.isOptional(j)) {
          mdTable.setAttribute("optional", "true", false);
        }
        reverseFields(mdTable, colMd);
      } else {
        logger.debug("other");
      }
    }
  }

  /**
   * Reverses every supported node found below the selected nodes and adds the results in place.
   * Nodes are first collected into a map keyed by component, kind and name (for example
   * "A-B/tables/T1"), so a node reached through two overlapping selections is reversed only once.
   * BAPIs are keyed by their ABAP name and the other kinds by their node name. A node whose XPath
   * lookup fails is logged and skipped.
   */
  public List<MdNode> doReverse(Object[] selectedChildren) throws ReverseException {
    Map<String, MdNode> toReverse = new HashMap<>();
    for (Object current : selectedChildren) {
      MdNode node = (MdNode) current;
      for (TreeIterator iterator = node.eAllContents(); iterator.hasNext();) {
        EObject element = (EObject) iterator.next();
        if (element instanceof MdNode
            && ((MdNode) element).getDefType().equals("com.stambia.appl.sap.bapi")) {
          try {
            String componentName = (String) ((MdNode) element)
                .evaluateXpathExpression("COMPONENT_NAME");
            String name = (String) ((MdNode) element).evaluateXpathExpression("ABAP_NAME");
            toReverse.put(componentName + "/" + "bapis" + "/" + name, (MdNode) element);
          } catch (XPathExpressionException e) {
            logger.warn("unexpected", e);
          }
        } else if (element instanceof MdNode
            && ((MdNode) element).getDefType().equals("com.stambia.appl.sap.idoc")) {
          try {
            String componentName = (String) ((MdNode) element)
                .evaluateXpathExpression("COMPONENT_NAME");
            String name = ((MdNode) element).getName();
            toReverse.put(componentName + "/" + "idocs" + "/" + name, (MdNode) element);
          } catch (XPathExpressionException e) {
            logger.warn("unexpected", e);
          }
        } else if (element instanceof MdNode
            && ((MdNode) element).getDefType().equals("com.stambia.appl.sap.table")) {
          try {
            String componentName = (String) ((MdNode) element)
                .evaluateXpathExpression("COMPONENT_NAME");
            String name = ((MdNode) element).getName();
            toReverse.put(componentName + "/" + "tables" + "/" + name, (MdNode) element);
          } catch (XPathExpressionException e) {
            logger.warn("unexpected", e);
          }
        } else if (element instanceof MdNode
            && ((MdNode) element).getDefType().equals("com.stambia.appl.sap.dataSource")) {
          try {
            String componentName = (String) ((MdNode) element)
                .evaluateXpathExpression("COMPONENT_NAME");
            String name = ((MdNode) element).getName();
            toReverse.put(componentName + "/" + "dataSources" + "/" + name, (MdNode) element);
          } catch (XPathExpressionException e) {
            logger.warn("unexpected", e);
          }

        }

      }
    }

    // A failure while reversing a BAPI is not caught inside the loop, so it ends the whole run as
    // a ReverseException. IDoc, table and data-source failures are logged, and the loop continues.
    try {
      fireReverseStarted(toReverse.keySet().toArray(), "Bapis");
      for (MdNode node : toReverse.values()) {
        String componentName = (String) node.evaluateXpathExpression("COMPONENT_NAME");
        if (node.getDefType().equals("com.stambia.appl.sap.bapi")) {
          fireObjectReverseStarted(componentName + "/" + node.getName(),
              "bapi");

          String abapName = (String) node.evaluateXpathExpression("ABAP_NAME");
          // The ABAP name, not the displayed BAPI name, identifies the remote function.
          function = createFunction(abapName);
          ISAPReverseAPI.IJCoParameterList list = function.getImportParameterList();
          MdNode parametersContainer = MdFactoryHelper
              .createMdNode("com.stambia.appl.sap.bapi.importParameterContainer");
          parametersContainer.setName("ImportParameters");
          MdNode structureContainer = MdFactoryHelper
              .createMdNode("com.stambia.appl.sap.bapi.importStructureContainer");
          structureContainer.setName("ImportStructures");
          // Changing parameters are reversed twice: once into the import containers and, further
          // down, into the export containers. Both times they are flagged as changing.
          reverseParameters(node, list, structureContainer, parametersContainer, null, false);
          ISAPReverseAPI.IJCoParameterList listChanging = function.getChangingParameterList();
          reverseParameters(node, listChanging, structureContainer, parametersContainer, null,
              true);

          list = function.getTableParameterList();
          MdNode tablesContainer = MdFactoryHelper
              .createMdNode("com.stambia.appl.sap.bapi.tableContainer");
          tablesContainer.setName("Tables");
          // Table parameters only go to the Tables container, so null is passed for the other two
          // containers.
          reverseParameters(node, list, null, null, tablesContainer, false);

          list = function.getExportParameterList();
          // New export containers are built because the import ones may already be attached to the
          // node.
          parametersContainer = MdFactoryHelper
              .createMdNode("com.stambia.appl.sap.bapi.exportParameterContainer");
          parametersContainer.setName("ExportParameters");
          structureContainer = MdFactoryHelper
              .createMdNode("com.stambia.appl.sap.bapi.exportStructureContainer");
          structureContainer.setName("ExportStructures");
          reverseParameters(node, list, structureContainer, parametersContainer, null, false);
          reverseParameters(node, listChanging, structureContainer, parametersContainer, null,
              true);

          fireObjectReverseEnded(componentName + "/" + node.getName(),
              "bapi");

        } else if (node.getDefType().equals("com.stambia.appl.sap.idoc")) {
          fireObjectReverseStarted(componentName + "/" + node.getName(),
              "idoc");
          try {
            connection.createTID();
            ISAPReverseAPI.WIDocFactory iDocFactory = sapReverseAPI.getIDocFactory();
            ISAPReverseAPI.WIDocDocument doc = null;
            // createIdoc sets basicType only for extension types. An extension is therefore built
            // from its base type plus its own name, and a base type from its name alone.
            String idocFrom = node.evaluate("@basicType");
            if (idocFrom == null || idocFrom.isEmpty()) {
              doc = iDocFactory.createIDocDocument(node.getName());
            } else {
              doc = iDocFactory.createIDocDocument(idocFrom, node.getName());
            }
            doc.setClient("hello");
            // The control record segment is created at position 0, and the root's child segments
            // below are numbered from 1. As a result it always comes first.
            createEDI_DC40Segment(node);
            ISAPReverseAPI.WIDocSegment segment = doc.getRootSegment();

            ISAPReverseAPI.WIDocSegmentMetaData sm = segment.getSegmentMetaData();
            int i = 1;
            for (ISAPReverseAPI.WIDocSegmentMetaData child : sm.getChildren()) {
              reverseSegment(node, child, i++);
            }
          } catch (Exception e) {
            logger.warn("unexpected", e);
          }

          fireObjectReverseEnded(componentName + "/" + node.getName(), "idoc");

        } else if (node.getDefType().equals("com.stambia.appl.sap.table")) {
          fireObjectReverseStarted(componentName + "/" + node.getName(),
              "table");
          try {
            reverseTable(node, true, null);
          } catch (Exception e) {
            logger.warn("unexpected", e);
          }

          fireObjectReverseEnded(componentName + "/" + node.getName(), "table");
        } else if (node.getDefType().equals("com.stambia.appl.sap.dataSource")) {
          fireObjectReverseStarted(componentName + "/" + node.getName(),
              "data Source");
          try {
            // A data source has no columns of its own here. Its fields come from DD03L for the
            // structure named in the node's structureName attribute, which createDataSource fills
            // from EXSTRUCT.
            reverseTable(node, false, node.getAttributeValueByXmlName("structureName"));
          } catch (Exception e) {
            logger.warn("unexpected", e);
          }

          fireObjectReverseEnded(componentName + "/" + node.getName(),
              "data Source");
        }

      }

    } catch (Exception e) {
      throw new ReverseException(e);
    }
    // The selected nodes are returned as given. The reversed content has already been added as
    // children of the nodes found below them.
    List result = Arrays.asList(selectedChildren);
    return result;
  }

  /**
   * Decimals and length of a data element as read from DD04L. getDatatype caches one entry per
   * name.
   */
  class DataTypeDesc {
    int decimal;
    int length;
  }

  /**
   * Sentinel cached when the DD04L lookup fails. Callers compare by identity to ignore it, since
   * its fields are both 0.
   */
  DataTypeDesc empty = new DataTypeDesc();
  Map<String, DataTypeDesc> datatypes = new HashMap<>();
  /**
   * Maps a package (DEVCLASS) to its component id. That id is then resolved through components
   * into a path.
   */
  Map<String, String> devClassToComponent;

  /**
   * Returns the cached DD04L description of a data element and queries it only on the first
   * request. The cache stores failures too, as the empty sentinel, so a missing or unreadable
   * element is not queried again. Only the active version (AS4LOCAL 'A') is read.
   */
  private DataTypeDesc getDatatype(String dataElementName) {
    DataTypeDesc dtd = datatypes.get(dataElementName);
    if (dtd == null) {
      logger.debug("###############");
      dtd = empty;
      ReadSapTable rstDataElement =
          new ReadSapTable("DD04L",
              "ROLLNAME = '" + escapeQuotes(dataElementName) + "' AND AS4LOCAL = 'A'", "DECIMALS",
              "LENG");
      try {
        rstDataElement.prepare();
        rstDataElement.execute();
        int _precision = Integer.valueOf(rstDataElement.getString("DECIMALS"));
        int _length = Integer.valueOf(rstDataElement.getString("LENG"));
        dtd = new DataTypeDesc();
        dtd.decimal = _precision;
        dtd.length = _length;
      } catch (Exception e) {
        logger.warn("unexpected", e);
      }
      datatypes.put(dataElementName, dtd);
    }
    return dtd;
  }

  /**
   * Adds one field node per record field, with one-based positions, and returns the field count.
   * reverseSegment uses that count to number child segments after the fields. For decimal fields,
   * the precision is first derived as output length minus internal length minus 1, for example 17
   * - 13 - 1 = 3. When DD04L has a different value for the data element, that value is used
   * instead.
   */
  private int reverseRecordMetadata(MdNode mdSegment, ISAPReverseAPI.WIDocRecordMetaData rm) {

    Integer count = rm.getNumFields();
    if (count != null && count > 0) {
      for (int i = 0; i < count; i++) {
        MdNode mdField = MdFactoryHelper.createMdNode("com.stambia.appl.sap.idoc.field", mdSegment);
        mdField.setPosition(BigInteger.valueOf(i + 1));
        if (rm.isDatatypeDecimal(i)) {
          int length = rm.getLength(i);
          int precision = rm.getOutputLength(i) - rm.getInternalLength(i) - 1;
          DataTypeDesc dtd = getDatatype(rm.getDataElementName(i));

          if (dtd != null && dtd != empty) {
            int _precision = dtd.decimal;
            if (_precision != precision) {
              logger.debug(rm.getDomainName(i) + "," + rm.getDataElementName(i) + rm.getName(i) + ","
                  + precision + "," + _precision + ",decimal");
              precision = _precision;
            }
            int _length = dtd.length;
            if (_length != length) {
              logger.debug(rm.getDomainName(i) + "," + rm.getDataElementName(i) + rm.getName(i) + ","
                  + length + "," + _length + ",length");
              length = _length;
            }
          }
          // The decimal attribute is written only for a positive precision, so decimal fields with
          // no fraction get none.
          if (precision > 0) {
            mdField.setAttribute("decimal", Long.toString(precision), false);
          }
        }
        mdField.setName(rm.getName(i));
        mdField.setAttribute("type", rm.getDataTypeName(i), false);
        // The size comes from the internal length, unlike BAPI fields, whose size adds the
        // decimals.
        mdField.setAttribute("size", Long.toString(rm.getInternalLength(i)),
            false);
        mdField.setAttribute("description", rm.getDescription(i), false);
      }
    }
    return count;
  }

  /**
   * Recursively adds a segment and its subtree. Fields take positions 1 to n, and child segments
   * continue from n+1, so with 5 fields the first child segment gets position 6. Each segment's
   * min and max occurrences are copied as text.
   */
  private void reverseSegment(MdNode parent, ISAPReverseAPI.WIDocSegmentMetaData sm, int position) {

    MdNode mdSegment = MdFactoryHelper.createMdNode("com.stambia.appl.sap.idoc.segment", parent);
    mdSegment.setName(sm.getType());
    mdSegment.setPosition(BigInteger.valueOf(position));
    mdSegment.setAttribute("description", sm.getDescription(), false);
    mdSegment.setAttribute("minOccurs", Long.toString(sm.getMinOccurrence()),
        false);
    mdSegment.setAttribute("maxOccurs", Long.toString(sm.getMaxOccurrence()),
        false);
    // The children are numbered in the order the metadata lists them, which keeps sibling segment
    // positions stable between runs.
    int i = reverseRecordMetadata(mdSegment, sm.getRecordMetaData()) + 1;
    for (ISAPReverseAPI.WIDocSegmentMetaData child : sm.getChildren()) {
      reverseSegment(mdSegment, child, i++);
    }
  }

  /**
   * Adds the fixed EDI_DC40 control record as a segment that occurs exactly once at position 0.
   * Its 36 fields, with types, sizes and texts, are fixed in code rather than read from the
   * system, and get positions 1 to 36 in call order.
   */
  private void createEDI_DC40Segment(MdNode parent) {
    MdNode mdSegment = MdFactoryHelper.createMdNode("com.stambia.appl.sap.idoc.segment", parent);
    mdSegment.setName("EDI_DC40");
    mdSegment.setPosition(BigInteger.valueOf(0));
    mdSegment.setAttribute("minOccurs", Long.toString(1), false);
    mdSegment.setAttribute("maxOccurs", Long.toString(1), false);

    int i = 1;
    createFieldSegement(mdSegment, i++, "TABNAM", "CHAR", 10, "Name of Table Structure");
    createFieldSegement(mdSegment, i++, "MANDT", "CLNT", 3, "Client");
    createFieldSegement(mdSegment, i++, "DOCNUM", "CHAR", 16, "IDoc number");
    createFieldSegement(mdSegment, i++, "DOCREL", "CHAR", 4, "SAP Release for IDoc");
    createFieldSegement(mdSegment, i++, "STATUS", "CHAR", 2, "Status of IDoc");
    createFieldSegement(mdSegment, i++, "DIRECT", "CHAR", 1, "Direction");
    createFieldSegement(mdSegment, i++, "OUTMOD", "CHAR", 1, "Output mode");
    createFieldSegement(mdSegment, i++, "EXPRSS", "CHAR", 1, "Overriding in inbound processing");
    createFieldSegement(mdSegment, i++, "TEST", "CHAR", 1, "Test flag");
    createFieldSegement(mdSegment, i++, "IDOCTYP", "CHAR", 30, "Name of basic type");
    createFieldSegement(mdSegment, i++, "CIMTYP", "CHAR", 30, "Extension (defined by customer)");
    createFieldSegement(mdSegment, i++, "MESTYP", "CHAR", 30, "Message type");
    createFieldSegement(mdSegment, i++, "MESCOD", "CHAR", 3, "Message code");
    createFieldSegement(mdSegment, i++, "MESFCT", "CHAR", 3, "Message Function");
    createFieldSegement(mdSegment, i++, "STD", "CHAR", 1, "EDI standard, flag");
    createFieldSegement(mdSegment, i++, "STDVRS", "CHAR", 6, "EDI standard, version and release");
    createFieldSegement(mdSegment, i++, "STDMES", "CHAR", 6, "EDI message type");
    createFieldSegement(mdSegment, i++, "SNDPOR", "CHAR", 10,
        "Sender port (SAP System, external subsystem)");
    createFieldSegement(mdSegment, i++, "SNDPRT", "CHAR", 2, "Partner type of sender");
    createFieldSegement(mdSegment, i++, "SNDPFC", "CHAR", 2, "Partner Function of sender");
    createFieldSegement(mdSegment, i++, "SNDPRN", "CHAR", 10, "Partner Number of sender");
    createFieldSegement(mdSegment, i++, "SNDSAD", "CHAR", 21, "Sender address (SADR)");
    createFieldSegement(mdSegment, i++, "SNDLAD", "CHAR", 70, "Logical address of sender");
    createFieldSegement(mdSegment, i++, "RCVPOR", "CHAR", 10, "Receiver port");
    createFieldSegement(mdSegment, i++, "RCVPRT", "CHAR", 2, "Partner Type of Receiver");
    createFieldSegement(mdSegment, i++, "RCVPFC", "CHAR", 2, "Partner function of recipient");
    createFieldSegement(mdSegment, i++, "RCVPRN", "CHAR", 10, "Partner Number of Receiver");
    createFieldSegement(mdSegment, i++, "RCVSAD", "CHAR", 21, "Recipeint address (SADR)");
    createFieldSegement(mdSegment, i++, "RCVLAD", "CHAR", 70, "Logical address of recipient");
    createFieldSegement(mdSegment, i++, "CREDAT", "DATS", 8, "Created on");
    createFieldSegement(mdSegment, i++, "CRETIM", "TIMS", 6, "Created at");
    createFieldSegement(mdSegment, i++, "REFINT", "CHAR", 14, "Transmission file (EDI interchange)");
    createFieldSegement(mdSegment, i++, "REFGRP", "CHAR", 14, "Message group (EDI Message Group)");
    createFieldSegement(mdSegment, i++, "REFMES", "CHAR", 14, "Message (EDI Message)");
    createFieldSegement(mdSegment, i++, "ARCKEY", "CHAR", 70, "Key for external message archive");
    createFieldSegement(mdSegment, i++, "SERIAL", "CHAR", 20, "Serialization");

  }

  /**
   * Adds one field under segment. A null description leaves the attribute unset.
   */
  private void createFieldSegement(MdNode segment, int position, String name, String type, int size,
      String description) {
    MdNode mdField = MdFactoryHelper.createMdNode("com.stambia.appl.sap.idoc.field", segment);
    mdField.setPosition(BigInteger.valueOf(position));
    mdField.setName(name);
    mdField.setAttribute("type", type, false);
    mdField.setAttribute("size", Long.toString(size), false);
    if (description != null) {
      mdField.setAttribute("description", description, false);
    }
  }

  public AttributeRefResolver getAttributeRefResolver() {
    return null;
  }

  public List<String> getChildren(String type, String parentName, String nameFilter,
      String... typesFilter) throws ReverseException {
    return null;
  }

  public List<Attribute> getMandatoryField() {
    return null;
  }

  /**
   * The single way to get a remote function. ReadSapTable and the BAPI code both call it, so it
   * needs the API that setConnection creates.
   */
  public ISAPReverseAPI.IJCoFunction createFunction(String name) throws Exception {
    return sapReverseAPI.createFunction(name);
  }

  /**
   * Loads and caches the lookup data needed to list objects, then fires a started/ended event pair
   * for every one of the 13 labelled steps. Steps that are already cached, or not selected, fire
   * their events without reading, so progress always counts the same 13 steps. The common part
   * (language, components, packages) runs once per connection. The IDoc, table, data-source and
   * BAPI parts each run once per connection, and only when their selection flag is set.
   */
  void refreshList() throws Exception {


    String T002 = "Language Keys";
    String DF14L = "Application Components";
    String DF14T = "Business Application Component Names";
    String TDEVC = "Object Directory & Packages";
    String TADIR1 = "Directory of Repository Objects";
    String TADIR2 = "Directory of Repository Objects";
    String EDCIM = "Extensions";
    String EDIMSG = "Output Types and Assignment to IDoc Types";
    String EDIDOT = "Short description of IDoc types";
    String TADIR3 = "Directory of Repository Objects";
    String DD02L = "SAP Tables";
    String DD02T = "SAP Table Texts";
    String BAPI_MONITOR_GETLIST = "Get List";
    String reverse[] = new String[] {T002, DF14L, DF14T, TDEVC, TADIR1, TADIR2, EDCIM, EDIMSG,
        EDIDOT, TADIR3, DD02L, DD02T, BAPI_MONITOR_GETLIST};

    fireReverseStarted(reverse, "Preparing");

    if (!commonReverse) {

      // The node's language is an ISO code. T002 maps LAISO to the SAP key SPRAS, and a code that
      // is missing or unmatched falls back to "E".
      String _language = (String) currentNode.evaluateXpathExpression("INTERNAL_REVERSE_LANGUAGE");
      language = null;
      fireObjectReverseStarted(T002, "Table");
      if (_language != null && !_language.isEmpty()) {
        // obtain the language key used by Sap
        ReadSapTable rstLanguage = new ReadSapTable("T002", null, "LAISO",
            "SPRAS");
        rstLanguage.prepare();
        rstLanguage.execute();
        Map<String, String> languages = new HashMap<>();
        do {
          String LAISO = rstLanguage.getString("LAISO").trim();
          String _SPRAS = rstLanguage.getString("SPRAS");
          String SPRAS = null;
          if (_SPRAS != null) {
            SPRAS = _SPRAS.trim();
            languages.put(LAISO, SPRAS);
          }
        } while (rstLanguage.next());
        language = languages.get(_language);
      }

      if (language == null) {
        language = "E";
      }

      fireObjectReverseEnded(T002, "Table");

      fireObjectReverseStarted(DF14L, "Table");
      // The component id to path map. The DF14T names and the TDEVC packages are both resolved
      // through it later.
      ReadSapTable rstComponents = new ReadSapTable("DF14L", null, "FCTR_ID",
          "PS_POSID");
      rstComponents.prepare();
      rstComponents.execute();
      components = new HashMap<>();
      do {
        String FCTR_ID = rstComponents.getString("FCTR_ID");
        String PS_POSID = rstComponents.getString("PS_POSID");
        if (PS_POSID != null && FCTR_ID != null) {
          components.put(FCTR_ID.trim(), PS_POSID.trim());
        }
      } while (rstComponents.next());
      fireObjectReverseEnded(DF14L, "Table");

      fireObjectReverseStarted(DF14T, "Table");
      // Names are keyed by path, not by id, because createComponent looks labels up by the path
      // prefixes it builds.
      ReadSapTable rstComponentNames = new ReadSapTable("DF14T", "LANGU = '" + language + "'",
          "FCTR_ID", "NAME");
      rstComponentNames.prepare();
      rstComponentNames.execute();
      componentLabels = new HashMap<>();
      if (rstComponentNames.hasData()) {
        do {
          String FCTR_ID = rstComponentNames.getString("FCTR_ID").trim();
          String NAME = rstComponentNames.getString("NAME").trim();
          String PS_POSID = components.get(FCTR_ID);
          componentLabels.put(PS_POSID, NAME);
        } while (rstComponentNames.next());
      }
      fireObjectReverseEnded(DF14T, "Table");

      fireObjectReverseStarted(TDEVC, "Table");
      devClassToComponent = new HashMap<>();
      // COMPONENT in TDEVC is a component id. For example, a package maps to an id, and components
      // turns that id into the path used as the node name.
      ReadSapTable rstPackages = new ReadSapTable("TDEVC", null, "COMPONENT",
          "DEVCLASS");
      rstPackages.prepare();
      rstPackages.execute();
      if (rstPackages.hasData()) {
        do {
          String COMPONENT = rstPackages.getString("COMPONENT").trim();
          String DEVCLASS = rstPackages.getString("DEVCLASS").trim();
          devClassToComponent.put(DEVCLASS, COMPONENT);
        } while (rstPackages.next());
      }
      // The flag is set only after all three common reads succeed, so an exception part-way
      // through leaves it false and the next call reads everything again.
      commonReverse = true;
      fireObjectReverseEnded(TDEVC, "Table");

    } else {
      fireObjectReverseStarted(T002, "Table");
      fireObjectReverseEnded(T002, "Table");
      fireObjectReverseStarted(DF14L, "Table");
      fireObjectReverseEnded(DF14L, "Table");
      fireObjectReverseStarted(DF14T, "Table");
      fireObjectReverseEnded(DF14T, "Table");
      fireObjectReverseStarted(TDEVC, "Table");
      fireObjectReverseEnded(TDEVC, "Table");
    }
    if (idoc && !idocReversed) {
      // IDoc types (IDOC) and extension types (IEXT) are read the same way into one map. The loop
      // counter only picks which progress label to fire.
      ReadSapTable rsts[] =
          new ReadSapTable[] {
              new ReadSapTable("TADIR", "OBJECT = 'IDOC'", "OBJ_NAME",
                  "DEVCLASS"),
              new ReadSapTable("TADIR", "OBJECT = 'IEXT'", "OBJ_NAME",
                  "DEVCLASS"),};
      Map<String, List<String>> idocsDevClass = new HashMap<>();
      idocs = new HashMap<>();
      int i = 1;
      for (ReadSapTable rst : rsts) {
        if (i == 1) {
          fireObjectReverseStarted(TADIR1, "Table");
        } else {
          fireObjectReverseStarted(TADIR2, "Table");
        }
        rst.prepare();
        rst.execute();
        if (rst.hasData()) {
          do {
            MyIdoc idoc = new MyIdoc();
            idoc.DOCTYPE = rst.getString("OBJ_NAME").trim();
            idoc.IDOCTYPE = idoc.DOCTYPE;
            // DOCTYPE and IDOCTYPE hold the same name, and the map is keyed by it, so a later
            // duplicate name replaces the earlier entry.
            idocs.put(idoc.IDOCTYPE, idoc);
            String DOCTYPE = rst.getString("OBJ_NAME").trim();
            String DEVCLASS = rst.getString("DEVCLASS").trim();
            String componentId = devClassToComponent.get(DEVCLASS);
            // If the package has no component, the path is null, and createIdoc then places the
            // IDoc in the top-level Idocs container.
            idoc.PS_POSID = components.get(componentId);
            List<String> list = idocsDevClass.get(DEVCLASS);
            if (list == null) {
              list = new ArrayList<>();
              idocsDevClass.put(DEVCLASS, list);
            }
            list.add(DOCTYPE);
          } while (rst.next());
        }
        if (i == 1) {
          fireObjectReverseEnded(TADIR1, "Table");
        } else {
          fireObjectReverseEnded(TADIR2, "Table");
        }
        i++;
      }
      fireObjectReverseStarted(EDCIM, "Table");
      ReadSapTable rstExtensions = new ReadSapTable("EDCIM", null, "CIMTYP",
          "IDOCTYP");
      rstExtensions.prepare();
      rstExtensions.execute();
      if (rstExtensions.hasData()) {
        do {
          String IDOCTYP = rstExtensions.getString("IDOCTYP").trim();
          String CIMTYP = rstExtensions.getString("CIMTYP").trim();
          // Only extension types get a base type. doReverse later passes it to createIDocDocument
          // through the basicType attribute.
          MyIdoc idoc = idocs.get(CIMTYP);
          if (idoc != null) {
            idoc.baseType = IDOCTYP;
          }
        } while (rstExtensions.next());
      }
      fireObjectReverseEnded(EDCIM, "Table");

      fireObjectReverseStarted(EDIMSG, "Table");
      ReadSapTable rstMessageTypes = new ReadSapTable("EDIMSG", null, "MESTYP",
          "IDOCTYP", "CIMTYP");
      rstMessageTypes.prepare();
      rstMessageTypes.execute();
      if (rstMessageTypes.hasData()) {

        do {
          String IDOCTYP = rstMessageTypes.getString("IDOCTYP").trim();
          String CIMTYP = rstMessageTypes.getString("CIMTYP");
          if (CIMTYP != null) {
            CIMTYP = CIMTYP.trim();
          }
          String MESTYP = rstMessageTypes.getString("MESTYP").trim();
          // A message type assigned to an extension is recorded on both the extension and its base
          // type. mesTypes is a set, so repeats are dropped.
          if (CIMTYP != null) {
            // sub idoc
            MyIdoc idoc = idocs.get(CIMTYP);
            if (idoc != null) {
              idoc.mesTypes.add(MESTYP);
            }
          }
          {
            MyIdoc idoc = idocs.get(IDOCTYP);
            if (idoc != null) {
              idoc.mesTypes.add(MESTYP);
            }
          }
        } while (rstMessageTypes.next());
      }
      fireObjectReverseEnded(EDIMSG, "Table");

      fireObjectReverseStarted(EDIDOT, "Table");
      ReadSapTable rstIdocTexts = new ReadSapTable("EDIDOT", "LANGUA =  '" + language + "'",
          "DOCTYP", "DESCRP");
      rstIdocTexts.prepare();
      rstIdocTexts.execute();
      if (rstIdocTexts.hasData()) {
        do {
          String DOCTYPE = rstIdocTexts.getString("DOCTYP");
          // Texts are matched by DOCTYP against the name key. A text for a type not found in TADIR
          // is ignored.
          MyIdoc idoc = idocs.get(DOCTYPE);
          if (idoc != null) {
            idoc.DESCR = rstIdocTexts.getString("DESCRP");
          }
        } while (rstIdocTexts.next());
      }
      fireObjectReverseEnded(EDIDOT, "Table");

      idocReversed = true;
    } else {
      fireObjectReverseStarted(TADIR1, "Table");
      fireObjectReverseEnded(TADIR1, "Table");
      fireObjectReverseStarted(TADIR2, "Table");
      fireObjectReverseEnded(TADIR2, "Table");
      fireObjectReverseStarted(EDCIM, "Table");
      fireObjectReverseEnded(EDCIM, "Table");
      fireObjectReverseStarted(EDIMSG, "Table");
      fireObjectReverseEnded(EDIMSG, "Table");
      fireObjectReverseStarted(EDIDOT, "Table");
      fireObjectReverseEnded(EDIDOT, "Table");
    }

    if (table && !tableReversed) {
      ReadSapTable rsts[] =
          new ReadSapTable[] {new ReadSapTable("TADIR", "OBJECT = 'TABL'",
              "OBJ_NAME", "DEVCLASS"),};
      fireObjectReverseStarted(TADIR3, "Table");
      // TADIR rows give each table its package and component. DD02L then decides which tables are
      // listed.
      Map<String, MyTable> _tables = new HashMap<>();
      tables = new HashMap<>();
      for (ReadSapTable rst : rsts) {
        rst.prepare();
        rst.execute();

        if (rst.hasData()) {
          do {
            MyTable _table = new MyTable();
            _table.tabname = rst.getString("OBJ_NAME").trim();
            _table.devclass = rst.getString("DEVCLASS").trim();
            String componentId = devClassToComponent.get(_table.devclass);
            _table.PS_POSID = components.get(componentId);
            _tables.put(_table.tabname, _table);
          } while (rst.next());
        }
      }
      fireObjectReverseEnded(TADIR3, "Table");

      fireObjectReverseStarted(DD02L, "Table");
      ReadSapTable _table =
          new ReadSapTable("DD02L", "TABCLASS <> 'INTTAB' AND TABCLASS <> 'APPEND'",
              "TABNAME", "TABCLASS");
      _table.prepare();
      _table.execute();
      if (_table.hasData()) {
        do {
          String tabbname = _table.getString("TABNAME");
          MyTable table = _tables.get(tabbname);
          // A table found in DD02L but not in TADIR is still listed, but without a type or
          // component. It then lands in the top-level Tables container.
          if (table != null) {
            table.type = _table.getString("TABCLASS");
          } else {
            table = new MyTable();
            table.tabname = tabbname;
          }
          tables.put(tabbname, table);
        } while (_table.next());
      }
      fireObjectReverseEnded(DD02L, "Table");

      fireObjectReverseStarted(DD02T, "Table");
      _table =
          new ReadSapTable("DD02T",
              "DDLANGUAGE =  '" + language + "'", "TABNAME", "DDTEXT");
      _table.prepare();
      _table.execute();
      if (_table.hasData()) {
        do {
          String tabbname = _table.getString("TABNAME");
          MyTable table = tables.get(tabbname);
          if (table != null) {
            table.DESCR = _table.getString("DDTEXT");
          }
        } while (_table.next());
      }
      fireObjectReverseEnded(DD02T, "Table");

      tableReversed = true;
    } else {
      fireObjectReverseStarted(TADIR3, "Table");
      fireObjectReverseEnded(TADIR3, "Table");
      fireObjectReverseStarted(DD02L, "Table");
      fireObjectReverseEnded(DD02L, "Table");
      fireObjectReverseStarted(DD02T, "Table");
      fireObjectReverseEnded(DD02T, "Table");
    }
    if (dataSource && !datasourceReversed) {
      ReadSapTable rsts[] =
          new ReadSapTable[] {
              new ReadSapTable("ROOSOURCE", "EXSTRUCT is not null",
                  "OLTPSOURCE", "APPLNM", "EXSTRUCT",
                  "OBJVERS"),};
      dataSources = new HashMap<>();
      for (ReadSapTable rst : rsts) {
        rst.prepare();
        rst.execute();
        if (rst.hasData()) {
          do {
            MyDataSource _dtsource = new MyDataSource();
            _dtsource.datasourcename = rst.getString("OLTPSOURCE").trim();
            _dtsource.exStruct = rst.getString("EXSTRUCT").trim();
            dataSources.put(_dtsource.datasourcename, _dtsource);
          } while (rst.next());
        }
      }
      datasourceReversed = true;
    }
    if (bapi && !bapiReversed) {
      fireObjectReverseStarted(BAPI_MONITOR_GETLIST, "Bapi");
      function = createFunction("BAPI_MONITOR_GETLIST");

      if (function == null) {
        logger.debug("BAPI_MONITOR_GETLIST not found in SAP.");
        throw new Exception("BAPI_MONITOR_GETLIST not found in SAP.");
      }
      // BAPIS_POTENTIAL is set to "X" before execute. The returned list is then kept in codes for
      // getMdNodeChildren.
      function.getImportParameterList().setValue("BAPIS_POTENTIAL", "X");
      function.execute();

      ISAPReverseAPI.IJCoStructure returnStructure = function.getExportParameterList()
          .getStructure("RETURN");

      // An empty TYPE or "S" is accepted. Any other type aborts the listing with the returned
      // MESSAGE.
      if (!returnStructure.getString("TYPE").equals("")
          && !returnStructure.getString("TYPE").equals("S")) {
        logger.debug(returnStructure.getString("MESSAGE"));
        throw new Exception(returnStructure.getString("MESSAGE"));
      }

      codes = function.getTableParameterList().getTable("BAPILIST");
      fireObjectReverseEnded(BAPI_MONITOR_GETLIST, "Bapi");

      bapiReversed = true;
    } else {

      fireObjectReverseStarted(BAPI_MONITOR_GETLIST, "Bapi");
      fireObjectReverseEnded(BAPI_MONITOR_GETLIST, "Bapi");
    }
  }

  /**
   * One IDoc or extension type collected by refreshList. baseType is set only for extensions.
   */
  class MyIdoc {
    public String IDOCTYPE;
    String DOCTYPE;
    String DESCR;
    String PS_POSID;
    String baseType;
    Set<String> mesTypes = new HashSet<String>();
  }

  class MyTable {
    public String tabname;
    String devclass;
    String DESCR;
    String PS_POSID;
    String type;
  }
  
  /**
   * One data source from ROOSOURCE. refreshList fills only datasourcename and exStruct, so the
   * other fields stay null.
   */
  class MyDataSource {
    public String datasourcename;
    String devclass;
    String DESCR;
    String PS_POSID;
    String type;
    String exStruct;
  }

  /**
   * Reads rows of an SAP table through /SAPDS/RFC_READ_TABLE2. Use it in this order: construct
   * with a table, filters and field names, optionally set noData, call prepare, then execute, then
   * read with getString and next. Each result row comes back as one delimited string, which is
   * split into values by the position of each requested field.
   */
  class ReadSapTable {
    /**
     * The function can return rows in any of five output tables. This wrapper walks them in the
     * order of the number in their name, so callers see a single row sequence.
     */
    private class SapTableOutputData {
      private final ISAPReverseAPI.IJCoTable data128;
      private final ISAPReverseAPI.IJCoTable data512;
      private final ISAPReverseAPI.IJCoTable data2048;
      private final ISAPReverseAPI.IJCoTable data8192;
      private final ISAPReverseAPI.IJCoTable data30k;
      private ISAPReverseAPI.IJCoTable currentData;

      private SapTableOutputData() {
        this.data128 = getTable("TBLOUT128");
        this.data512 = getTable("TBLOUT512");
        this.data2048 = getTable("TBLOUT2048");
        this.data8192 = getTable("TBLOUT8192");
        this.data30k = getTable("TBLOUT30000");
        // Reading starts at the 128 table. hasData and nextRow move on when it holds nothing.
        this.currentData = this.data128;
      }

      private ISAPReverseAPI.IJCoTable getTable(String name) {
        return myFunction.getTableParameterList().getTable(name);
      }

      /**
       * Rows with an empty WA value are skipped by advancing and trying again. The 30000 table is
       * the end, so its value is returned even when empty.
       */
      private String getWa() {
        String wa = currentData.getString("WA");
        if ((wa == null || wa.isEmpty()) && this.data30k != this.currentData) {
          nextRow();
          wa = getWa();
        }
        return wa;
      }

      /**
       * Advances in the current output table. When that table is exhausted, it moves to the next
       * wider one (128, 512, 2048, 8192, then 30000) and goes on at its first row, or further
       * when it is empty. The 30000 table is the last, so false from it ends the whole result.
       */
      private boolean nextRow() {
        boolean hasNext = this.currentData.nextRow();
        if (!hasNext && this.data30k != this.currentData) {
          if (this.data128 == this.currentData) {
            this.currentData = this.data512;
          } else if (this.data512 == this.currentData) {
            this.currentData = this.data2048;
          } else if (this.data2048 == this.currentData) {
            this.currentData = this.data8192;
          } else if (this.data8192 == this.currentData) {
            this.currentData = this.data30k;
          }
          // The table was left on its first row by the function call.
          hasNext = this.currentData.getNumRows() > 0 || nextRow();
        }
        return hasNext;
      }

      /**
       * Moves to the first output table that has both columns and rows. The answer for the 30000
       * table is final.
       */
      private boolean hasData() {
        boolean hasData = this.currentData.getNumColumns() > 0
            && this.currentData.getNumRows() > 0;
        if (!hasData && this.data30k != this.currentData) {
          nextRow();
          hasData = hasData();
        }
        return hasData;
      }
    }

    String tableName;
    // Descriptions may hold commas, so fields are separated by a character that texts rarely use.
    String delimiter = "|";
    /**
     * Field names in request order. Their index is the position of each value in the split WA
     * string.
     */
    String fields[];
    /**
     * Each comma-separated piece of the constructor filter becomes its own OPTIONS row.
     */
    String filters[];

    /**
     * Maps each requested field to its index in a split row. prepare fills it, so getString only
     * works after prepare and only for names given to the constructor.
     */
    Map<String, Integer> positions = new HashMap<>();
    ISAPReverseAPI.IJCoFunction myFunction;
    boolean noData = false;
    private SapTableOutputData data;
    private boolean hasData;

    public ReadSapTable(String tableName, String filters, String... fields) {
      // A null filter means no OPTIONS rows, so every row of the table is read.
      this.filters = filters != null ? filters.split(",") : null;
      this.tableName = tableName;
      this.fields = fields;
    }

    /**
     * Valid after execute. This is the row count of FIELDS, which the no-field column pass in
     * reverseTable relies on being filled by the function.
     */
    public int getNumColumns() {
      return myFunction.getTableParameterList().getTable("FIELDS").getNumRows();
    }

    public String getFieldText(int position) {
      ISAPReverseAPI.IJCoTable _fields = myFunction.getTableParameterList().getTable("FIELDS");
      // setRow moves the shared FIELDS cursor, so these getters read whichever row was set last.
      _fields.setRow(position);
      return _fields.getString("FIELDTEXT");
    }

    public String getFieldName(int position) {
      ISAPReverseAPI.IJCoTable _fields = myFunction.getTableParameterList().getTable("FIELDS");
      _fields.setRow(position);
      return _fields.getString("FIELDNAME");
    }

    public String getFieldType(int position) {
      ISAPReverseAPI.IJCoTable _fields = myFunction.getTableParameterList().getTable("FIELDS");
      _fields.setRow(position);
      return _fields.getString("TYPE");
    }

    public void prepare() throws Exception {
      myFunction = createFunction("/SAPDS/RFC_READ_TABLE2");
      ISAPReverseAPI.IJCoParameterList imp = this.myFunction.getImportParameterList();
      if (noData) {
        imp.setValue("NO_DATA", "Y");
      }
      imp.setValue("QUERY_TABLE", tableName);
      if (delimiter != null) {
        imp.setValue("DELIMITER", delimiter);
      }
      if (this.filters != null && filters.length > 0) {
        ISAPReverseAPI.IJCoTable _filters =
            myFunction.getTableParameterList().getTable("OPTIONS");
        for (String filter : filters) {
          _filters.appendRow();
          _filters.setValue("TEXT", filter);
        }
      }
      // With no fields given, FIELDS stays empty and positions stays empty too, so getString is
      // unusable. Only the field metadata in FIELDS can be read.
      if (fields.length > 0) {
        ISAPReverseAPI.IJCoTable _fields = myFunction.getTableParameterList().getTable("FIELDS");
        int i = 0;
        for (String field : fields) {
          positions.put(field, i++);
          _fields.appendRow();
          _fields.setValue("FIELDNAME", field);
        }
      }
    }

    /**
     * The output wrapper is rebuilt after each execute. hasData positions it on the first table
     * with data, and splitData then splits that first row.
     */
    public void execute() throws Exception {
      myFunction.execute();
      this.data = new SapTableOutputData();
      hasData();
      splitData();
    }

    String datas[];

    /**
     * datas is left unchanged when there is no data or WA is null, so values from an earlier row
     * can remain.
     */
    private void splitData() {
      if (hasData()) {
        String wa = this.data.getWa();
        if (wa != null) {
          // Pattern.quote is needed because "|" is regex alternation. An unquoted split("|") would
          // cut the row between every character.
          datas = wa.split(Pattern.quote(this.delimiter));
        }
      }
    }

    /**
     * Advances to the next row, possibly in the next output table, and splits it. When it returns
     * false, datas still holds the last row.
     */
    public boolean next() {
      boolean hasNext = this.data.nextRow();
      if (hasNext) {
        splitData();
      }
      return hasNext;
    }

    public boolean hasData() {
      return this.hasData = this.data.hasData();
    }

    /**
     * Returns the trimmed value at the field's position. For example, with fields ("FIELDNAME",
     * "POSITION") and WA "MATNR |0001", getString("POSITION") returns "0001". It returns null when
     * the row has fewer pieces than the position or no row was split.
     */
    public String getString(String name) {
      int position = positions.get(name);
      if (datas != null && datas.length > position) {
        String value = datas[position];
        return value != null ? value.trim() : null;
      }
      return null;
    }
  }

  /**
   * Matches name against a wildcard expression, ignoring case by uppercasing both sides, and the
   * match must cover the whole name. For example, "bapi_*" becomes "BAPI_(.*)" and matches
   * "BAPI_USER_GET". A null name never matches.
   */
  private static boolean testName(String name, String expression) {
    if (name != null) {
      String exp = replaceWildCharsWithGroups(expression);
      return name.toUpperCase().matches(exp.toUpperCase());
    } else {
      return false;
    }
  }

  /**
   * Small util function to allow the comparison to wild cards (i.e. * and ?)<br>
   * in a string.
   * 
   * @param wild the wild card string
   * @return the pattern string
   */
  private static String replaceWildCharsWithGroups(String wild) {
    StringBuffer buffer = new StringBuffer();
    char[] chars = wild.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '*') {
        buffer.append("(.*)");
      } else if (chars[i] == '?') {
        buffer.append("(.)");
      } else if ("+()^$.{}[]|\\".indexOf(chars[i]) != -1) {
        buffer.append('\\').append(chars[i]);
      } else {
        buffer.append(chars[i]);
      }
    }
    return buffer.toString();
  }

  /**
   * Per-connection caches of what refreshList has loaded. setConnection resets them all when the
   * connection changes.
   */
  boolean commonReverse = false;
  boolean idocReversed = false;
  boolean bapiReversed = false;
  boolean rfcReversed = false;
  boolean datasourceReversed = false;

  /**
   * Which object kinds to list or load. getMdNodeChildren rewrites them on every call; the true
   * defaults apply only before the first call.
   */
  boolean idoc = true;
  boolean bapi = true;
  boolean rfc = true;
  boolean table = true;
  boolean dataSource = true;
  /**
   * The node being listed or reversed. Top-level nodes returned by the listing use it as their
   * substitute container, and setConnection reads its module attribute.
   */
  MdNode currentNode;

  /**
   * Lists the selectable objects of the kinds named in typesFilter, optionally filtered by a name
   * pattern. It returns only the top-level nodes (components or kind containers without a
   * component), with everything else nested below them. A null or empty typesFilter turns every
   * kind off, so the result is empty, although the common lookup data is still loaded. Any failure
   * is wrapped in ReverseException.
   */
  public List<MdNode> getMdNodeChildren(String type, String parentName, String nameFilter,
      String... typesFilter) throws ReverseException {
    idoc = false;
    bapi = false;
    rfc = false;
    table = false;
    dataSource = false;

    if (typesFilter != null) {
      for (String _type : typesFilter) {
        // "bapi or rfc" turns on both flags. Type strings this method does not recognise are
        // ignored.
        if (_type.equals("bapi or rfc")){
          bapi = true;
          rfc = true;
        } else if (_type.equals("idoc")) {
          idoc = true;
        } else if (_type.equals("table")) {
          table = true;
        }else if (_type.equals("data source")){
          dataSource = true;
        }
      }
    }

    try {
      // A name without '*' is looked up first as a remote function. An exception from this lookup
      // aborts the whole listing through the outer catch.
      if (nameFilter != null && nameFilter.length() > 0 && !nameFilter.contains("*"))
        function = createFunction(nameFilter);

      refreshList();

      HashMap<String, MdNode> map = new HashMap<>();
      List<MdNode> list = new ArrayList<>();
      HashSet<String> allComponents = new HashSet<>();
      if (bapi || rfc) {
        // A name without a wildcard is also tried as a function that BAPI_MONITOR_GETLIST might
        // not list. It is added with no component and no object, using the given name as both
        // names, and any error is ignored.
        if (nameFilter!=null && !nameFilter.contains("*")) {
          try {
            ISAPReverseAPI.IJCoFunction func = createFunction(nameFilter);
            if(func!=null){
              createBapi(allComponents, map, list, null, null, nameFilter, nameFilter,false);
            }
          } catch (Exception e) {
          }
        }
        // codes comes from the cached BAPI list, and setRow moves its shared cursor so createBapi
        // can read BAPI_TEXT from the same row.
        for (int i = 0; i < codes.getNumRows(); i++) {
          codes.setRow(i);
          String abapName = codes.getString("ABAPNAME");
          String bapiName = codes.getString("BAPINAME");
          String objectName = codes.getString("OBJECTNAME");
          String componentName = codes.getString("COMP");
          if (abapName != null && !abapName.isEmpty()) {
            // With a filter, a BAPI is kept when any of its four names matches, so filtering by a
            // component path lists all of that component's BAPIs.
            if(nameFilter==null||nameFilter.isEmpty()||testName(bapiName,nameFilter)||testName(objectName,nameFilter)||testName(componentName,nameFilter)||testName(abapName,nameFilter)){
              createBapi(allComponents, map, list, componentName, objectName, bapiName, abapName,true);
            }
          }
        }
      }
      if (idoc) {
        for (MyIdoc idoc : idocs.values()) {
          if(nameFilter!=null&&!nameFilter.isEmpty()){
            // IDocs match by type name or component path, not by description.
            if(!testName(idoc.DOCTYPE,nameFilter)&&!testName(idoc.PS_POSID,nameFilter)){
              continue;
            }
          }
          createIdoc(idoc, allComponents, map, list);
        }
      }
      if (table) {
        for (MyTable table : tables.values()) {
          if (nameFilter != null && !nameFilter.isEmpty() && !testName(table.tabname, nameFilter)
              && !testName(table.PS_POSID, nameFilter)) {
            continue;
          }
          createTable(table, allComponents, map, list);
        }
      }
      if (dataSource) {
        for (MyDataSource source : dataSources.values()) {
          if (nameFilter != null && !nameFilter.isEmpty()
              && !testName(source.datasourcename, nameFilter)
              && !testName(source.PS_POSID, nameFilter)) {
            continue;
          }
          createDataSource(source, allComponents, map, list);
        }
      }
      return list;
    } catch (Exception e) {
      throw new ReverseException(e);
    }
  }

  /**
   * Adds one IDoc under its component's Idocs container. The container is reused if present and
   * created otherwise: under the component node, or at top level when there is no component. Only
   * a top-level container whose substitute container is currentNode is reused.
   */
  private void createIdoc(MyIdoc idoc, HashSet<String> allComponents, HashMap<String, MdNode> map,
      List<MdNode> list) {
    MdNode _node = createComponent(allComponents, map, list, idoc.PS_POSID);
    MdNode idocContainer = null;
    if (_node == null) {
      for (MdNode __node : list) {
        if (__node.getDefType().equals("com.stambia.appl.sap.idocContainer")
            && __node.getSubstituteContainer() == currentNode) {
          idocContainer = __node;
          break;
        }
      }
    } else {
      List<MdNode> nodes = _node.getNodeByCode("com.stambia.appl.sap.idocContainer");
      if (nodes.size() > 0) {
        idocContainer = nodes.get(0);
      }
    }

    if (idocContainer == null) {
      idocContainer = MdFactoryHelper.createMdNode("com.stambia.appl.sap.idocContainer");
      idocContainer.setName("Idocs");
      if (_node != null) {
        _node.getNode().add(idocContainer);
      } else {
        idocContainer.setSubstituteContainer(currentNode);
        list.add(idocContainer);
      }
    }
    MdNode _idoc = MdFactoryHelper.createMdNode("com.stambia.appl.sap.idoc");
    _idoc.setName(idoc.DOCTYPE);
    idocContainer.getNode().add(_idoc);
    if (idoc.baseType != null) {
      _idoc.setAttribute("basicType", idoc.baseType, false);
    }
    // The description may be null when EDIDOT had no text in the chosen language.
    _idoc.setAttribute("description", idoc.DESCR, false);
  }

  /**
   * Same placement rules as createIdoc, using a Tables container. The type stays null for tables
   * that are not in TADIR.
   */
  private void createTable(MyTable table, HashSet<String> allComponents, HashMap<String, MdNode> map,
      List<MdNode> list) {
    MdNode _node = createComponent(allComponents, map, list, table.PS_POSID);
    MdNode tableContainer = null;
    if (_node == null) {
      for (MdNode __node : list) {
        if (__node.getDefType().equals("com.stambia.appl.sap.tableContainer")
            && __node.getSubstituteContainer() == currentNode) {
          tableContainer = __node;
          break;
        }
      }
    } else {
      List<MdNode> nodes = _node.getNodeByCode("com.stambia.appl.sap.tableContainer");
      if (nodes.size() > 0) {
        tableContainer = nodes.get(0);
      }
    }

    if (tableContainer == null) {
      tableContainer = MdFactoryHelper.createMdNode("com.stambia.appl.sap.tableContainer");
      tableContainer.setName("Tables");
      if (_node != null) {
        _node.getNode().add(tableContainer);
      } else {
        tableContainer.setSubstituteContainer(currentNode);
        list.add(tableContainer);
      }
    }
    MdNode _table = MdFactoryHelper.createMdNode("com.stambia.appl.sap.table");
    _table.setName(table.tabname);
    tableContainer.getNode().add(_table);
    _table.setAttribute("description", table.DESCR, false);
    _table.setAttribute("type", table.type, false);
  }
  
  /**
   * Same placement rules as createIdoc, using a Data Sources container. It also stores the extract
   * structure, which doReverse reads back as structureName.
   */
  private void createDataSource(MyDataSource source, HashSet<String> allComponents, HashMap<String, MdNode> map,
      List<MdNode> list) {
    MdNode _node = createComponent(allComponents, map, list, source.PS_POSID);
    MdNode dataSourceContainer = null;
    if (_node == null) {
      for (MdNode __node : list) {
        if (__node.getDefType().equals("com.stambia.appl.sap.dataSourceContainer")
            && __node.getSubstituteContainer() == currentNode) {
          dataSourceContainer = __node;
          break;
        }
      }
    } else {
      List<MdNode> nodes = _node.getNodeByCode("com.stambia.appl.sap.dataSourceContainer");
      if (nodes.size() > 0) {
        dataSourceContainer = nodes.get(0);
      }
    }

    if (dataSourceContainer == null) {
      dataSourceContainer = MdFactoryHelper.createMdNode("com.stambia.appl.sap.dataSourceContainer");
      if (_node != null) {
        _node.getNode().add(dataSourceContainer);
      } else {
        dataSourceContainer.setSubstituteContainer(currentNode);
        list.add(dataSourceContainer);
      }
      dataSourceContainer.setName("Data Sources");
    }
    MdNode _table = MdFactoryHelper.createMdNode("com.stambia.appl.sap.dataSource");
    _table.setName(source.datasourcename);
    dataSourceContainer.getNode().add(_table);
    _table.setAttribute("description", source.DESCR, false);
    _table.setAttribute("type", source.type, false);
    _table.setAttribute("structureName", source.exStruct, false);
  }

  /**
   * Returns the node for a component path, creating it and every missing ancestor. "A-B-C" gives
   * nested nodes "A", "A-B" and "A-B-C". A new top-level node is attached to currentNode as its
   * substitute container and added to list. The map caches every prefix, so siblings share their
   * parents. A null or empty path returns null, which sends the object to a top-level container.
   */
  private MdNode createComponent(HashSet<String> allComponents, HashMap<String, MdNode> map,
      List<MdNode> list, String componentName) {
    MdNode _node = null;
    if (componentName != null && !componentName.isEmpty()) {
      if (!allComponents.contains(componentName)) {
        allComponents.add(componentName);
      }
      String splits[] = componentName.split("-");
      String prec = "";
      MdNode precNode = null;
      _node = map.get(componentName);
      if (_node == null && splits != null) {
        for (String n : splits) {
          if (!prec.isEmpty()) {
            prec += "-";
          }
          prec += n;
          _node = map.get(prec);
          if (_node == null) {
            _node = MdFactoryHelper.createMdNode("com.stambia.appl.sap.component");
            if (precNode != null) {
              precNode.getNode().add(_node);
            } else {
              _node.setSubstituteContainer(currentNode);
              list.add(_node);
            }
            // The label is looked up per prefix, so each level shows its own DF14T name if one
            // exists.
            String label = componentLabels.get(prec);
            if (label != null) {
              _node.setAttribute("description", label,
                  false);
            }
            _node.setName(prec);
            map.put(prec, _node);
          }
          precNode = _node;
        }
      }
    }
    return _node;
  }

  /**
   * Adds one BAPI node under its component's Bapis/Rfcs container, inside an object node when
   * objectName is set. bapiName must be non-null. When it is empty, the ABAP name is shown
   * instead. useCodes reads the description from the current row of codes, so the caller must have
   * set that row.
   */
  private void createBapi(HashSet<String> allComponents, HashMap<String, MdNode> map,
      List<MdNode> list, String componentName, String objectName, String bapiName, String abapName, boolean useCodes) {
    MdNode _node = createComponent(allComponents, map, list, componentName);
    MdNode bapiContanier = null;
    if (_node == null) {
      for (MdNode __node : list) {
        if (__node.getDefType().equals("com.stambia.appl.sap.bapiContainer")
            && __node.getSubstituteContainer() == currentNode) {
          bapiContanier = __node;
          break;
        }
      }
    } else {
      List<MdNode> nodes = _node.getNodeByCode("com.stambia.appl.sap.bapiContainer");
      if (nodes.size() > 0) {
        bapiContanier = nodes.get(0);
      }
    }

    if (bapiContanier == null) {
      bapiContanier = MdFactoryHelper.createMdNode("com.stambia.appl.sap.bapiContainer");
      bapiContanier.setName("Bapis/Rfcs");
      if (_node != null) {
        _node.getNode().add(bapiContanier);
      } else {
        bapiContanier.setSubstituteContainer(currentNode);
        list.add(bapiContanier);
      }
    }
    MdNode parent = null;
    if (objectName == null || objectName.isEmpty())
      parent = bapiContanier;
    else {
      // Object nodes are found by name under the container, so BAPIs of the same business object
      // share one node.
      parent = bapiContanier.getNodeByName("com.stambia.appl.sap.object", objectName);
      if (parent == null) {
        parent = MdFactoryHelper.createMdNode("com.stambia.appl.sap.object");
        parent.setName(objectName);
        bapiContanier.getNode().add(parent);
      }
    }
    MdNode bapi = MdFactoryHelper.createMdNode("com.stambia.appl.sap.bapi");
    bapi.setName(!bapiName.isEmpty() ? bapiName : abapName);
    parent.getNode().add(bapi);
    bapi.setAttribute("abapName"
        , abapName, false);
    if(useCodes){
      bapi.setAttribute("description", codes.getString("BAPI_TEXT"), false);
    }
  }

  public void setConf(String conf) {
  }

  /**
   * Acts only when a different connection object is passed. It clears every cache so the next
   * listing reads the system again, then builds the reverse API for the node's module. Reading the
   * module needs setNode first. Any failure there is ignored and leaves the module name null.
   */
  public void setConnection(Object connection) throws ReverseException {
    if (this.connection != connection) {
      this.connection = (ISAPReverseAPI.ISAPConnection) connection;
      commonReverse = false;
      bapiReversed = false;
      idocReversed = false;
      rfcReversed = false;
      tableReversed = false;
      datasourceReversed = false;
      String moduleName = null;
      try {
        try {
          moduleName = currentNode.evaluate("@module");
        } catch (Exception e) {
        }
        this.sapReverseAPI = SAPFactoryProvider.INSTANCE.getReverseFactory(moduleName)
            .createAPI(this.connection);
      } catch (Exception ex) {
        throw new ReverseException(ex.getMessage(), ex);
      }
    }
  }

  public void setNode(MdNode node) {
    currentNode = node;
  }

}
