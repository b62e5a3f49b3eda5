/*
 * Android screen showing a stored description and image about the program. Its buttons go back,
 * open Basket, or send the text typed into an edit field as an SMS to a fixed number. onCreate
 * wires the buttons once. onResume reloads the content from DatabaseHelper each time the screen is
 * shown, then closes the helper. additem adds one unit of an article and catalog to the stored
 * quantities.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class AboutProgram extends Activity{
	
	DatabaseHelper db;
	TextView t_descr;
	ImageView iv_item;
	DetailsModel pm;
	Button itemdetails_b_back;
	Button itemdetails_b_sendsms;
	Button aboutprogram_b_basket;
	
	/**
	 * Intent extra and column key names; onResume reads the caller's article under KEY_ART.
	 */
	static final String KEY_ART = "t_article";
	static final String KEY_NAME = "t_name";
	static final String KEY_CTLG = "p_catalog";
	static final String KEY_G_ID = "g_id";
	static final String KEY_P_ID = "p_id";
	static final String KEY_DESCR = "t_description";
	static final String KEY_PRICE = "t_cost";
	static final String KEY_IMG = "t_image";
	
	/**
	 * Lookup key for the description record, assigned in onResume.
	 */
	String p_id_kart;
	EditText itemdetails_et_sendsms;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutprogram);
        setTitle("О программе");
        
        itemdetails_b_back = (Button)findViewById(R.id.itemdetails_b_back);
        itemdetails_b_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {            	
            	onBackPressed();
            }
        });                 
        
        aboutprogram_b_basket = (Button)findViewById(R.id.aboutprogram_b_basket);
        aboutprogram_b_basket.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {              
            	Intent in = new Intent(getApplicationContext(), Basket.class); 
            	startActivity(in);          	            
            }
        });
        
        itemdetails_b_sendsms = (Button)findViewById(R.id.itemdetails_b_sendsms);
        itemdetails_b_sendsms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The field is looked up and read on each click, so the message is whatever is
            	// typed at that moment.
            	itemdetails_et_sendsms = (EditText)findViewById(R.id.itemdetails_et_sendsms);
            	String smsText = itemdetails_et_sendsms.getText().toString();
            	try
            	{
            		// Any exception from sending, such as a missing SMS permission, is caught: a
            		// failure toast is shown and the stack trace printed.
            		SmsManager smsManager = SmsManager.getDefault();
                	// Longer text is split by divideMessage and sent as parts.
                	if (smsText.length() > SmsMessage.MAX_USER_DATA_SEPTETS) 
                	{
                		// MAX_USER_DATA_SEPTETS is 160. Text longer than that is split, for
                		// example 200 characters into two parts, and sent as one multipart
                		// message.
                		ArrayList<String> parts = smsManager.divideMessage(smsText);
                		// The sent and delivery intents are null, so no result is reported back.
                		// The success toast means only that the call returned without throwing.
                		smsManager.sendMultipartTextMessage("+15550100000", null, parts, null, null);
                	}
                	else 
                	{
                        smsManager.sendTextMessage("+15550100000", null, smsText, null, null);
                	}
                	Toast.makeText(getApplicationContext(), "Сообщение успешно отправлено", Toast.LENGTH_LONG).show();
            	}
            	catch(Exception ex)
            	{
            		Toast.makeText(getApplicationContext(), "Не удалось отправить сообщение!", Toast.LENGTH_LONG).show();
            		ex.printStackTrace();
            	}            	
            }
        });        
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Intent i = getIntent();
		String art = i.getStringExtra(KEY_ART);
       
		// The activity's own name is the key, so the description comes from getPredprDetails.
		p_id_kart = "AboutProgram";
		if (p_id_kart == null) {p_id_kart = "";}		
		
		// A new helper is made on each resume, opened before querying, and closed at the end of
		// this method.
		db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();
		ArrayList<DetailsModel> product_list;
		if (p_id_kart.length() > 0)
		{
			product_list = db.getPredprDetails(p_id_kart);
		} else {
			product_list = db.getDetails(art);
		}		
		String descr = "";
		// Only the first returned row is used. An empty result leaves descr empty, shows a toast
		// and still sets the text view.
		if (product_list.size() > 0)
		{			
			descr = product_list.get(0).getDescr();
			if (product_list.get(0).getImg()!=null)
	    	{
				// The image view changes only when image bytes exist. If decodeStream cannot
				// decode them, it returns null and the view is cleared.
				ByteArrayInputStream inputStream = new ByteArrayInputStream(product_list.get(0).getImg());
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);				
				iv_item = (ImageView)findViewById(R.id.itemdetails_iv_item);
				iv_item.setImageBitmap(bitmap);
	    	}			
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Описание не найдено", Toast.LENGTH_LONG).show();
		}
		descr = unescape(descr);
		t_descr = (TextView)findViewById(R.id.itemdetails_t_descr);
		t_descr.setText(descr);
		
		db.close();
	}	
	
	/**
	 * Reads the stored quantity for the article and catalog. A positive quantity is stored as one
	 * more, so 2 becomes 3; otherwise addItem inserts the item.
	 */
	public void additem(String art, String ctlg)
	{
		db = new DatabaseHelper(getApplicationContext());
		int qnt = db.getQnt(art, ctlg);
    	if (db.getQnt(art, ctlg) > 0)
    	{
    		db.updQnt(art, ctlg, (qnt+1));
    	}
    	else
    	{
    		db.addItem(art, ctlg);
    	}
	}
	
	// Turns literal backslash-n sequences into real line breaks.
	private String unescape(String description) {
	    // The regex matches a backslash followed by n. In the replacement, the backslash escapes
	    // the newline, so each match becomes one line break.
	    return description.replaceAll("\\\\n", "\\\n");
	}
}
