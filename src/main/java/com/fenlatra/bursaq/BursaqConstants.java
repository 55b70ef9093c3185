package com.fenlatra.bursaq;

/**
 * This class contains needed constants and names that are needed to perform
 * the job it advertised.
 */
public class BursaqConstants {

	/**
	 * The key of parameter that specifies the publisher of the application.
	 * It is needed to identify the application to the user (he does not need to know
	 * any numeric ids of application). Publisher string is user-readable. Bursaq
	 * saves it's value, so next time user will be able to re-donate his account
	 * only by seeing this string.
	 * Only latin letters, numbers and symbols below with spaces between them are allowed<br>
	 * <code>
	 * !@#$%^<br>
	 * &*()_+{}|
	 * :"[]\;'<br>
	 * ,./>?`~
	 * </code>
	 */
	public static final String PARAM_PUBLISHER = "PARAM_PUBLISHER";
	
	/**
	 * The key of parameter that specifies the product that user wants to donate to.
	 * The product name is needed to show the user, what it would be. Only latin letters, 
	 * numbers and symbols below with spaces between them are allowed<br>
	 * <code>
	 * !@#$%^<br>
	 * &*()_+{}|
	 * :"[]\;'<br>
	 * ,./>?`~
	 * </code>
	 */
	public static final String PARAM_PRODUCT_NAME = "PARAM_PRODUCT_NAME";
	
	/**
	 * The key of parameter that specifies the service that user wants to donate to.
	 * The service name is needed to show the user, what it would be. Only latin letters, 
	 * numbers and symbols below with spaces between them are allowed<br>
	 * <code>
	 * !@#$%^<br>
	 * &*()_+{}|
	 * :"[]\;'<br>
	 * ,./>?`~
	 * </code><br>
	 * The value of this parameter is an String[] array (string array),
	 * containing the names of services that the user can donate to.
	 * Example: <b>[ Beeline, MTS, Kyivstar ]</b>
	 */
	public static final String PARAM_SERVICE_NAMES = "PARAM_SERVICE_NAMES";
}
