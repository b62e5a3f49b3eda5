/*
 * Holds the title text that QuickAction shows as one row of its popup.
 */
package info.ixtetia.carprc;

public class ActionItem {

	private String title;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
