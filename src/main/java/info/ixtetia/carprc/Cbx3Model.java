/*
 * Holds one catalogue item's fields with getters and setters. The field names match the item map
 * keys the adapter reads, and getPrc is the one accessor that reshapes its value.
 */
package info.ixtetia.carprc;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class Cbx3Model {
	
	public String g_id = "";
	public String t_article = "";
	public String t_name = "";
	public String t_cost = "";
	public String ctlg_id = "";
	public String t_image = "";
	public String t_imageprev = "";
	public String t_description = "";
	public String t_namebasket = "";
	/**
	 * Raw image bytes; null until setImg is called.
	 */
	public byte[] img;
	int fl_mark;
		
	public String getGrId() {
		return g_id;
	}

	public void setGrId(String g_id) {
		this.g_id = g_id;
	}

	public String getArt() {
		return t_article;
	}

	public void setArt(String t_article) {
		this.t_article = t_article;
	}

	public String getName() {
		return t_name;
	}

	public void setName(String t_name) {
		this.t_name = t_name;
	}
	
	public String getDescription() {
		return t_description;
	}

	public void setDescription(String t_description) {
		this.t_description = t_description;
	}
	
	/**
	 * Turns commas into dots, parses in US format and prints a whole number. For example, "12,60"
	 * gives "13", while "12,50" gives "12" because DecimalFormat rounds half to even. Unparsable
	 * text returns an empty string.
	 */
	public String getPrc() {
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		Number number = null;
		try {
			number = format.parse(t_cost.replace(",", "."));
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		DecimalFormat df = new DecimalFormat("0");
		return df.format(number);
	}

	public void setPrc(String t_cost) {
		this.t_cost = t_cost;
	}
	
	public String getCtlg() {
		return ctlg_id;
	}

	public void setCtlg(String ctlg_id) {
		this.ctlg_id = ctlg_id;
	}
	
	public String getImage() {
		return t_image;
	}

	public void setImage(String t_image) {
		this.t_image = t_image;
	}
	
	public String getImagePrev() {
		return t_imageprev;
	}

	public void setImagePrev(String t_imageprev) {
		this.t_imageprev = t_imageprev;
	}
	
	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}
	
	public int getMark() {
		return fl_mark;
	}

	public void setMark(int fl_mark) {
		this.fl_mark = fl_mark;
	}
}
