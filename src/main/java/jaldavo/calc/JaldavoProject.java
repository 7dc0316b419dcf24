/*
 * Keeps project settings in the static property store owned by JALDAVOBatch rather than in fields
 * of its own. Both constructors fill that store: the one without arguments uses defaults, and the
 * file constructor reads an XML file into it. Saving writes either every property or only the
 * input-deck subset, chosen by a static flag that all instances share.
 */
package jaldavo.calc;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import jaldavo.JALDAVOBatch;
import jaldavo.JaldaVoApplicationInfo;
import jaldavo.gui.JaldavoProperties;

import tno.geoenergy.ApplicationInfo;
import tno.geoenergy.gui.MainProjectFX;

/**
 * Project whose settings live in the shared JALDAVOBatch property store.
 */
public class JaldavoProject extends MainProjectFX {

    /**
     * Static, so one setting covers every project; when true, saveProject passes
     * JaldavoProperties.inputDeckProperties to writeXml to limit what is written.
     */
    public static boolean saveInputDeckParamsOnly = false;

    public final static ApplicationInfo applicationInfo = new JaldaVoApplicationInfo();

    public JaldavoProject() {
        initiateProperties();
        updateAutoProperties();
    }

    /**
     * Creates the shared store only on first use, but instantiateProperties runs on every call, so
     * each new project instantiates the same store again.
     */
    public void initiateProperties() {
        if (JALDAVOBatch.getJaldavoProperties() == null)
            JALDAVOBatch.createJaldavoProperties();
        JALDAVOBatch.getJaldavoProperties().instantiateProperties();
    }

    public void updateAutoProperties() {
        JALDAVOBatch.getJaldavoProperties().updateAutoProperties();
    }

    /**
     * Every failure while reading, whether parsing or I/O, is rethrown as an IOException whose
     * message holds the absolute path and the original message text.
     */
    public JaldavoProject(File file) throws IOException {
        try {
            readxml(file);
        } catch (Exception e) {
            throw new IOException("Cannot read project file:\n" + file.getAbsolutePath() + "\n\n" + e.getMessage());
        }
    }

    /**
     * Read xml
     */
    public void readxml(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        // The root element is parsed before the store is instantiated, so a file that cannot be
        // parsed throws before the shared properties change.
        Element rootElement = getRootElement(xmlFile);
        initiateProperties();
        readProperties(rootElement);
        updateAutoProperties();
    }

    /**
     * Write
     */
    public void saveProject(String filename, ApplicationInfo applicationInfo) throws IOException {
        if (saveInputDeckParamsOnly)
            writeXml(filename, applicationInfo, JaldavoProperties.inputDeckProperties);
        else
            writeXml(filename, applicationInfo);
    }
}
