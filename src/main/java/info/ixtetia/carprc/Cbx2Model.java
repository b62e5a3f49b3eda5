/*
 * Holds one list entry's company id, entry id, name, article, the two counts and an image
 * reference, each readable through a getter.
 */
package info.ixtetia.carprc;

public class Cbx2Model {

  public String p_id = ""; // Идентификатор предприятия
  public String g_id = "";
  public String g_name = "";
  public String t_article = "";
  /**
   * Unlike the string fields, the counts have no initializer and so start at 0.
   */
  public int ta_cnt;
  public int ch_cnt;
  /**
   * Starts as an empty string, the value the adapter treats as having no image.
   */
  public String g_image = ""; // Ссылка на изображение

  public String getPredprId() {
    return p_id;
  }

  public void setPredprId(String p_id) {
    this.p_id = p_id;
  }

  public String getName() {
    return g_name;
  }

  public void setName(String g_name) {
    this.g_name = g_name;
  }

  public String getId() {
    return g_id;
  }

  public void setId(String g_id) {
    this.g_id = g_id;
  }

  public String getArt() {
    return t_article;
  }

  public int getArtCnt() {
    return ta_cnt;
  }

  public int getChCnt() {
    return ch_cnt;
  }

  public String getImage() {
    return g_image;
  }
}
