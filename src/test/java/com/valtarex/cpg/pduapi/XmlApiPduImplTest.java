/*
 * Tests XmlApiPduImpl against the sample PDU mapping. It covers loading through the classpath
 * resource constructor, NMM XML output to one file or to one file per model, the error messages
 * for a mapping that breaks the schema and for a missing one, and expression classification,
 * tokenizing and evaluation. JUnit builds a fresh instance, and with it a fresh pdu, for each
 * test. Output goes into the TemporaryFolder, while the schema check reads copies from the working
 * directory.
 */
package com.valtarex.cpg.pduapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.common.Constants.EXPRESSION_TYPE;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.Operand;
import com.valtarex.cpg.xsd.NMMXMLInformationType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlApiPduImplTest {

    /**
     * This is a relative path, so the tests must run with the project root as the working
     * directory.
     */
    private static final File SAMPLE = new File("examples/pdu-mapping.xml");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final XmlApiPduImpl pdu = new XmlApiPduImpl();

    @Test
    public void resourceConstructorServesSections() throws Exception {
        // Loads from the classpath with a leading slash, whereas SAMPLE is read from disk.
        XmlApiPdu loaded = new XmlApiPduImpl("/pdu-mapping.xml");
        assertEquals(443, loaded.getOBWIConfigurationType().getPort());
        assertEquals("public", loaded.getSNMPConfigurationType().getReadCommunity());
        assertEquals(Arrays.asList("EP-8", "EP-16"), loaded.getNMMXMLInformationType().getModel());
        assertEquals("1.3.6.1.4.1.99999.0.1", loaded.getTrapsInformationType().getTrap().get(0).getOID());
        assertEquals(2, loaded.getDiscoveryFeatureInformationType().getSysObjectID().size());
        assertEquals("outletControl = 3", loaded.getPowerOperationsInformationType().getPowerCycle());
        assertEquals("voltage / 10", loaded.getPowerCollectionInformationType().getVoltage());
        assertTrue(loaded.getCustomCodeInformation().getClassName().isEmpty());
        // Loading from the resource is expected to leave copies of both schema files in the
        // working directory, identical to the ones in src/main/resources.
        for (String schema : new String[] { "CPGMIBMappingForPDUSchema.xsd", "CPGMIBMappingCommonTypes.xsd" }) {
            assertEquals(Files.readAllLines(new File("src/main/resources", schema).toPath()),
                    Files.readAllLines(new File(schema).toPath()));
        }
    }

    @Test
    public void mappingBreakingSchemaNamesFile() throws Exception {
        File broken = folder.newFile("broken.xml");
        // Swapping the port number for text keeps the XML well formed but makes the port
        // non-numeric, and the message must end with the broken file's path.
        Files.writeString(broken.toPath(), Files.readString(SAMPLE.toPath()).replace("<Port>443", "<Port>https"));
        ApplicationException e = assertThrows(ApplicationException.class,
                () -> pdu.createNmmXml(broken, new File(folder.getRoot(), "out.xml")));
        assertTrue(e.getMessage(), e.getMessage().endsWith(broken.getPath()));
    }

    @Test
    public void missingMappingFileNamesAbsolutePath() {
        // The message must carry the absolute path even though this File is relative.
        File missing = new File("missing.xml");
        ApplicationException e = assertThrows(ApplicationException.class, () -> pdu.createNmmXmls(missing, folder.getRoot()));
        assertTrue(e.getMessage(), e.getMessage().endsWith(missing.getAbsolutePath()));
    }

    @Test
    public void createNmmXmlWritesLoadedMapping() throws Exception {
        File fromFile = new File(folder.getRoot(), "file.xml");
        pdu.createNmmXml(SAMPLE, fromFile);
        File fromResource = new File(folder.getRoot(), "resource.xml");
        new XmlApiPduImpl("/pdu-mapping.xml").createNmmXml(fromResource);
        assertEquals(Arrays.asList("EP-8", "EP-16"), readNmmXml(fromFile).getModel());
        // Loading from the file and loading from the resource must produce identical output.
        assertEquals(Files.readString(fromFile.toPath()), Files.readString(fromResource.toPath()));
    }

    @Test
    public void createNmmXmlsWritesOneFilePerModel() throws Exception {
        pdu.createNmmXmls(SAMPLE, folder.getRoot());
        NMMXMLInformationType model = readNmmXml(new File(folder.getRoot(), "EP-16.xml"));
        assertEquals("Example Power", model.getManufacturer());
        assertEquals(Arrays.asList("EP-16"), model.getModel());
        File again = folder.newFolder();
        // The one-argument form reuses the mapping loaded by the previous call, so the two models
        // EP-8 and EP-16 give two files.
        pdu.createNmmXmls(again);
        assertEquals(2, again.list().length);
    }

    @Test
    public void getExpressionInfoClassifies() {
        assertEquals(EXPRESSION_TYPE.SET_EXPRESSION, pdu.getExpressionInfo("all = 3").getExpressionType());
        ExpressionInfo all = pdu.getExpressionInfo("all + state * 2");
        assertEquals(EXPRESSION_TYPE.ALL_EXPRESSION, all.getExpressionType());
        // The keyword "all" is not listed as an operand, so only state appears.
        assertEquals(Arrays.asList(new Operand("state")), all.getOperandsList());
        assertEquals(Arrays.asList("2"), all.getConstantsList());
        assertEquals(EXPRESSION_TYPE.GET_EXPRESSION, pdu.getExpressionInfo("state == 1").getExpressionType());
        // An expression made only of constants, with no operands, is classified as
        // NOT_AN_EXPRESSION.
        assertEquals(EXPRESSION_TYPE.NOT_AN_EXPRESSION, pdu.getExpressionInfo("4.5 / 3").getExpressionType());
        // Blank input throws IllegalArgumentException instead of returning an info object.
        assertThrows(IllegalArgumentException.class, () -> pdu.getExpressionInfo("  "));
    }

    @Test
    public void getOperandsKeepsOrderAndRepeats() {
        // Operand equality compares names only, so this checks order and the repeated v2, not
        // values.
        assertEquals(Arrays.asList(new Operand("v2"), new Operand("_i"), new Operand("v2")),
                pdu.getOperands("(v2 + _i) * v2 / 10"));
    }

    @Test
    public void evaluateExpressionComputes() throws Exception {
        List<Operand> operands = operands("voltage", "2304", "current", "52", "model", "EP-8");
        Operand power = pdu.evaluateExpression("voltage / 10 * (current - 2) + 1", operands);
        assertEquals("voltage / 10 * (current - 2) + 1", power.getName());
        // Trace: 2304 / 10 = 230.4, 52 - 2 = 50, 230.4 * 50 = 11520.0 and adding 1 gives 11521.0,
        // with the scale carried over from 230.4.
        assertEquals("11521.0", power.getValue());
        assertEquals("230.4", pdu.evaluateExpression("voltage/10", operands).getValue());
        assertEquals("true", pdu.evaluateExpression("current == 52.0", operands).getValue());
        // Precedence makes 3 * 2 = 6 first and then 2 + 6 = 8, which is not 10.
        assertEquals("false", pdu.evaluateExpression("2 + 3 * 2 == 10", operands).getValue());
        Operand set = pdu.evaluateExpression("outlet = 1 + 1", operands);
        assertEquals("outlet", set.getName());
        assertEquals("2", set.getValue());
        assertEquals("EP-8", pdu.evaluateExpression("model", operands).getValue());
    }

    @Test
    public void evaluateExpressionRejectsBadInput() {
        List<Operand> operands = operands("model", "EP-8");
        assertTrue(message("power * 2", operands).contains("Operand power has no value"));
        assertTrue(message("model + 1", operands).contains("Value EP-8 is not a number"));
        assertTrue(message("(1 + 2", operands).contains("does not parse"));
        // A complete value followed by more tokens makes the expression invalid.
        assertTrue(message("1 2", operands).contains("does not parse"));
    }

    private String message(String expression, List<Operand> operands) {
        return assertThrows(ApplicationException.class, () -> pdu.evaluateExpression(expression, operands)).getMessage();
    }

    /**
     * Takes alternating names and values, so the argument count must be even.
     */
    private static List<Operand> operands(String... namesAndValues) {
        List<Operand> operands = new java.util.ArrayList<Operand>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Operand operand = new Operand(namesAndValues[i]);
            operand.setValue(namesAndValues[i + 1]);
            operands.add(operand);
        }
        return operands;
    }

    private NMMXMLInformationType readNmmXml(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            // Uses the unmarshal method of the implementation under test to read back the written
            // file.
            return pdu.unmarshal(NMMXMLInformationType.class, in);
        }
    }
}
