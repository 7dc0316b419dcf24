package tno.geoenergy;

/**
 * Provides properties for:
 * - application version number
 * - application name
 * - about text displayed on the about page of the application
 * - authors to be credited in about page
 * - name used for packaging the generated Java executable
 * - path to png file to be used as icon
 * - path to ico file to be used as icon
 * - path to png file to be used as logo
 * - path to png file to be used as icon slogan
 * - copyright notice for any files which are part of this application
 */

public interface ApplicationInfo
{
	/**
	 * Implementations supply every item in the list above as a string. The path getters return
	 * file paths to image resources, not the images.
	 */
	String getVersion();

	String getName();
	String getAboutText();
	String getAuthors();

	String getProductName();
	String getIconPngPath();
	String getIconIcoPath();
	String getLogoPngPath();
	String getIconSloganPath();

	String getCopyright();
}
