/*
 * Mutable holder of contact details and offline-map settings; the constructor starts every string
 * empty and the zoom range at 0 to 20, so no field begins null.
 */
package info.ixtetia.carprc;

public class TovContactsModel {

	public String t_article;
	public String phone;
	public String email;
	public String newappcode;
	public String latitude;
	public String longitude;
	public String mapOfflineRadius;
	public int mapOfflineZoomMin;
	public int mapOfflineZoomMax;
	
	public TovContactsModel() {
		this.t_article = "";
		this.phone = "";
		this.email = "";
		this.newappcode = "";
		this.latitude = "";
		this.longitude = "";
		this.mapOfflineRadius = "";
		this.mapOfflineZoomMin = 0;
		this.mapOfflineZoomMax = 20;
	}
}
