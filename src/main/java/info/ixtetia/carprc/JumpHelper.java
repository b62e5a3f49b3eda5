/*
 * Replays a queued navigation path held in MyApplication's three parallel lists of screen numbers,
 * ids and names. jumpingNext pops the last entry and passes it to goTo. goTo first records, in a
 * Combobox activity, the position that matches that target, then starts the activity for the
 * screen number. When the lists are empty, stopJumping ends the run and places the current
 * combobox at MyApplication.destIndex. The lists are read as one stack, so they must stay equal in
 * length.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class JumpHelper {
    
    static final String KEY_T_NAME = "t_name";
    static final String KEY_G_ID = "g_id";
    static final String KEY_G_NAME = "g_name";
    static final String KEY_P_ID = "p_id";
    static final String KEY_NAME = "p_name";
    static final String KEY_ART = "t_article";
    
    /**
     * Takes entries from the end. With screens [2, 4], ids ["a", "b"] and names ["x", "y"], it
     * goes to screen 4 with "b" and "y", leaving one entry in each list.
     */
    public static void jumpingNext(Context context) {
	
	if (MyApplication.jumpingScreens.size() > 0) {
	    int screenTo = MyApplication.jumpingScreens.get(MyApplication.jumpingScreens.size() - 1).intValue();
	    String idTo = MyApplication.jumpingIds.get(MyApplication.jumpingIds.size() - 1);
	    String nameTo = MyApplication.jumpingNames.get(MyApplication.jumpingNames.size() - 1);

	    MyApplication.jumpingScreens.remove(MyApplication.jumpingScreens.size() - 1);
	    MyApplication.jumpingIds.remove(MyApplication.jumpingIds.size() - 1);
	    MyApplication.jumpingNames.remove(MyApplication.jumpingNames.size() - 1);

	    JumpHelper.goTo(screenTo, idTo, nameTo, context);
	} else {
	   JumpHelper.stopJumping(context);
	}
    }
    
    public static void goTo(int screenTo, String idTo, String nameTo, Context context) {
	
	// This is an exact class match, so a subclass of Combobox1 is not handled here. The index
	// search runs only while fl_indexIsSet is false and keeps the first row whose id, screen and
	// name all match, or 0 if none does.
	if ((context.getClass().equals(Combobox1.class))) {
	    Combobox1 cbx = ((Combobox1) context);
	    if (!cbx.fl_indexIsSet) {
		cbx.index = 0;
		for (int i = 0; i < cbx.idsTo.size(); i++) {
		    if (cbx.idsTo.get(i).equals(idTo) && cbx.screensTo.get(i).intValue() == screenTo && cbx.namesTo.get(i).equals(nameTo)) {
			cbx.index = i;
			break;
		    }
		}
		cbx.fl_indexIsSet = true;
	    }
	    cbx.fl_fromFullScreen = true;
	}

	if ((context.getClass().equals(Combobox2.class))) {
	    Combobox2 cbx = ((Combobox2) context);
	    if (!cbx.fl_indexIsSet) {
		cbx.index = 0;
		for (int i = 0; i < cbx.idsTo.size(); i++) {
		    if (cbx.idsTo.get(i).equals(idTo) && cbx.screensTo.get(i).intValue() == screenTo && cbx.namesTo.get(i).equals(nameTo)) {
			cbx.index = i;
			break;
		    }
		}
		cbx.fl_indexIsSet = true;
	    }
	    cbx.fl_fromFullScreen = true;
	}

	if ((context.getClass().equals(Combobox3.class))) {
	    Combobox3 cbx = ((Combobox3) context);
	    if (!cbx.fl_indexIsSet) {
		cbx.currentIndex = 0;
		for (int i = 0; i < cbx.idsTo.size(); i++) {
		    if (cbx.idsTo.get(i).equals(idTo) && cbx.screensTo.get(i).intValue() == screenTo && cbx.namesTo.get(i).equals(nameTo)) {
			cbx.currentIndex = i;
			break;
		    }
		}
		cbx.fl_indexIsSet = true;
	    }
	    cbx.fl_fromFullScreen = true;
	}

	// Screen 1 and any number other than 2, 3 or 4 start nothing. The others require context to be
	// an Activity and launch with request code 1.
	switch (screenTo) {
	case 1:
	    break;
	case 2: {
	    Intent in = new Intent(context.getApplicationContext(), Combobox2.class);
	    in.putExtra(KEY_P_ID, idTo);
	    in.putExtra(KEY_NAME, nameTo);
	    ((Activity) context).startActivityForResult(in, 1);
	}
	    break;
	    
	case 3: {
	    Intent in = new Intent(context.getApplicationContext(), Combobox3.class);
	    in.putExtra(KEY_G_ID, idTo);
	    in.putExtra(KEY_G_NAME, nameTo);
	    ((Activity) context).startActivityForResult(in, 1);
	}
	    break;
	    
	case 4: {
	    Intent in = new Intent(context.getApplicationContext(), ItemDetails.class);
	    in.putExtra(KEY_ART, idTo);
	    in.putExtra(KEY_T_NAME, nameTo);
	    ((Activity) context).startActivityForResult(in, 1);
	}
	    break;
	}

    }
    
    public static void stopJumping(Context context) {
	MyApplication.fl_jumping = false;
	// Fresh lists are assigned rather than the old ones cleared.
	MyApplication.jumpingScreens = new ArrayList<Integer>();
	MyApplication.jumpingIds = new ArrayList<String>();
	MyApplication.jumpingNames = new ArrayList<String>();

	if ((context.getClass().equals(Combobox1.class))) {
	    Combobox1 cbx = ((Combobox1) context);
	    // destIndex overrides any position goTo picked, and setting fl_indexIsSet stops a later
	    // goTo from searching again.
	    cbx.index = MyApplication.destIndex;
	    cbx.fl_indexIsSet = true;
	}
	if ((context.getClass().equals(Combobox2.class))) {
	    Combobox2 cbx = ((Combobox2) context);
	    cbx.index = MyApplication.destIndex;
	    cbx.fl_indexIsSet = true;
	}
	if ((context.getClass().equals(Combobox3.class))) {
	    Combobox3 cbx = ((Combobox3) context);
	    cbx.currentIndex = MyApplication.destIndex;
	    cbx.fl_indexIsSet = true;
	}
    }

}
