/*
 * Holds one basket line: text fields default to empty, and the quantity and sum are kept in parsed
 * form. The getters format the price and the sum with two decimals.
 */
package info.ixtetia.carprc;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class BasketModel {
	public String t_article = "";
	public String t_name = "";
	public String t_cost = "";
	public String qnt = "";
	public int qntint;
	public String sum = "";
	public Number sumnum;
	public String p_catalog = "";
	public String t_imageprev = "";
	
	public String getArt(){
		return t_article;
	}
	
	public String getCtlg(){
		return p_catalog;
	}
		
	public String getName(){
		return t_name;
	}
	
	/**
	 * Commas become dots before the US-locale parse, because that parser reads a comma as a
	 * grouping mark; "12,5" would otherwise parse as 125. So "12,5" gives 12.5, formatted as
	 * "12.50" with the default locale's separator. Text that does not parse gives "".
	 */
	public String getPrc(){
		NumberFormat format = NumberFormat.getInstance(Locale.US);		
		Number number;
		try {
			number = format.parse(t_cost.replace(",", "."));		
		} catch (ParseException e) {			
			e.printStackTrace();
			return "";
		}				
		DecimalFormat df = new DecimalFormat("0.00");		
		return df.format(number);
	}
	
	/**
	 * sumnum must be set before calling, because DecimalFormat rejects a null Number.
	 */
	public String getSum(){
		DecimalFormat df = new DecimalFormat("0.00");				
		return df.format(sumnum);
	}
	
	/**
	 * Returns the int field qntint, not the qnt string.
	 */
	public String getQnt(){
		return String.valueOf(qntint);
	}
	
	public String getImagePrev() {
		return t_imageprev;
	}
	
	@SuppressWarnings("unused")
	public void setImagePrev(String t_imageprev) {
		this.t_imageprev = t_imageprev;
	}	
}
