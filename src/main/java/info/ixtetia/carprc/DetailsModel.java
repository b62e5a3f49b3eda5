/*
 * Holds one catalog item's details: public text fields with getter and setter pairs, an image byte
 * array, a mark flag and map offline settings. getPrc is the only method that computes anything.
 * It reads the stored cost text as a US-format number, after changing commas to dots, and returns
 * it as a whole number string.
 */
package info.ixtetia.carprc;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class DetailsModel {
	public String  t_article = "";
	public String  t_description = "";
	public String  t_image = "";
	public String  t_cost = "";
	public String  phone = "";
	public String  email = "";
	public String  latitude = "";
	public String  longitude = "";
	public String  ctlg_id = "";
	/**
	 * Package-private, unlike the text fields, so other classes reach it through getMark and
	 * setMark.
	 */
	int fl_mark;
	
	public String newAppCode = "";
		
	public byte[] img;
	
	public String mapOfflineRadius = "";
	/**
	 * The offline zoom range starts at 0 to 20, and the radius text starts empty.
	 */
	int mapOfflineZoomMin = 0;
	int mapOfflineZoomMax = 20;
		
	public String getArt(){
    	return t_article;
    }
    public void setArt(String t_article){
         this.t_article = t_article;
    }
    public String getDescr(){
    	return t_description;
    }
    public void setDescr(String t_description){
         this.t_description = t_description;
    }
    public String getImage(){
    	return t_image;
    }
    public void setImage(String t_image){
         this.t_image = t_image;
    }
    public byte[] getImg(){
    	return img;
    }
    public void setImg(byte[] img){
         this.img = img;
    }
    /**
     * Returns the cost without a fraction. For example, "12,60" becomes "12.60", which parses to
     * 12.6 and formats as "13". An empty or non-numeric cost throws ParseException, which gives
     * "". Parsing stops at the first character it can't use, so "1,234.5" turns into "1.234.5" and
     * reads as 1.234, giving "1".
     */
    public String getPrc() {
    	NumberFormat format = NumberFormat.getInstance(Locale.US);
    	Number number;
		try {
			number = format.parse(t_cost.replace(",", "."));
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		// The pattern "0" drops the fraction using DecimalFormat's default half-even rounding, so
		// 2.5 gives "2" and 3.5 gives "4".
		DecimalFormat df = new DecimalFormat("0");
	    return df.format(number);
	}
    public int getMark(){
    	return fl_mark;
    }
    public void setMark(int fl_mark){
         this.fl_mark = fl_mark;
    }
    public String getPhone(){
    	return phone;
    }
    public String getEmail(){
    	return email;
    }
    public String getLat(){
    	return latitude;
    }
    public String getLong(){
    	return longitude;
    }
    public String getCtlg(){
    	return ctlg_id;
    }
    public void setCtlg(String ctlg_id){
         this.ctlg_id = ctlg_id;
    }
    public String getNewAppCode(){
    	return newAppCode;
    }
    public void setNewAppCode(String newAppCode){
         this.newAppCode = newAppCode;
    }
}
