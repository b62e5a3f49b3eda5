/*
 * When MyApplication.fl_loggedin is set, shows orders as an expandable list whose groups are
 * orders and whose children are their items. Otherwise it shows a toast and switches the parent
 * MainActivity's tab host to tab 0. onCreate fills a table of raw rows, each holding a group code
 * and title followed by an item's fields. It then folds consecutive rows with the same code into
 * the static groups and values arrays, which ExpAdapter reads to report counts and bind rows. soap
 * builds a SOAP 1.1 request and returns the response body object.
 */
package info.ixtetia.carprc;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class OrdersActivity extends ExpandableListActivity 
{
	ExpandableListView expList;
	/**
	 * Shared with ExpAdapter: groups[g] is the title of group g, and values[g][c] holds child c's
	 * code, name and two display values.
	 */
	static String [] groups;
	static String [][] rawvalues;
	static String [][][] values;
	View progressview;
	
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if ( MyApplication.fl_loggedin ) {
    	setContentView(R.layout.barmenuexplist);
	    progressview = findViewById(R.id.barmenu_layout_progressbar);
	    // Hidden from the start; nothing in this class shows it again.
	    progressview.setVisibility(View.GONE);
	
		   // add data to expandablelistview
		   // Each raw row holds [0] group code, [1] group title, [2] item code, [3] item name, [4]
		   // and [5] the values shown in the measure and price views.
		   rawvalues = new String[4][6];
		   // groupcount must be at least the number of distinct group codes and maxgrouplength at
		   // least the largest group's item count, or the fold below indexes out of bounds.
		   int groupcount=2;
		   int maxgrouplength=2;
		   

		   rawvalues[0][0]="0100";
		   rawvalues[0][1]="Заказ №1";
		   rawvalues[0][2]="0101";
		   rawvalues[0][3]="Бочкарев";
		   rawvalues[0][4]="2";
		   rawvalues[0][5]="300";
		   rawvalues[1][0]="0100";
		   rawvalues[1][1]="Заказ №1";
		   rawvalues[1][2]="0102";
		   rawvalues[1][3]="Картофель фри";
		   rawvalues[1][4]="2";
		   rawvalues[1][5]="200";
		   rawvalues[2][0]="0200";
		   rawvalues[2][1]="Заказ №2";
		   rawvalues[2][2]="0201";
		   rawvalues[2][3]="Наша водка";
		   rawvalues[2][4]="3";
		   rawvalues[2][5]="390";
		   rawvalues[3][0]="0200";
		   rawvalues[3][1]="Заказ №2";
		   rawvalues[3][2]="0202";
		   rawvalues[3][3]="Салат Цезарь";
		   rawvalues[3][4]="1";
		   rawvalues[3][5]="250";

		   groups=new String[groupcount];
		   
		   // The last dimension holds raw columns 2 to 5: item code, name and the two display
		   // values.
		   values = new String[groupcount][maxgrouplength][4];	
		   String currentgroupcode="";
		   int j=0, itemcount=0;
		   for (int i=0; i<rawvalues.length; i++){
			   // A new group starts whenever a row's code differs from the previous row's, so one
			   // group's rows must be adjacent. Here rows 0 and 1 form group 0 and rows 2 and 3
			   // form group 1.
			   if (rawvalues[i][0] != currentgroupcode){
				   currentgroupcode=rawvalues[i][0];
				   groups[j] = rawvalues[i][1];
				   j++;
				   itemcount=0;
			   }
			   // j counts the groups started so far, so j-1 is the current group's index, and
			   // itemcount is the next free slot in it.
			   values[j-1][itemcount][0]=rawvalues[i][2];
			   values[j-1][itemcount][1]=rawvalues[i][3];
			   values[j-1][itemcount][2]=rawvalues[i][4];
			   values[j-1][itemcount][3]=rawvalues[i][5];
			   itemcount++;
		   }
		   expList = getExpandableListView();
		   expList.setAdapter(new ExpAdapter(this));
      } else {
    	  Toast.makeText(getApplicationContext(), "Необходима авторизация!", Toast.LENGTH_LONG).show();
	        MainActivity parentActivity;
	        // The cast requires this activity to be hosted inside MainActivity, for which
	        // getParent returns the host.
	        parentActivity = (MainActivity)this.getParent();
	        parentActivity.getTabHost().setCurrentTab(0);
      }
  }

  @Override
  public void onResume() {
      super.onResume();
  }

  /**
   * Sends a request with a fixed Param1 to url under soapAction and returns the response body
   * object.
   */
  public SoapObject soap(String methodName, String soapAction, String namespace, String url) throws IOException, XmlPullParserException{
	    // The request carries a single property, Param1, with a fixed value.
	    SoapObject request = new SoapObject(namespace, methodName);
	    request.addProperty("Param1", "q00000001");

	    //Declare the version of the SOAP request
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

	    envelope.setOutputSoapObject(request);
	    // With debug on, the transport keeps dumps of the raw request and response.
	    HttpTransportSE httpTransport = new HttpTransportSE(url);
    	httpTransport.debug=true;

	    List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
	    headerList.add(new HeaderProperty("Authorization", "Basic " + Base64.encode("USERNAME:PASSWORD".getBytes())));

	    //this is the actual part that will call the webservice
    	httpTransport.call(soapAction, envelope);
   	
	    // Get the SoapResult from the envelope body.
	    SoapObject result = (SoapObject)envelope.getResponse();

	    // The cast requires the response to be a complex object; a simple value returned by the
	    // service would fail here.
	    return result;
  }

public class ExpAdapter extends BaseExpandableListAdapter 
{
	private Context myContext;
	
	public ExpAdapter(Context context) 
	{
		myContext = context;
	}
	public Object getChild(int groupPosition, int childPosition) 
	{
		// Children are bound straight from values in getChildView, so no child object is exposed.
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) 
	{
		return 0;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)	
	{
		if (convertView==null) {
			LayoutInflater inflater = (LayoutInflater) myContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.barmenuitem, null);
		}
    	TextView name = ((TextView) convertView.findViewById(R.id.text_barmenuitem_name)); 
    	TextView price = ((TextView) convertView.findViewById(R.id.text_barmenuitem_price)); 
    	TextView measure = ((TextView) convertView.findViewById(R.id.text_barmenuitem_measure)); 
		
    	// Column 0, the item code, is not shown; columns 2 and 3 go to measure and price.
    	name.setText( values[groupPosition][childPosition][1] );
    	measure.setText( values[groupPosition][childPosition][2] );
    	price.setText( values[groupPosition][childPosition][3] );

   		return convertView;
	}

	public int getChildrenCount(int groupPosition) 
	{
		int count=0;
		// Counts filled slots, since unused ones stay null. A group with one item in slots of
		// length 2 reports 1, and the length check stops at a full group.
		while ( ( count<values[groupPosition].length ) && ( values[groupPosition][count][0] != null ) ) {
			count++;
		}
		return count;
	}

	public Object getGroup(int groupPosition) 
	{
		return null;
	}

	public int getGroupCount() 
	{
		// Equals the size the groups array was created with in onCreate.
		return groups.length;
	}

	public long getGroupId(int groupPosition) 
	{
		return 0;
	}	
	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)	
	{
		if (convertView==null) {
			LayoutInflater inflater = (LayoutInflater) myContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.barmenugroup, null);
		}
    	TextView name = ((TextView) convertView.findViewById(R.id.text_barmenugroup_name)); 
    	
    	name.setText( groups[groupPosition] );

   		return convertView;
	}

	

	public boolean hasStableIds() 
	{
		// False fits the ids above, which are 0 for every group and child.
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return true;
	}
}
}
