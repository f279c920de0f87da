package se.evtetra.api.model.response.common;

/**
 * Basic json response interface
 */
public interface BasicJsonResponseInterface {

	/**
	 * Get flag to indicate errors
	 * 
	 * @return
	 */
	public boolean getError();

	/**
	 * Get error code
	 * 
	 * @return
	 */
	public String getErrorCode();

}
