/*
 * Declares the section getters that a mapping implementation supplies, and the NMM XML writers,
 * each in two forms: one works on the mapping already loaded and one takes the path of a mapping
 * file.
 */
package com.valtarex.cpg.common;

import com.valtarex.cpg.xsd.CustomCodeInformationType;
import com.valtarex.cpg.xsd.NMMXMLInformationType;
import com.valtarex.cpg.xsd.OBWIConfigurationType;
import com.valtarex.cpg.xsd.SNMPConfigurationType;
import com.valtarex.cpg.xsd.TrapsInformationType;

import java.io.File;

/**
 * The sections that every MIB mapping holds, and the NMM XML files written from it.
 */
public interface XmlApiCommon {

    public OBWIConfigurationType getOBWIConfigurationType();

    public SNMPConfigurationType getSNMPConfigurationType();

    public NMMXMLInformationType getNMMXMLInformationType();

    public TrapsInformationType getTrapsInformationType();

    public CustomCodeInformationType getCustomCodeInformation();

    /**
     * Writes the NMMXMLInformation section into the single file given.
     */
    public void createNmmXml(File destinationPath) throws ApplicationException;

    public void createNmmXml(File mibMappingFilePath, File destinationPath) throws ApplicationException;

    /**
     * Writes one file per model into the directory, each named after its model.
     */
    public void createNmmXmls(File destinationDirectory) throws ApplicationException;

    public void createNmmXmls(File mibMappingFilePath, File destinationDirectory) throws ApplicationException;

}
