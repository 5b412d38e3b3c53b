/*
 * Turns the NMMXMLInformation section of a parsed mapping into NMM XML files through JAXB.
 * createNmmXml writes the whole section to one file, and createNmmXmls splits it into one file per
 * model, each of which carries the shared manufacturer. Both paths go through write, which turns
 * any JAXB failure into an ApplicationException naming the target file.
 */
package com.valtarex.cpg.common;

import com.valtarex.cpg.xsd.MIBMappingInformationType;
import com.valtarex.cpg.xsd.NMMXMLInformationType;
import com.valtarex.cpg.xsd.ObjectFactory;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Writes the NMMXMLInformation section of a MIB mapping as NMM XML documents.
 */
public final class NmmXmlHelper {

    private NmmXmlHelper() {
    }

    public static void createNmmXml(File destinationPath, MIBMappingInformationType mibMappingInformationType)
            throws ApplicationException {
        write(destinationPath, mibMappingInformationType.getNMMXMLInformation());
    }

    /**
     * Writes "Model.xml" into the directory for each model, holding that one model.
     */
    public static void createNmmXmls(File destinationDirectory, MIBMappingInformationType mibMappingInformationType)
            throws ApplicationException {
        NMMXMLInformationType nmmXml = mibMappingInformationType.getNMMXMLInformation();
        for (String model : nmmXml.getModel()) {
            NMMXMLInformationType modelXml = new NMMXMLInformationType();
            modelXml.setManufacturer(nmmXml.getManufacturer());
            modelXml.getModel().add(model);
            // The model name becomes the file name, so models EP-8 and EP-16 give EP-8.xml and
            // EP-16.xml, and two equal names target the same file.
            write(new File(destinationDirectory, model + ".xml"), modelXml);
        }
    }

    private static void write(File file, NMMXMLInformationType nmmXml) throws ApplicationException {
        try {
            // A new JAXB context and marshaller are built on every call, so nothing is shared
            // between writes.
            Marshaller marshaller = JAXBContext.newInstance(ObjectFactory.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // The section is wrapped in its NMMXML root element through ObjectFactory so the
            // marshaller can write it, and formatted output indents the document.
            marshaller.marshal(new ObjectFactory().createNMMXML(nmmXml), file);
        }
        catch (JAXBException e) {
            throw new ApplicationException(ErrorCodes.PROBLEM_WRITING_NMM_XML, e, file);
        }
    }
}
