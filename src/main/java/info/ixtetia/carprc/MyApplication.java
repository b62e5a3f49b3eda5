/*
 * Holds process-wide state as public static fields that activities read and write directly: login
 * and contact strings, font, colour and title bar styling, background and title image names and
 * bytes, and flags for pending image and tile work. No access is synchronised; each field is just
 * a shared variable. onCreate stores the Application instance so that getInstance can return it.
 */
package info.ixtetia.carprc;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;

import org.json.JSONArray;

public class MyApplication extends Application{

	public static String login = "", password = "", token = "", name = "";
	public static Boolean fl_loggedin = true;
	public static String usercode = "", appcode = "", orderphone = "", developerphone = "", sellerphone = "", developeremail = "", selleremail = "";
	/**
	 * setTextSize(float) reads these sizes as scaled pixels, so a title size of 18 is 18 sp.
	 */
	public static Typeface titleFontType = Typeface.DEFAULT_BOLD, cellFontType = Typeface.DEFAULT, textFontType = Typeface.DEFAULT, priceFontType = Typeface.DEFAULT_BOLD;
	public static float titleFontSize = 18, cellFontSize = 20, textFontSize = 18, priceFontSize = 22;
	/**
	 * Parsed once at class initialisation; MapActivity paints the title bar with titleBGColor
	 * unless a title image replaces it.
	 */
	public static int titleFontColor = Color.WHITE, titleBGColor = Color.parseColor("#556677"), cellFontColor = Color.BLACK, cellBGColor = Color.WHITE;
	public static String appTitle = "";
	public static boolean noAskPassword = true, updateAllAnyway = false, appChangePressed = false;
	public static boolean networkReachable = false, hostReachable = false, waitForReachability = false;
	public static boolean canEdit = false;
	public static boolean isEditingCell = false;
	public static String editingCellId = "";
	public static boolean isBackFromEditingCell = false;
	public static byte[] bkgndImg = null, bkgndImgH = null, titleBkgndImg = null, titleBkgndImgH = null;
	/**
	 * Title bar heights in pixels for portrait and landscape; MapActivity writes them straight
	 * into the layout params.
	 */
	public static int titleBarHeight = 50, titleBarHeightH = 50;
	public static boolean isPad = false;
	public static boolean downloadImage = false;
	/**
	 * Database image names. An empty name means no image, and an H name is the landscape variant,
	 * used only when it is non-empty.
	 */
	public static String bkgndImgName = "", bkgndImgHName = "", titleBkgndImgName = "", titleBkgndImgHName = "", titleImgName = "", titleImgHName = "";
	public static boolean fl_updateImages = false;
	public static JSONArray updImgJSONArray = null;
	public static boolean fl_updateImagesAlreadyOn = false;
	public static String toSettings_ShowLogin = "", toSettings_AppCode = "";
	public static boolean fl_fullScreenImage = false;
	public static boolean fl_jumping = false;
	public static ArrayList<Integer> jumpingScreens = new ArrayList<>();
	public static ArrayList<String> jumpingIds = new ArrayList<>();
	public static ArrayList<String> jumpingNames = new ArrayList<>();
	public static boolean fl_openCurImg = false;
	public static int destIndex = 0;
	public static int displaySize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
	public static boolean fl_loadTiles = false;
	public static double loadTilesLat = 0, loadTilesLong = 0;
	public static boolean fl_imagesUpdated = false;
	public static boolean fl_loadTilesTovContacts = false;
	public static int titleBannerHeight = 0, titleBannerHeightH = 0;
	public static boolean fl_backAfterLast = false;

	/**
	 * Set in onCreate, so getInstance returns null only if called before the Application has been
	 * created.
	 */
	private static MyApplication singleton;

    public static MyApplication getInstance(){
	    return singleton;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		singleton = this;
	}
}
