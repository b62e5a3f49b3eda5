package hu.evmetia.services;

import hu.evmetia.services.exceptions.ServiceException;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The common response bean. This class can be use as a base of all other response beans.
 */
@XmlTransient
public abstract class CommonResponse extends CommonBean {

	/**
	 * The common response bean constructor.
	 */
	protected CommonResponse() {
		// nothing to do
	}

	/**
	 * Validates the response bean.
	 * 
	 * @throws ServiceException
	 *             If the {@code CommonResponse} object's state is invalid.
	 */
	public abstract void validate() throws ServiceException;

}
