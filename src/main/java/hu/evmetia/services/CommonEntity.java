/*
 * Adds no members; it narrows CommonBean to entities and is also hidden from JAXB.
 */
package hu.evmetia.services;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The common entity bean. This class can be use as a base of all other entity beans.
 */
@XmlTransient
public abstract class CommonEntity extends CommonBean {

	private static final long serialVersionUID = 1L;

}
