/*
 * Checks the validation flow of a service. PriceService validates the request, builds a response
 * from it and validates that too. Any checked ServiceException is turned into an unchecked
 * WrongAttributeException, with the original exception as its cause.
 */
package hu.evmetia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.evmetia.services.exceptions.ServiceException;
import hu.evmetia.services.exceptions.WrongAttributeException;

import org.junit.Test;

/**
 * A service on CommonService validating CommonRequest/CommonResponse beans, with WrongAttributeException's cause.
 */
public class ServicesTest {

	static class PriceRequest extends CommonRequest {
		String item;

		@Override
		public void validate() throws ServiceException {
			if (item == null) {
				throw new ServiceException("item missing");
			}
		}
	}

	static class PriceResponse extends CommonResponse {
		int price;

		@Override
		public void validate() throws ServiceException {
			if (price < 0) {
				throw new ServiceException("negative price");
			}
		}
	}

	static class PriceService extends CommonService {
		PriceResponse price(PriceRequest request) {
			try {
				request.validate();
				PriceResponse response = new PriceResponse();
				// The price is the item's length, so "tyre" gives 4. A null item never reaches
				// this line, because validate throws first.
				response.price = request.item.length();
				response.validate();
				return response;
			}
			catch (ServiceException e) {
				throw new WrongAttributeException("wrong request", e);
			}
		}
	}

	@Test
	public void validRequestGetsResponseAndInvalidOneKeepsCause() {
		PriceRequest request = new PriceRequest();
		request.item = "tyre";
		assertEquals(4, new PriceService().price(request).price);
		try {
			// An empty request has a null item, so validate throws "item missing", and the test
			// then finds that exception as the cause.
			new PriceService().price(new PriceRequest());
			fail();
		}
		catch (WrongAttributeException e) {
			assertTrue(e.getCause() instanceof ServiceException);
			assertEquals("item missing", e.getCause().getMessage());
		}
	}

}
