/*
 * Declares the PDU-specific part of the MIB mapping API on top of XmlApiCommon: accessors for the
 * discovery, power operations and power collection sections, plus methods that classify, split and
 * evaluate expression strings.
 */
package com.valtarex.cpg.pduapi;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.Operand;
import com.valtarex.cpg.common.XmlApiCommon;
import com.valtarex.cpg.xsd.DiscoveryFeatureInformationType;
import com.valtarex.cpg.xsd.PowerCollectionInformationType;
import com.valtarex.cpg.xsd.PowerOperationsInformationType;

import java.util.List;

public interface XmlApiPdu extends XmlApiCommon {

    public DiscoveryFeatureInformationType getDiscoveryFeatureInformationType();

    public PowerOperationsInformationType getPowerOperationsInformationType();

    public PowerCollectionInformationType getPowerCollectionInformationType();

    /**
     * The implementation throws IllegalArgumentException for null or blank input, not
     * ApplicationException.
     */
    public ExpressionInfo getExpressionInfo(String expression) throws ApplicationException;

    public List<Operand> getOperands(String expression);

    public Operand evaluateExpression(String expression, List<Operand> operandsList) throws ApplicationException;

}
