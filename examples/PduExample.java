import com.valtarex.cpg.common.Operand;
import com.valtarex.cpg.pduapi.XmlApiPduImpl;

import java.io.File;
import java.util.List;

/**
 * Loads the sample mapping, writes its NMM XMLs into args[0] and evaluates its Power expression
 * with the operand values that follow, in the order the operands appear.
 */
public class PduExample {

    public static void main(String[] args) throws Exception {
        XmlApiPduImpl pdu = new XmlApiPduImpl();
        pdu.createNmmXmls(new File("examples/pdu-mapping.xml"), new File(args[0]));
        System.out.println("Models: " + pdu.getNMMXMLInformationType().getModel() + ", written to " + args[0]);
        System.out.println("SNMP port: " + pdu.getSNMPConfigurationType().getPort());
        String power = pdu.getPowerCollectionInformationType().getPower();
        List<Operand> operands = pdu.getOperands(power);
        for (int i = 0; i < operands.size(); i++) {
            operands.get(i).setValue(args[i + 1]);
        }
        System.out.println(power + " -> " + pdu.evaluateExpression(power, operands).getValue());
    }
}
