/*
 * Integer constants holding the resource ids of four strings.
 */
package resourceids;

public final class StringResourceIds {

	public static final int

	    appName = 2131886084,

	    errorMessage = 2131886407,

	    payTitle = 2131886419,

	    payMessage = 2131886420;
}
