package com.ellelia.xtest.mcc.ci.core;

import org.xml.sax.SAXException;

/*
 * Used to terminate SAX parsing early
 */
public class SaxTerminationException extends SAXException{
	
	private static final long serialVersionUID = 1548228579704323998L;
}
