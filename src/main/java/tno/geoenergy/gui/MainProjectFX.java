package tno.geoenergy.gui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tno.geoenergy.ApplicationInfo;
import tno.geoenergy.properties.Grid2DProperty;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.PropertyFactory;
import tno.geoenergy.properties.SpreadsheetProperty;
import tno.geoenergy.properties.StringProperty;
import tno.geoenergy.properties.WellProperty;
import tno.geoenergy.properties.WellSpreadsheetProperty;
import tno.geoenergy.properties.WellStringProperty;

/**
 * Base of the projects of the JavaFX programs: the settings XML of the properties in the
 * PropertyFactory registry. Each property is one element, matched by name on reading; list values
 * are joined with PropertyFactory's XML separator, spreadsheet rows are child elements.
 *
 * <pre>
 * &lt;project application="NAME" version="1.0" wells="2"&gt;
 *   &lt;property name="x spacing (grid cell size)" value="50.0"/&gt;
 *   &lt;property name="model top depth" value="2000.0" usegrid="false" file="none"/&gt;
 *   &lt;property name="well name" value="INJ;PROD"/&gt;
 *   &lt;property name="model3d layers"&gt;&lt;row&gt;a;1;...&lt;/row&gt;&lt;/property&gt;
 *   &lt;property name="well deviation"&gt;&lt;well&gt;&lt;row&gt;...&lt;/row&gt;&lt;/well&gt;&lt;/property&gt;
 * &lt;/project&gt;
 * </pre>
 */
public abstract class MainProjectFX {

	/** Set by the progress window when the user aborts; calculations check it. */
	public static boolean calcUserAbort = false;

	/**
	 * Parses the file and returns its root element.
	 */
	public Element getRootElement(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
		return builder.parse(file).getDocumentElement();
	}

	/**
	 * Sets the registered properties to the values of the property elements under root. The well
	 * count is restored first; properties the file does not name keep their value.
	 */
	public void readProperties(Element root) {
		if (root.hasAttribute("wells")) {
			PropertyFactory.setITYPEVECTOR(Integer.parseInt(root.getAttribute("wells")));
			PropertyFactory.updateVector();
		}
		Map<String, Element> elements = new HashMap<>();
		NodeList nodes = root.getElementsByTagName("property");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			elements.put(e.getAttribute("name"), e);
		}
		for (Property p : PropertyFactory.getALLPROPERTIES()) {
			Element e = elements.get(p.getName());
			if (e != null)
				readProperty(p, e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void readProperty(Property p, Element e) {
		String value = e.getAttribute("value");
		if (p instanceof WellStringProperty) {
			((WellStringProperty) p).setValues(split(value));
		} else if (p instanceof WellProperty) {
			((WellProperty) p).setValues(Arrays.stream(split(value)).mapToDouble(Double::parseDouble).toArray());
		} else if (p instanceof WellSpreadsheetProperty) {
			List wells = new Vector<List<List<String>>>();
			NodeList wellNodes = e.getElementsByTagName("well");
			for (int i = 0; i < wellNodes.getLength(); i++)
				wells.add(readRows((Element) wellNodes.item(i)));
			((WellSpreadsheetProperty) p).setValues(wells);
		} else if (p instanceof SpreadsheetProperty) {
			((SpreadsheetProperty) p).setValues(readRows(e));
		} else if (p instanceof StringProperty) {
			((StringProperty) p).setInput(value);
		} else {
			if (!value.isEmpty())
				p.setDefaultValue(Double.parseDouble(value));
			if (p instanceof Grid2DProperty) {
				((Grid2DProperty) p).setUsegrid(Boolean.parseBoolean(e.getAttribute("usegrid")));
				((Grid2DProperty) p).setFileName(e.getAttribute("file"));
			}
		}
	}

	private List<List<String>> readRows(Element parent) {
		List<List<String>> rows = new ArrayList<>();
		NodeList rowNodes = parent.getElementsByTagName("row");
		for (int i = 0; i < rowNodes.getLength(); i++)
			rows.add(new ArrayList<>(Arrays.asList(split(rowNodes.item(i).getTextContent()))));
		return rows;
	}

	private static String[] split(String s) {
		return s.isEmpty() ? new String[0] : s.split(Pattern.quote(PropertyFactory.getXMLSEPARATOR()), -1);
	}

	/**
	 * Writes all registered properties.
	 */
	public void writeXml(String filename, ApplicationInfo applicationInfo) throws IOException {
		Vector<Property> all = new Vector<>();
		for (Property p : PropertyFactory.getALLPROPERTIES())
			all.add(p);
		writeXml(filename, applicationInfo, all);
	}

	/**
	 * Writes the given properties; applicationInfo may be null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void writeXml(String filename, ApplicationInfo applicationInfo, Vector<Property> properties) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("project");
			doc.appendChild(root);
			if (applicationInfo != null) {
				root.setAttribute("application", applicationInfo.getName());
				root.setAttribute("version", applicationInfo.getVersion());
			}
			root.setAttribute("wells", Integer.toString(PropertyFactory.getITYPEVECTOR()));
			for (Property p : properties) {
				Element e = doc.createElement("property");
				e.setAttribute("name", p.getName());
				root.appendChild(e);
				if (p instanceof WellStringProperty) {
					e.setAttribute("value", String.join(PropertyFactory.getXMLSEPARATOR(), ((WellStringProperty) p).getValues()));
				} else if (p instanceof WellProperty) {
					double[] values = ((WellProperty) p).getValues();
					String[] texts = new String[values.length];
					for (int i = 0; i < values.length; i++)
						texts[i] = Double.toString(values[i]);
					e.setAttribute("value", String.join(PropertyFactory.getXMLSEPARATOR(), texts));
				} else if (p instanceof WellSpreadsheetProperty) {
					for (Object well : ((WellSpreadsheetProperty) p).getValues()) {
						Element we = doc.createElement("well");
						e.appendChild(we);
						writeRows(doc, we, (List<List<String>>) well);
					}
				} else if (p instanceof SpreadsheetProperty) {
					writeRows(doc, e, ((SpreadsheetProperty) p).getValues());
				} else if (p instanceof StringProperty) {
					e.setAttribute("value", p.getInput() == null ? "" : p.getInput().toString());
				} else {
					e.setAttribute("value", Double.toString(p.getDefaultValue()));
					if (p instanceof Grid2DProperty) {
						e.setAttribute("usegrid", Boolean.toString(((Grid2DProperty) p).isUsegrid()));
						e.setAttribute("file", ((Grid2DProperty) p).getFileName());
					}
				}
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(doc), new StreamResult(new File(filename)));
		} catch (Exception ex) {
			throw new IOException("Cannot write project file " + filename + ": " + ex.getMessage(), ex);
		}
	}

	private void writeRows(Document doc, Element parent, List<List<String>> rows) {
		for (List<?> row : rows) {
			Element re = doc.createElement("row");
			List<String> cells = new ArrayList<>();
			for (Object c : row)
				cells.add(String.valueOf(c));
			re.setTextContent(String.join(PropertyFactory.getXMLSEPARATOR(), cells));
			parent.appendChild(re);
		}
	}

	/** Saves with the name and version of the given program (null: without). */
	public void saveProject(String filename, ApplicationInfo applicationInfo) throws IOException {
		writeXml(filename, applicationInfo);
	}

	/** Saves without program information, as the command-line run does. */
	public void saveProject(String filename) throws IOException {
		saveProject(filename, null);
	}
}
