package hu.evmetia.services;

import hu.evmetia.services.exceptions.ServiceException;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The common request bean. This class can be use as a base of all other request beans.
 */
@XmlTransient
public abstract class CommonRequest extends CommonBean {

	/**
	 * The common request bean constructor.
	 */
	protected CommonRequest() {
		// nothing to do
	}

	/**
	 * Validates the request bean.
	 * 
	 * @throws ServiceException
	 *             If the {@code CommonRequest} object's state is invalid.
	 */
	public abstract void validate() throws ServiceException;

}
