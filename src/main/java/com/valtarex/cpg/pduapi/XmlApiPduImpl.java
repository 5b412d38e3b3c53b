/*
 * Loads a MIB mapping XML document into a JAXB object tree, validating it against a PDU schema
 * copied from classpath resources into files, then hands out sections of that tree and passes it
 * to NmmXmlHelper to write NMM XML. The tree lives in one instance field: the String constructor
 * fills it from a classpath resource, while the File-taking createNmmXml and createNmmXmls
 * overloads fill it from a path only while it is still empty. Getters and the one-argument create
 * methods read that field directly, so they need one of those loads first.
 */
package com.valtarex.cpg.pduapi;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.common.Constants;
import com.valtarex.cpg.common.Constants.EXPRESSION_TYPE;
import com.valtarex.cpg.common.ErrorCodes;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.NmmXmlHelper;
import com.valtarex.cpg.common.Operand;
import com.valtarex.cpg.common.Utilities;
import com.valtarex.cpg.xsd.CustomCodeInformationType;
import com.valtarex.cpg.xsd.DiscoveryFeatureInformationType;
import com.valtarex.cpg.xsd.MIBMappingInformationType;
import com.valtarex.cpg.xsd.NMMXMLInformationType;
import com.valtarex.cpg.xsd.OBWIConfigurationType;
import com.valtarex.cpg.xsd.PowerCollectionInformationType;
import com.valtarex.cpg.xsd.PowerOperationsInformationType;
import com.valtarex.cpg.xsd.SNMPConfigurationType;
import com.valtarex.cpg.xsd.TrapsInformationType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XmlApiPduImpl implements XmlApiPdu {

    // Resource name of the MIB mapping XML file.
    private String nameOfMibMappingXmlFile;

    // This type represents the entire XML file.
    private MIBMappingInformationType mibMappingInformationType;

    // Schema file names
    private static final String PDU_SCHEMA_FILE_NAME = "/CPGMIBMappingForPDUSchema.xsd";
    private static final String COMMON_SCHEMA_FILE_NAME = "/CPGMIBMappingCommonTypes.xsd";

    /**
     * Set only after the matching resource has been copied to disk, so a failed copy is retried on
     * the next load; shared by all instances.
     */
    private static File pdu_schema_file;
    private static File common_schema_file;

    /**
     * Empty when jetty.home is unset; surrounding whitespace is trimmed.
     */
    private static String JETTY_HOME = System.getProperty("jetty.home") != null ? System.getProperty("jetty.home").trim() : "";

    /**
     * Schema copies go under jetty.home when it is set, otherwise under the working directory.
     */
    private static final File TEMP_PDU_SCHEMA_FILE = JETTY_HOME.length() > 0 ? new File(
            JETTY_HOME + File.separator + PDU_SCHEMA_FILE_NAME) : new File("." + File.separator + PDU_SCHEMA_FILE_NAME);

    private static final File TEMP_COMMON_SCHEMA_FILE = JETTY_HOME.length() > 0 ? new File(
            JETTY_HOME + File.separator + COMMON_SCHEMA_FILE_NAME) : new File("." + File.separator + COMMON_SCHEMA_FILE_NAME);

    /**
     * Creates the data structure from the MIB mapping XML for easy access.
     * 
     * @param nameOfMibMappingXmlFile
     *            The resource name of the MIB mapping XML.
     * @throws ApplicationException
     */
    public XmlApiPduImpl(String nameOfMibMappingXmlFile) throws ApplicationException {
        this.nameOfMibMappingXmlFile = nameOfMibMappingXmlFile;
        // Loading here means a missing or schema-invalid resource fails construction with
        // ApplicationException.
        getMIBMappingInformationType();
    }

    /**
     * Leaves the tree unloaded, so the getters throw NullPointerException until a File-taking
     * create method has loaded a document.
     */
    public XmlApiPduImpl() {
    }

    @Override
    public OBWIConfigurationType getOBWIConfigurationType() {
        return mibMappingInformationType.getOBWIConfiguration();
    }

    @Override
    public SNMPConfigurationType getSNMPConfigurationType() {
        return mibMappingInformationType.getSNMPConfiguration();
    }

    @Override
    public NMMXMLInformationType getNMMXMLInformationType() {
        return mibMappingInformationType.getNMMXMLInformation();
    }

    @Override
    public TrapsInformationType getTrapsInformationType() {
        return mibMappingInformationType.getTrapsInformation();
    }

    @Override
    public DiscoveryFeatureInformationType getDiscoveryFeatureInformationType() {
        return mibMappingInformationType.getDiscoveryFeatureInformation();
    }

    @Override
    public PowerOperationsInformationType getPowerOperationsInformationType() {
        return mibMappingInformationType.getPowerOperationsInformation();
    }

    @Override
    public PowerCollectionInformationType getPowerCollectionInformationType() {
        return mibMappingInformationType.getPowerCollectionInformation();
    }

    @Override
    public CustomCodeInformationType getCustomCodeInformation() {
        return mibMappingInformationType.getCustomCodeInformation();
    }

    private MIBMappingInformationType getMIBMappingInformationType() throws ApplicationException {
        if (mibMappingInformationType == null) {
            try {
                // The stream is closed after unmarshalling; a failure while closing surfaces as
                // PROBLEM_CLOSING_FILE.
                try (InputStream inputStream = getClass().getResourceAsStream(nameOfMibMappingXmlFile)) {
                    mibMappingInformationType = unmarshal(
                            MIBMappingInformationType.class,
                            inputStream);
                }
            }
            catch (JAXBException e) {
                // Schema validation failures arrive here as well, since the unmarshaller carries
                // the PDU schema.
                throw new ApplicationException(ErrorCodes.PROBLEM_PROCESSING_XML, e, nameOfMibMappingXmlFile);
            }
            catch (IOException ie) {
                throw new ApplicationException(ErrorCodes.PROBLEM_CLOSING_FILE, ie);
            }
        }
        return mibMappingInformationType;
    }

    private MIBMappingInformationType getMIBMappingInformationType(File mibMappingXMLPath) throws ApplicationException {
        // Because the tree is cached, a later call with a different file keeps the first document.
        if (mibMappingInformationType == null) {
            try {
                try (InputStream inputStream = new FileInputStream(mibMappingXMLPath)) {
                    mibMappingInformationType = unmarshal(
                            MIBMappingInformationType.class, inputStream);
                }
            }
            catch (JAXBException e) {
                throw new ApplicationException(ErrorCodes.PROBLEM_PROCESSING_XML, e, mibMappingXMLPath);
            }
            catch (FileNotFoundException e) {
                throw new ApplicationException(ErrorCodes.MIBMAPPING_XML_NOT_FOUND,
                        e, mibMappingXMLPath.getAbsolutePath());
            }
            catch (IOException ie) {
                throw new ApplicationException(ErrorCodes.PROBLEM_CLOSING_FILE, ie);
            }
        }
        return mibMappingInformationType;
    }

    /**
     * Unmarshals an XML file to get a type representation of it.
     * 
     * @param docClass
     *            The type to unmarshal the XML into.
     * @param inputStream
     * @return The object representation of the xml we are unmarshaling.
     * @throws ApplicationException
     * @throws JAXBException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends Object> T unmarshal(Class<T> docClass, InputStream inputStream) throws ApplicationException,
            JAXBException {

        // ObjectFactory is looked up in the package of docClass, and its class loader builds the
        // JAXB context.
        String packageName = docClass.getPackage().getName();

        Class objFactoryClass = null;

        try {
            objFactoryClass = Class.forName(packageName + ".ObjectFactory");

            ClassLoader cl = objFactoryClass.getClassLoader();
            JAXBContext.newInstance(packageName, cl);

            // Create a validating Unmarshaller object.
            Unmarshaller u = getUnmarshallerWithValidator(packageName, cl);

            // Unmarshal the XML from the input stream.
            JAXBElement<T> doc = (JAXBElement<T>) u.unmarshal(inputStream);

            // Return back the read in contents of the XML.
            return doc.getValue();
        }
        catch (ClassNotFoundException e) {
            // A missing ObjectFactory is reported with the schema-reading error code.
            throw new ApplicationException(ErrorCodes.PROBLEM_READING_SCHEMA_FILE, e);
        }
    }

    private Unmarshaller getUnmarshallerWithValidator(String packageName, ClassLoader cl) throws ApplicationException {
        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Unmarshaller unmarshaller = null;
        Schema mySchema = null;
        try {
            // The copies must exist before newSchema reads the PDU schema; only that file goes to
            // the factory, with the common schema written into the same directory.
            loadSchemaFile();
            mySchema = sf.newSchema(pdu_schema_file);
            JAXBContext jc = JAXBContext.newInstance(packageName, cl);
            unmarshaller = jc.createUnmarshaller();
            // With a schema set, unmarshal rejects a document that does not validate by throwing a
            // JAXBException instead of returning a tree.
            unmarshaller.setSchema(mySchema);
        }
        catch (SAXException saxe) {
            throw new ApplicationException(ErrorCodes.PROBLEM_READING_SCHEMA_FILE, saxe);
        }
        catch (JAXBException e) {
            throw new ApplicationException(ErrorCodes.PROBLEM_READING_SCHEMA_FILE, e);
        }
        return unmarshaller;
    }

    /**
     * Copies a classpath text resource line by line, so line endings in the copy are whatever
     * newLine writes on this platform and decoding uses the default charset; an existing
     * destination file is overwritten.
     */
    private void createTempSchemaFile(String sourceFileName, File destinationFile) throws ApplicationException {
        try {
            try (InputStream inputStream = getClass().getResourceAsStream(sourceFileName)) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                    try (BufferedWriter writer = new BufferedWriter(new PrintWriter(destinationFile))) {
                        String readLine = null;
                        while ((readLine = br.readLine()) != null) {
                            writer.write(readLine);
                            writer.newLine();
                        }
                        writer.flush();
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            // PrintWriter throws this when the destination cannot be created or opened for
            // writing.
            throw new ApplicationException(ErrorCodes.SCHEMA_FILE_NOT_FOUND, e);
        }
        catch (IOException ie) {
            throw new ApplicationException(ErrorCodes.PROBLEM_READING_SCHEMA_FILE, ie);
        }
    }

    /**
     * Each copy runs once per loaded class unless it fails, since its field is assigned only
     * afterwards.
     */
    private void loadSchemaFile() throws ApplicationException {
        if (pdu_schema_file == null) {
            createTempSchemaFile(PDU_SCHEMA_FILE_NAME, TEMP_PDU_SCHEMA_FILE);
            pdu_schema_file = TEMP_PDU_SCHEMA_FILE;
        }
        if (common_schema_file == null) {
            createTempSchemaFile(COMMON_SCHEMA_FILE_NAME, TEMP_COMMON_SCHEMA_FILE);
            common_schema_file = TEMP_COMMON_SCHEMA_FILE;
        }
    }

    @Override
    public void createNmmXml(File destinationPath) throws ApplicationException {
        // Writes from whatever tree is cached; nothing is loaded here.
        NmmXmlHelper.createNmmXml(destinationPath, mibMappingInformationType);
    }

    @Override
    public ExpressionInfo getExpressionInfo(String value) {
        // Null, empty or whitespace-only input skips to the IllegalArgumentException at the end.
        if (value != null && value.trim().length() > 0) {
            ExpressionInfo expressionInfo = Utilities.getOperandsAndConstants(value);
            List<Operand> operandsList = expressionInfo.getOperandsList();
            // Sentinel compared with the parsed operands; contains and remove rely on Operand's
            // equality.
            Operand allOperand = new Operand("all");

            if (operandsList.size() > 0) {
                // Checks run in this order, so a value holding = but not DOUBLE_EQUALS is a
                // SET_EXPRESSION even when it also has an all operand; for example, an operand
                // followed by =1 is classified as a set.
                if (value.contains("=") && !value.contains(Constants.DOUBLE_EQUALS)) {
                    expressionInfo.setExpressionType(EXPRESSION_TYPE.SET_EXPRESSION);
                    return expressionInfo;
                }
                if (operandsList.contains(allOperand)) {
                    // The all operand is dropped from the returned list, leaving only the real
                    // operands.
                    operandsList.remove(allOperand);
                    expressionInfo.setExpressionType(EXPRESSION_TYPE.ALL_EXPRESSION);
                    return expressionInfo;
                }
                else {
                    expressionInfo.setExpressionType(EXPRESSION_TYPE.GET_EXPRESSION);
                    return expressionInfo;
                }
            }
            // Reached when no operands were found, as with text made only of constants.
            expressionInfo.setExpressionType(EXPRESSION_TYPE.NOT_AN_EXPRESSION);
            return expressionInfo;
        }
        throw new IllegalArgumentException("Expression cannot be null or blank!");
    }

    /**
     * Keeps input order; an empty name list gives an empty operand list.
     */
    private List<Operand> getOperandsList(List<String> operandsStringList) {
        List<Operand> operandsList = new ArrayList<Operand>();
        for (String operandName : operandsStringList) {
            operandsList.add(new Operand(operandName));
        }
        return operandsList;
    }

    @Override
    public List<Operand> getOperands(String expression) {
        return getOperandsList(Utilities.getOperandNames(expression));
    }

    @Override
    public Operand evaluateExpression(String expression, List<Operand> operands) throws ApplicationException {
        return Utilities.evaluateExpression(expression, operands);
    }

    @Override
    public void createNmmXml(File mibMappingFilePath, File destinationPath) throws ApplicationException {
        // Loads from the given file only if no tree is cached yet, then writes one NMM XML to
        // destinationPath.
        getMIBMappingInformationType(mibMappingFilePath);
        NmmXmlHelper.createNmmXml(destinationPath, mibMappingInformationType);
    }

    @Override
    public void createNmmXmls(File mibMappingFilePath, File destinationDirectory) throws ApplicationException {
        getMIBMappingInformationType(mibMappingFilePath);
        // Same loading rule as above, but NmmXmlHelper writes its output into
        // destinationDirectory.
        NmmXmlHelper.createNmmXmls(destinationDirectory, mibMappingInformationType);
    }

    @Override
    public void createNmmXmls(File destinationDirectory) throws ApplicationException {
        // Relies on the tree already loaded by the constructor or an earlier File-taking call.
        NmmXmlHelper.createNmmXmls(destinationDirectory, mibMappingInformationType);
    }
}
