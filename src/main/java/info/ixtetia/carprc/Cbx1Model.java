/*
 * Holds one catalog row: its id, name, catalog, card id, group id, article, image name and group
 * count. The string fields default to empty and the count defaults to 0. The accessors only read
 * fields, and the few setters only write them.
 */
package info.ixtetia.carprc;

public class Cbx1Model {
	public String p_id = "";	
	public String p_name = "";	
	public String p_catalog = "";	
	public String p_id_kart = "";
	public String g_id = "";
	public String t_article = "";
	/**
	 * A plain int, so it is 0 until it is set.
	 */
	public int g_cnt;
	public String p_image = "";
	
	public String getId(){
		return p_id;
	}
	
	@SuppressWarnings("unused")
	public void setId(String p_id){
		this.p_id = p_id;
	}
	
	public String getName(){
		return p_name;
	}
	
	@SuppressWarnings("unused")
	public void setName(String p_name){
		this.p_name = p_name;
	}
	
	public String getCtlg(){
		return p_catalog;
	}
	
	@SuppressWarnings("unused")
	public void setCtlg(String p_catalog){
		this.p_catalog = p_catalog;
	}
	
	public String getKartId(){
		return p_id_kart;
	}
	
	public String getGrId(){
		return g_id;
	}
	
	public String getArt(){
		return t_article;
	}
	
	public int getGrCnt(){
		return g_cnt;
	}
	
	public String getImage(){
		return p_image;
	}
	
}
