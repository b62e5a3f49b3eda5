/*
 * Builds the rows of the address list from maps keyed by the KEY_ constants, which are the same
 * keys Distances fills. Each row shows the address in the cell font, size and colour from
 * MyApplication, then the distance text. The arrow icon is hidden when the row has no coordinates.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.ixtetia.toris.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DistanceAdapter extends ArrayAdapter<String> {
	static final String KEY_ADDRESS = "address";
	static final String KEY_DISTANCE = "distance";	
	static final String KEY_LATITUDE = "latitude";
	
	static final String KEY_LONGITUDE = "longitude";
	 
	private final Context context;
	private final ArrayList<HashMap<String, Object>> values;

 	 /**
 	  * Returns the same list unchanged, as a raw ArrayList, so it can be passed to the
 	  * ArrayAdapter<String> constructor. The adapter's count is then the number of maps.
 	  */
 	 static ArrayList getNamesFromValues(ArrayList<HashMap<String, Object>> values){
	  return values;
	 }
 	 
 public DistanceAdapter(Context context, ArrayList<HashMap<String, Object>> values) {
	  super(context, R.layout.distance_cell, getNamesFromValues(values));
	  this.context = context;
	  this.values = values;
	 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
  LayoutInflater inflater = (LayoutInflater) context
    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  
  // Each call inflates a new row view from distance_cell.
  View rowView = inflater.inflate(R.layout.distance_cell, parent, false);
  
  TextView name = (TextView) rowView.findViewById(R.id.text_shedulecell_name);
  TextView distance = (TextView) rowView.findViewById(R.id.text_shedulecell_distance);
  ImageView arrow = (ImageView) rowView.findViewById(R.id.cbx2cell_iv_expandbutton);
  HashMap<String, Object> map = values.get(position);
  
  String v_name = (String) map.get(KEY_ADDRESS);
  name.setText(v_name);
  //издаем изменения в текст цельно в виде настроек пользователя 
  name.setTypeface(MyApplication.cellFontType);
  name.setTextSize(MyApplication.cellFontSize);
  name.setTextColor(MyApplication.cellFontColor);
  
  String v_distance = (String) map.get(KEY_DISTANCE);
  distance.setText(v_distance);
  
  // Coordinates are Doubles and may be null for an address without a position. The arrow is hidden
  // in that case, and the Distances click handler ignores such a row.
  Double latitude = (Double) map.get(KEY_LATITUDE);
  Double longitude = (Double) map.get(KEY_LONGITUDE);
  if (latitude == null || longitude == null) {
	  arrow.setVisibility(View.GONE);
  }
  
  return rowView;
 }
}
