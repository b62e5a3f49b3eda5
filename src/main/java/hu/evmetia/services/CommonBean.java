/*
 * A serializable root type that @XmlTransient keeps out of JAXB, so only the subclasses appear in
 * XML.
 */
package hu.evmetia.services;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The common bean. This class is the base of the request, response and entity beans.
 */
@XmlTransient
public abstract class CommonBean implements Serializable {

	private static final long serialVersionUID = 1L;

}
