/*
 * Shows the items of one group, whose id arrives in the KEY_G_ID intent extra, as a list read from
 * DatabaseHelper, with an optional search filter and with title-bar, background and button images
 * also loaded from the database. onCreate applies the theme and wires the buttons and search
 * field. onResume calls showitems, which rebuilds the adapter and the parallel per-row lists and
 * may open FullScreenImage on its own. Row clicks open ItemDetails, and image picking goes through
 * the gallery or the camera. onActivityResult dispatches the returns by request code: 1 from
 * ItemDetails, 3 from the gallery, 4 from the camera and 5 from the full-screen viewer.
 * currentIndex is saved in onPause and restored in onResume, and editingCellId links
 * launchImgPicker to the image-storing methods.
 */
package info.ixtetia.carprc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Screen state shared by the lifecycle callbacks, the list and dialog listeners, and result
 * handling; the ArrayList fields below are replaced on every showitems call and indexed by list
 * position.
 */
public class Combobox3 extends Activity {

    ListView combobox3_listview;
    Button combobox3_b_back;
    ImageButton combobox3_b_new;
    ImageButton combobox3_b_basket;
    ImageButton combobox3_b_search;
    EditText combobox3_tb_search;
    DatabaseHelper db;
    Cbx3Model pm;
    /**
     * List position that the screen treats as current: onResume scrolls to it, showitems reads
     * that row's preview and arrow flag from it, and a full-screen result of N sets it to N - 1.
     */
    int currentIndex = 0;
    /**
     * isEditingCell is cleared in onPause and checked in onBackPressed; editingCellId is the
     * article of the row being edited, set by launchImgPicker and used by addImgFromBytes and
     * onBackPressed.
     */
    boolean isEditingCell = false;
    String editingCellId = "";
    /**
     * When true, the next back press is swallowed and this flag is reset; onBackPressed arms it in
     * landscape after closing a row editor whose field reports hasStroked as false.
     */
    boolean catchBackButton = false;
    /**
     * These four flags record whether portrait and landscape images are configured for the title
     * bar and the background; onConfigurationChanged swaps an image only when both variants of it
     * exist.
     */
    boolean fl_titleBkgndImg = false;
    boolean fl_titleBkgndImgH = false;
    boolean fl_bkgndImg = false;
    boolean fl_bkgndImgH = false;
    boolean alreadyShownNoNetwork = false;
    /**
     * Set together with jump mode when the full-screen viewer returns RESULT_OK; in the next
     * showitems it clears both itself and the application-wide flag of the same name.
     */
    boolean fl_openCurImg = false;
    /**
     * Set by any request-5 result; it stops the next showitems from starting jump mode or
     * auto-opening an image, and that call resets it, so it lasts for exactly one refresh.
     */
    boolean fl_fromFullScreen = false;  // вернулись с полноэкранной картинки
    /**
     * Tells the next onPause to keep currentIndex as it is rather than overwrite it with the first
     * visible position; onPause then clears it.
     */
    boolean fl_indexIsSet = false;
    /**
     * When true, the next item click is ignored and the flag is reset, so one click can be
     * consumed after a long press.
     */
    boolean fl_longClicked = false;
    /**
     * Used by the search TextWatcher: fl_enterClicked asks it to strip line breaks, and
     * fl_enterRemoved skips the single callback that its own setText (or the one in onCreate)
     * fires.
     */
    boolean fl_enterClicked = false;
    boolean fl_enterRemoved = false;
    /**
     * Cleared when onResume auto-opens the first image and when showitems enters jump mode, so the
     * first-image shortcut fires at most once per activity instance.
     */
    boolean fl_openImg = true;   // признак однократности автоматического открытия картинки

    /**
     * One entry per row in showitems order: article, catalogue id and preview image name; all
     * three are passed whole to FullScreenImage so it can step between rows.
     */
    ArrayList<String> ids;
    ArrayList<String> ctlgs;
    ArrayList<String> imgprevnames;

    /**
     * Per-row target screen (4 or 0), with the article and name to open there, or empty strings
     * when the target is 0; these are also passed to FullScreenImage.
     */
    ArrayList<Integer> screensTo;
    ArrayList<String> idsTo;
    ArrayList<String> namesTo;

    /**
     * 3 when any row has a name and any row has a preview, 2 when rows have previews but none has
     * a name, otherwise 1; onResume auto-opens the first image only for 2.
     */
    int rowType;
    String g_id;    // id строки, для которой раскрыты позиции
    String currentEditTextValue;
    /**
     * True when row 0 has a full image name or a description; onResume sends it as the
     * forward-arrow flag when it opens the first image.
     */
    boolean firstIsArrow = false;

    /**
     * Keys shared by the intent extras exchanged with other screens and by the row maps handed to
     * Cbx3Adapter; several hold column-like names such as t_article.
     */
    static final String KEY_TITLE = "title";
    static final String KEY_ART = "t_article";
    static final String KEY_NAME = "t_name";
    static final String KEY_PRICE = "t_cost";
    static final String KEY_CTLG = "ctlg_id";
    static final String KEY_IMGPREV = "imgprev";
    static final String KEY_IMGPREVNAME = "imgprevname";
    static final String KEY_IMGPREVNAMES = "imgprevnames";
    static final String KEY_IDS = "ids";
    static final String KEY_CTLGS = "ctlgs";
    static final String KEY_INDEX = "index";
    static final String KEY_ISFRWARROW = "isForwardArrow";
    static final String KEY_ISBCKARROW = "isBackArrow";
    static final String KEY_SCREENSTO = "screensTo";
    static final String KEY_NAMESTO = "namesTo";
    static final String KEY_IDSTO = "idsTo";
    static final String KEY_SELFIDTO = "selfIdTo";
    static final String KEY_SEARCHTEXT = "searchText";
    static final String KEY_ANYID = "id";
    static final String KEY_ANYPARENTID = "parentid";
    static final String KEY_SCREEN = "screen";
    static final String KEY_IMGPRV = "t_imageprev";
    static final String KEY_IMGNAME = "t_image";
    static final String KEY_DESCR = "t_description";
    static final String KEY_G_ID = "g_id";
    /**
     * Holds the same string as KEY_ART, so either constant reads and writes the same extra or map
     * entry.
     */
    static final String KEY_ID = "t_article";
    static final String KEY_G_NAME = "g_name";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is combobox2, so every view id in this class comes from it even though the
        // fields are named combobox3.
        setContentView(R.layout.combobox2);
        // статус бар
        // Get reference to title
        setTitleColor( MyApplication.titleFontColor );
        // The window's standard title view; its parent is treated as the title bar, and its
        // colour, font and height come from the application-wide settings.
        TextView title = (TextView) findViewById(android.R.id.title);
        title.setTypeface(MyApplication.titleFontType);
        title.setTextSize(MyApplication.titleFontSize);
        View titleBar = (View) title.getParent();

        titleBar.setBackgroundColor(MyApplication.titleBGColor);
        titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        //фон
        ListView listView = (ListView) findViewById(R.id.combobox2_listview);
        View root = listView.getRootView();
        root.setBackgroundColor(MyApplication.cellBGColor);

        // Orientation is read once here for the initial images; onConfigurationChanged repeats
        // this check on later rotations.
        boolean fl_landscape = false;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fl_landscape = true;
        }
        // The helper is opened before any getImage call below; showitems later replaces this
        // instance with a new one.
        db = new DatabaseHelper(getApplicationContext());
        db.getWritableDatabase();
        // A background is applied only when an image name is set; the landscape variant is used
        // only in landscape and only if its name is set, otherwise the portrait image is used in
        // both orientations.
        if (MyApplication.bkgndImgName.length() > 0) {
            fl_bkgndImg = true;
            if (MyApplication.bkgndImgHName.length() > 0) {
                fl_bkgndImgH = true;
            }

            ByteArrayInputStream inputStream;
            if (fl_landscape && fl_bkgndImgH ) {
                inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));
            } else {
                inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
            }
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            Drawable d = new BitmapDrawable(getResources(),bitmap);
            root.setBackgroundDrawable(d);
        }
        //фон заголовка
        if (MyApplication.titleBkgndImgName.length() > 0) {
            fl_titleBkgndImg = true;
            if (MyApplication.titleBkgndImgHName.length() > 0) {
                fl_titleBkgndImgH = true;
            }
            ByteArrayInputStream inputStream;
            if (fl_landscape && fl_titleBkgndImgH) {
                inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
                titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
            } else {
                inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
            }
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            Drawable d = new BitmapDrawable(getResources(),bitmap);
            titleBar.setBackgroundDrawable(d);
        }

        Intent in = getIntent();
        // The screen title is the group name passed in the KEY_G_NAME extra.
        setTitle(in.getStringExtra(KEY_G_NAME));
        // Кнопка Назад
        combobox3_b_back = (Button) findViewById(R.id.combobox2_b_back);
        combobox3_b_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The on-screen back button is hidden, so leaving normally goes through the system back
        // key and the onBackPressed override.
        combobox3_b_back.setVisibility(View.GONE);

        // картинка на кнопке Поиск
        combobox3_b_search = (ImageButton) findViewById(R.id.cbx2_b_search);
        // Unlike typing, the search button queries with whatever trimmed text is present,
        // including one, two or zero characters.
        combobox3_b_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                combobox3_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
                String searchtext = combobox3_tb_search.getText().toString().trim();

                String g_id = getIntent().getStringExtra(KEY_G_ID);
                showitems(g_id, searchtext);
            }
        });
        // searchimgLang имеет вид b_search_en ,searchimgName имеет вид b_search
        String searchimgName = "b_search";
        // Lookup order is the language-specific name first, then the plain name, then the built-in
        // drawable; with language "en" the names tried are "b_search_en.png" and then
        // "b_search.png", and an empty array from getImage counts as missing.
        String searchimgLang = searchimgName + '_' + Locale.getDefault().getLanguage();
        searchimgName = searchimgName + ".png";
        searchimgLang = searchimgLang + ".png";
        if (db.getImage(searchimgLang).length > 0) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(searchimgLang));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            combobox3_b_search.setImageBitmap(bitmap);
        } else if (db.getImage(searchimgName).length > 0) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(searchimgName));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            combobox3_b_search.setImageBitmap(bitmap);
        }
        else {
            combobox3_b_search.setImageResource(R.drawable.b_search);
        }


        // Opens Basket; whether the button is visible at all is decided in onResume from the
        // basket sum.
        combobox3_b_basket = (ImageButton) findViewById(R.id.combobox2_b_basket);
        combobox3_b_basket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(), Basket.class);
                startActivity(in);
            }
        });
        // imgLang имеет вид b_basket_en ,imgName имеет вид b_basket
        String imgName = "b_basket";
        // Same three-step lookup as the search image, using b_basket names and falling back to
        // basket64.
        String imgLang = imgName + '_' + Locale.getDefault().getLanguage();
        imgName = imgName + ".png";
        imgLang = imgLang + ".png";
        if (db.getImage(imgLang).length > 0) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(imgLang));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            combobox3_b_basket.setImageBitmap(bitmap);
        } else if (db.getImage(imgName).length > 0) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(imgName));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            combobox3_b_basket.setImageBitmap(bitmap);
        } else {
            combobox3_b_basket.setImageResource(R.drawable.basket64);
        }

        // кнопка Добавить строку
        combobox3_b_new = (ImageButton) findViewById(R.id.combobox2_b_new);
        // imgLang имеет вид b_plus_en ,imgName имеет вид b_plus
        imgName = "b_plus";
        // Same lookup again for the add button, with b_plus names.
        imgLang = imgName + '_' + Locale.getDefault().getLanguage();
        imgName = imgName + ".png";
        imgLang = imgLang + ".png";
        if (db.getImage(imgLang).length > 0) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(imgLang));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            combobox3_b_new.setImageBitmap(bitmap);
        } else if (db.getImage(imgName).length > 0) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(db.getImage(imgName));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            combobox3_b_new.setImageBitmap(bitmap);
        } else {
            combobox3_b_new.setImageResource(R.drawable.b_plus);
        }
        // Hidden at first; onResume shows it only when MyApplication.canEdit is set.
        combobox3_b_new.setVisibility(View.GONE);
        // Opens a one-field dialog; OK stores a new row under the current group and reloads the
        // list without a search filter.
        combobox3_b_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(Combobox3.this);
                View promptsView = li.inflate(R.layout.stringedit, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Combobox3.this);

                alertDialogBuilder.setView(promptsView);

                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                // The dialog layout is inflated fresh on each click, and its field is explicitly
                // emptied.
                userInput.setText("");

                // настраиваем сообщение
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        // добавляем позицию
                                        String newText = userInput.getText().toString();
                                        String g_id = getIntent().getStringExtra(KEY_G_ID);
                                        // The article of the new row is the current millisecond
                                        // time as a string, such as "1234567890123"; the same text
                                        // goes into both the name and the basket name.
                                        long time = System.currentTimeMillis();

                                        pm = new Cbx3Model();
                                        pm.t_article = String.valueOf(time);
                                        pm.g_id = g_id;
                                        pm.t_name = newText;
                                        pm.t_namebasket = newText;
                                        // The input is not checked, so an empty entry adds a row
                                        // with an empty name.
                                        db.addCbx3(pm);
                                        showitems(g_id, "");
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });

                // создаем диалоговое окно
                AlertDialog alertDialog = alertDialogBuilder.create();

                // Shows the soft keyboard together with the dialog.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();
            }
        });

        // поле поиска
        combobox3_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);

        // отображение  экранной клавиатуры
        combobox3_tb_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == combobox3_tb_search) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(combobox3_tb_search, InputMethodManager.SHOW_FORCED);
                    } else {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(combobox3_tb_search.getWindowToken(), 0);
                    }
                }

            }
        });

        // A tap re-enables focus, since a search of three or more characters turns the field's
        // focusability off through setEditTextFocus(false).
        combobox3_tb_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditTextFocus(true);
            }
        });

        // Empty text clears the list; one or two characters do nothing; three or more hide the
        // keyboard and query. Returning false leaves the default editor-action handling in place.
        combobox3_tb_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String searchtext = v.getText().toString().trim();
                if (searchtext.length()==0) {
                    combobox3_listview.setAdapter(null);
                } else if (searchtext.length()>=3) {
                    setEditTextFocus(false);

                    String g_id = getIntent().getStringExtra(KEY_G_ID);
                    showitems(g_id, searchtext);
                }
                return false;
            }
        });


        // Live search: for example "ab" does nothing, while "abc" queries and clearing the field
        // empties the list.
        combobox3_tb_search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Skips exactly one callback, the nested one fired by setText below or by the
                // setText in onCreate.
                if (fl_enterRemoved) {
                    fl_enterRemoved = false;
                }
                else {
                    String searchtext = combobox3_tb_search.getText().toString().trim();
                    // trim removes only outer line breaks, so inner \n and \r are stripped here;
                    // the text is then written back with the cursor at its end, and the nested
                    // callback this triggers is skipped by fl_enterRemoved.
                    if (fl_enterClicked) {
                        String regex = "\\n";
                        searchtext = searchtext.replaceAll(regex, "");
                        regex = "\\r";
                        searchtext = searchtext.replaceAll(regex, "");
                        fl_enterClicked = false;
                        fl_enterRemoved = true;
                        combobox3_tb_search.setText(searchtext);
                        combobox3_tb_search.setSelection(combobox3_tb_search.getText().length());
                    }
                    if (searchtext.length()==0) {
                        combobox3_listview.setAdapter(null);
                    } else if (searchtext.length()>=3) {
                        String g_id = getIntent().getStringExtra(KEY_G_ID);
                        showitems(g_id, searchtext);
                    }

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The search field is shown only when the caller passed a KEY_SEARCHTEXT extra, even an
        // empty one; the preset text is set with fl_enterRemoved armed so that it does not query
        // here, and onResume queries with it instead.
        if (in.getStringExtra(KEY_SEARCHTEXT) == null)
            combobox3_tb_search.setVisibility(View.GONE);
        else {
            combobox3_tb_search.setVisibility(View.VISIBLE);
            String searchText = in.getStringExtra(KEY_SEARCHTEXT);
            if (searchText == null)
                searchText = "";
            fl_enterRemoved = true;
            combobox3_tb_search.setText(searchText);
            combobox3_tb_search.setSelection(combobox3_tb_search.getText().length());
        }

    } //*************** конец ф. onCreate

//*********************************************
//************** HANDLERS *********************
//*********************************************

    public void onResume() {
        super.onResume();

        //  клавиша Корзина
        if (db.getBasketSum().intValue() > 0) {
            // The basket button is visible only while the basket sum's intValue is positive.
            combobox3_b_basket.setVisibility(View.VISIBLE);
        } else combobox3_b_basket.setVisibility(View.GONE);

        // кнопка Новый вид
        if (MyApplication.canEdit) {
            combobox3_b_new.setVisibility(View.VISIBLE);
        } else combobox3_b_new.setVisibility(View.GONE);


        // Refreshes the g_id field from the intent and reloads with the raw, untrimmed search
        // text; scrolling must follow showitems because that method replaces the adapter.
        g_id = getIntent().getStringExtra(KEY_G_ID);
        showitems(g_id, combobox3_tb_search.getText().toString()); // обновление содержимого экрана
        combobox3_listview.setSelectionFromTop(currentIndex, 0);
        alreadyShownNoNetwork = false;
        final LinearLayout pBar = (LinearLayout) findViewById(R.id.pBar);
        // Hides the progress overlay that a row click shows before opening ItemDetails.
        pBar.setVisibility(View.GONE);

        boolean fl_searchText = false;
        if (combobox3_tb_search.getText() != null) {
            if (combobox3_tb_search.getText().length() > 0)
                fl_searchText = true;
        }
        // если список пуст и разрешено редактирование - нажатие кнопки Добавить строку
        if ((combobox3_listview.getCount() == 0) && MyApplication.canEdit) {
            if (!fl_searchText)
                combobox3_b_new.performClick(); // нажатие кнопки Добавить строку
        } else if ((combobox3_listview.getCount() > 0) && (rowType == 2) && fl_openImg && (imgprevnames.get(0).length() > 0)) {
            // Если строки только с картинками - сразу открывается экран первой картинки
            byte[] img = db.getImage(imgprevnames.get(0));
            // Opens the first row's image when it is cached in the database or downloading is
            // enabled; in the second case the array sent may be empty, and the name is sent with
            // it.
            if (MyApplication.downloadImage || img.length > 0) {
                Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);
                fullScreenIntent.putExtra(KEY_IMGPREVNAME, imgprevnames.get(0));
                fullScreenIntent.putExtra(KEY_IMGPREV, img);
                fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);
                fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);
                fullScreenIntent.putStringArrayListExtra(KEY_CTLGS, ctlgs);
                fullScreenIntent.putExtra(KEY_ANYID, ids.get(0));
                fullScreenIntent.putExtra(KEY_ANYPARENTID, g_id);
                fullScreenIntent.putExtra(KEY_SCREEN, 3);
                fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);
                fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);
                fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);
                fullScreenIntent.putExtra(KEY_ISFRWARROW, firstIsArrow);
                fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
                fullScreenIntent.putExtra(KEY_TITLE, getTitle());
                fullScreenIntent.putExtra(KEY_SELFIDTO, g_id);
                // параметры для Поисковой строки
                combobox3_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
                String searchtext = combobox3_tb_search.getText().toString().trim();
                fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
                fullScreenIntent.putExtra(KEY_INDEX, currentIndex);
                fullScreenIntent.putStringArrayListExtra(KEY_CTLGS, ctlgs);
                fullScreenIntent.putExtra(KEY_CTLG, ctlgs.get(0));
                // Cleared before the launch so that coming back from the viewer does not reopen
                // it.
                fl_openImg = false;
                // Request code 5 routes the viewer's result to the full-screen branch of
                // onActivityResult.
                startActivityForResult(fullScreenIntent, 5);
            }
        }
    }  //************** конец ф. onResume

    //***********************************************************************
    public void onPause() {

        super.onPause();
        // Keeps an index that was set on purpose by a viewer result or by an auto-open; otherwise
        // it remembers the first visible row for the next onResume.
        if (!fl_indexIsSet) {
            currentIndex = combobox3_listview.getFirstVisiblePosition();
        } else
            fl_indexIsSet = false;
        // Any open cell editor is forgotten on pause, so a back press after resuming leaves the
        // screen.
        isEditingCell = false;
    }

    //***********************************************************************
    public void onConfigurationChanged(Configuration newConfig) {
        // Acts only when both portrait and landscape variants exist; otherwise the image chosen in
        // onCreate stays, and the title bar height follows the orientation both ways.
        super.onConfigurationChanged(newConfig);
        boolean fl_landscape = false;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fl_landscape = true;
        }
        //фон заголовка
        if (fl_titleBkgndImg && fl_titleBkgndImgH) {
            TextView title = (TextView) findViewById(android.R.id.title);
            View titleBar = (View) title.getParent();

            ByteArrayInputStream inputStream;
            if (fl_landscape) {
                inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgHName));
                titleBar.getLayoutParams().height = MyApplication.titleBarHeightH;
            } else {
                inputStream = new ByteArrayInputStream(db.getImage(MyApplication.titleBkgndImgName));
                titleBar.getLayoutParams().height = MyApplication.titleBarHeight;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            Drawable d = new BitmapDrawable(getResources(),bitmap);
            titleBar.setBackgroundDrawable(d);
        }

        // фон
        if (fl_bkgndImg && fl_bkgndImgH) {
            ListView listView = (ListView) findViewById(R.id.combobox2_listview);
            View root = listView.getRootView();

            ByteArrayInputStream inputStream;
            if (fl_landscape) {
                inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgHName));
            } else {
                inputStream = new ByteArrayInputStream(db.getImage(MyApplication.bkgndImgName));
            }
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            Drawable d = new BitmapDrawable(getResources(),bitmap);
            root.setBackgroundDrawable(d);
        }
    }


//**************************************************************

    void showitems(String g_id, String searchstr) {
        // Выборка позиций заказа из БД
        db = new DatabaseHelper(getApplicationContext());
        db.getWritableDatabase();

        ArrayList<Cbx3Model> product_list = db.getCbx3(g_id, searchstr);

        ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
        ArrayList<byte[]> imgList = new ArrayList<byte[]>();

        // Hides the keyboard only when the query is exactly three characters and found rows, so
        // typing more characters does not repeat it.
        if (searchstr.length() == 3) { // спрятать экранную клавиатуру
            if (product_list.size() > 0) {
                setEditTextFocus(false);
            }
        }

        boolean fl_name = false;
        boolean fl_img = false;

        // All parallel lists are rebuilt from scratch, so index i in each matches row i of the new
        // adapter.
        ids = new ArrayList<String>();
        ctlgs = new ArrayList<String>();
        imgprevnames = new ArrayList<String>();

        screensTo = new ArrayList<Integer>();
        idsTo = new ArrayList<String>();
        namesTo = new ArrayList<String>();
        String t_image = "";
        boolean isArrow = false;
        firstIsArrow = false;

        // looping through all rows and adding to list
        for (int i = 0; i < product_list.size(); i++) {
            // формирование строки
            if (product_list.get(i).getName().length()>0)
                fl_name = true;
            if (product_list.get(i).getImagePrev().length()>0)
                fl_img = true;
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(KEY_NAME, product_list.get(i).getName());
            map.put(KEY_ART, product_list.get(i).getArt());
            map.put(KEY_PRICE, product_list.get(i).getPrc());
            map.put(KEY_CTLG, product_list.get(i).getCtlg());
            map.put(KEY_IMGNAME, product_list.get(i).getImage());
            map.put(KEY_IMGPRV, product_list.get(i).getImagePrev());
            map.put(KEY_DESCR, product_list.get(i).getDescription());
            // Captures the current row's preview name and arrow flag, where the arrow is true when
            // the row has a full image or a description. If currentIndex is past the last row,
            // t_image stays "" and the auto-open below is skipped.
            if (i == currentIndex) {
                t_image = product_list.get(i).getImagePrev();
                if ((product_list.get(i).getImage().length()==0) && (product_list.get(i).getDescription().length()==0))
                    isArrow = false;
                else
                    isArrow = true;
            }
            if (i == 0) {
                if ((product_list.get(i).getImage().length() == 0) && (product_list.get(i).getDescription().length() == 0))
                    firstIsArrow = false;
                else
                    firstIsArrow = true;
            }

            menuItems.add(map);
            ids.add(product_list.get(i).getArt());
            ctlgs.add(product_list.get(i).getCtlg());
            imgprevnames.add(product_list.get(i).getImagePrev());

            // The test reads row 0 for every i, so either all rows get screen 4 with their own
            // article and name, or all get 0 with empty strings.
            if ((product_list.get(0).getDescription().length() > 0) || (product_list.get(0).getImage().length() > 0)) {
                screensTo.add(4);
                idsTo.add(product_list.get(i).getArt()); // article
                namesTo.add(product_list.get(i).getName()); // name
            } else {
                screensTo.add(0);
                idsTo.add("");
                namesTo.add("");
            }
            // One null placeholder per row keeps imgList the same length as menuItems for the
            // adapter.
            imgList.add(null);
        }

        // In jump mode, except right after a viewer return, control passes to JumpHelper, and the
        // first-image shortcut is disabled.
        if ((MyApplication.fl_jumping) && (!fl_fromFullScreen)) {
            fl_openImg = false;
            JumpHelper.jumpingNext(this);
        }

        // Example: rows ["A", no preview] and ["", "p.jpg"] set both flags, giving rowType 3; only
        // ["", "p.jpg"] gives 2; no previews at all give 1.
        if (fl_name && fl_img) {
            rowType = 3;
        } else if (fl_img) {
            rowType = 2;
        } else {
            rowType = 1;
        }

        // The toast also appears when a search matches nothing.
        if (menuItems.size() == 0)
            Toast.makeText(getApplicationContext(),
                    getString(R.string.al_ItemsNotFound), Toast.LENGTH_LONG)
                    .show();

        db.close();

        // показать список
        Cbx3Adapter adapter = new Cbx3Adapter(this,
                menuItems, imgList, R.layout.cbx3cell);
        // The list field is assigned only here, so it stays null until the first showitems call,
        // which onResume makes before it touches the list.
        combobox3_listview = (ListView) findViewById(R.id.combobox2_listview);
        combobox3_listview.setCacheColorHint(Color.TRANSPARENT);
        combobox3_listview.setAdapter(adapter);

        combobox3_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click is acted on only when the row's expand arrow is visible or editing is
                // allowed; the article and name are read back from the row's text views and sent
                // to ItemDetails with request code 1.
                if (fl_longClicked) {
                    fl_longClicked = false;
                } else {
                    ImageView arrow = (ImageView) view.findViewById(R.id.cbx3cell_iv_expandbutton);
                    if (arrow.getVisibility() == View.VISIBLE || MyApplication.canEdit) {
                        final LinearLayout pBar = (LinearLayout) findViewById(R.id.pBar);
                        pBar.setVisibility(View.VISIBLE);
                        TextView tv_name = (TextView) view.findViewById(R.id.text_shedulecell_name);
                        String name = tv_name.getText().toString();
                        TextView tv_art = (TextView) view.findViewById(R.id.text_shedulecell_id);
                        String art = tv_art.getText().toString();
                        Intent in = new Intent(getApplicationContext(), ItemDetails.class);
                        in.putExtra(KEY_ART, art);
                        in.putExtra(KEY_NAME, name);
                        startActivityForResult(in, 1);
                    }
                }
            }
        });

        // Opens the current row's image once when the application-wide flag asks for it: the
        // preview must be named and either cached or downloadable, with the network available and
        // the host reachable. fl_indexIsSet keeps currentIndex through the coming onPause.
        if (MyApplication.fl_openCurImg && !fl_fromFullScreen) {
            if (fl_openCurImg) {
                MyApplication.fl_openCurImg = false;
                fl_openCurImg = false;
            }
            if (t_image.length() > 0) {
                byte[] img = db.getImage(t_image);
                if ((MyApplication.downloadImage && JSONHelper.isNetworkAvailable(getApplicationContext()) && MyApplication.hostReachable) || (img.length > 0)) {
                  fl_indexIsSet = true;
                  Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);
                  fullScreenIntent.putExtra(KEY_IMGPREV, img);
                  fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);
                  fullScreenIntent.putStringArrayListExtra(KEY_CTLGS, ctlgs);
                  fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);
                  fullScreenIntent.putExtra(KEY_IMGPREVNAME, t_image);
                  // t_image is non-empty only when some row matched currentIndex, so these get
                  // calls stay within the lists.
                  fullScreenIntent.putExtra(KEY_ANYID, ids.get(currentIndex));
                  fullScreenIntent.putExtra(KEY_ANYPARENTID, g_id);
                  fullScreenIntent.putExtra(KEY_CTLG, ctlgs.get(currentIndex));
                  fullScreenIntent.putExtra(KEY_SCREEN, 3);
                  fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);
                  fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);
                  fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);
                  fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
                  fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
                  fullScreenIntent.putExtra(KEY_TITLE, getTitle());
                  // this.g_id is the field set in onResume, while the parent id above uses the
                  // method parameter.
                  fullScreenIntent.putExtra(KEY_SELFIDTO, this.g_id);
                  // параметры для Поисковой строки
                  EditText combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
                  String searchtext = combobox2_tb_search.getText().toString().trim();
                  fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
                  fullScreenIntent.putExtra(KEY_INDEX, currentIndex);
                  startActivityForResult(fullScreenIntent, 5);
                }
            }
        } else if (fl_openCurImg && !fl_fromFullScreen) {
            MyApplication.fl_openCurImg = false;
            fl_openCurImg = false;
        }
        // Consumed by this one refresh, so the next showitems can jump or auto-open again.
        if (fl_fromFullScreen) {
            fl_fromFullScreen = false;
        }
    }  //*** конец ф.showitems


    /**
     * Disabling makes the field unfocusable and hides its cursor; enabling restores both and
     * requests focus, which lets the focus listener show the keyboard.
     */
    public void setEditTextFocus(boolean isFocused) {
        combobox3_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
        combobox3_tb_search.setCursorVisible(isFocused);
        combobox3_tb_search.setFocusable(isFocused);
        combobox3_tb_search.setFocusableInTouchMode(isFocused);
        if (isFocused) {
            combobox3_tb_search.requestFocus();
        }
    }

//*************************************************************************************************

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are handled only for request 5; every other request needs a
        // non-null Intent.
        if ((data != null) || (requestCode == 5)) {
            // ItemDetails returned 1: this screen passes 1 on to its own caller and closes, so the
            // return cascades back through the stack.
            if ((requestCode == 1) && (resultCode == 1)) { // возврат из ItemDetails
                Intent resultIntent = new Intent();
                setResult(1, resultIntent);
                onBackPressed();
            } else if (requestCode == 3){ // возврат из "Добавить картинку из галереи"
                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri = data.getData();
                    addImgFromUri(selectedImageUri, "");
                }
            } else if (requestCode == 4) { // возврат из "Добавить картинку через камеру"
                if (resultCode == RESULT_OK) {
                    // The camera may return a thumbnail bitmap in the "data" extra; it is stored
                    // as PNG with orientation "0". When the bitmap is missing or compresses to
                    // nothing, the newest gallery image is used, and when there are no extras the
                    // returned URI is used.
                    if (data.hasExtra("data")) {
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        if (photo != null) {
                            byte[] img;
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            img = stream.toByteArray();
                            if (img.length > 0) {
                                addImgFromBytes(img, "0");
                            }
                            else { // иначе пытаемся найти последнее изображение в Галерее
                                addLastSavedImg();
                            }
                        } else { // иначе пытаемся найти последнее изображение в Галерее
                            addLastSavedImg();
                        }
                    } else if (data.getExtras() == null) {
                        addImgFromUri(data.getData(), "");
                    }
                }
            } else if (requestCode == 5) {
                fl_fromFullScreen = true;
                // resultCode N of 1 or more selects row N - 1, so 3 makes currentIndex 2 and keeps
                // it through onPause. RESULT_OK reads the "screenTo" extra: a positive value with
                // queued jump screens starts jump mode, and anything else closes this screen.
                if (resultCode >= 1) { //  выбрана строка для редактирования
                    currentIndex = resultCode - 1;
                    fl_indexIsSet = true;
                } else if (resultCode == RESULT_OK) {
                    int screenTo = data.getIntExtra(KEY_SCREEN + "To", 0);
                    if (screenTo > 0) {
                        if (MyApplication.jumpingScreens.size() > 0) {
                            MyApplication.fl_jumping = true;
                            fl_openCurImg = true;
                            JumpHelper.jumpingNext(this);
                        }
                    } else
                        onBackPressed();
                }
            }
            else {
                // Any other request with data, including request 1 with a result other than 1,
                // opens Basket.
                goToBasket();
            }
        }
    }

    /**
     * Walks the external image store sorted by date added, ascending, so after the loop the uri
     * and orientation belong to the newest image. If no image is found, nothing is stored.
     */
    void addLastSavedImg() {
        String orientStr = "";
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION},
                MediaStore.Images.ImageColumns.DATE_ADDED,
                null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " ASC");
        if (cursor != null && cursor.moveToFirst()) {
            Uri uri;
            do {
                int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                uri = Uri.parse(cursor.getString(dataColumnIndex));
                int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                orientStr = cursor.getString(orientationColumnIndex);
            } while (cursor.moveToNext());
            cursor.close();
            String uriString = uri.toString();
            if (uriString.length() >= 7) {
                if (!uriString.substring(0, 7).equals("file://")) {
                    uri = Uri.parse("file://" + uriString);
                }
            }
            // The orientation column value goes to checkImgSize, which rotates by that many
            // degrees when it resizes.
            addImgFromUri(uri, orientStr);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    void goToBasket() { //переходим в корзину
        Intent in = new Intent(getApplicationContext(), Basket.class);
        startActivity(in);
    }

    /**
     * If opening or reading fails, the error is printed and nothing is stored.
     */
    public void addImgFromUri(Uri uri, String orientStr) {
        byte[] img;
        InputStream iStream = null;
        try {
            iStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The stream is read fully into memory and closed in finally, even after a read error.
        img = new byte[0];
        try {
            img = getBytes(iStream);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        addImgFromBytes(img, orientStr);

    }

    public void addImgFromBytes(byte[] img, String orientStr) {
        // Reads the row's preview and full image names from tov_art. A new preview name, a
        // millisecond time plus ".jpg", is written when the row has none or when it equals the
        // full image name; otherwise setImage would overwrite the bytes stored under the full
        // image's name.
        String t_imageprev = db.stringGet("tov_art","t_article", "t_imageprev", editingCellId);
        String t_image = db.stringGet("tov_art","t_article", "t_image", editingCellId);
        if ((t_imageprev.length() == 0) || (t_imageprev.equals(t_image))) {
            long time = System.currentTimeMillis();
            t_imageprev = String.valueOf(time) + ".jpg";
            db.stringUpdate("tov_art", "t_article", "t_imageprev",editingCellId, t_imageprev);
        }
        // The bytes are resized before storing, then the visible row is redrawn from the adapter.
        img = checkImgSize(img, orientStr);
        db.setImage(img, t_imageprev);
        refreshRow(editingCellId);
    }

    public byte[] checkImgSize(byte[] img, String orientStr) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(img);
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // The first decode reads only the dimensions. The sides are then swapped so the width is
        // the shorter side and is compared against a 720x1280 portrait box, which makes a
        // landscape photo count the same as a portrait one.
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
        int imgWidth = bmpFactoryOptions.outWidth;
        int imgHeight = bmpFactoryOptions.outHeight;
        if (imgWidth>imgHeight) { // поигрались с ориентацией
            imgWidth = bmpFactoryOptions.outHeight;
            imgHeight = bmpFactoryOptions.outWidth;
        }

        int maxWidth = 720;
        int maxHeight = 1280;
        // Example: 3000x4000 exceeds the box; heightRatio = ceil(4000/1280) = 4 and widthRatio =
        // ceil(3000/720) = 5. The height overflow of 2720 beats the width overflow of 2280, so the
        // image is decoded at sample size 4, about 750x1000.
        if ((imgHeight > maxHeight) || (imgWidth > maxWidth)) {

            int heightRatio = (int) Math.ceil(imgHeight / (float) maxHeight);
            int widthRatio = (int) Math.ceil(imgWidth / (float) maxWidth);

            if ((imgHeight - maxHeight) > (imgWidth - maxWidth)) {
                bmpFactoryOptions.inSampleSize = heightRatio;
            } else {
                bmpFactoryOptions.inSampleSize = widthRatio;
            }
            bmpFactoryOptions.inJustDecodeBounds = false;
            Bitmap scaledBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(img), null, bmpFactoryOptions);

            // Rotation by the orientation degrees happens only in this resize branch; images
            // already within the box are returned as given, without decoding or rotation.
            if ((orientStr.length()>0) && (!orientStr.equals("0"))) {
                int dgr = Integer.parseInt(orientStr);
                Matrix matrix = new Matrix();
                matrix.postRotate(dgr);
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Resized images are always stored as JPEG at quality 90, whatever their input format.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            img = stream.toByteArray();
        } return img;
    }

    public void refreshRow(String t_article) {
        // Only rows on screen are checked; getView is called with the existing child view so that
        // the row is rebound in place, and rows off screen are rebound when they scroll in.
        int start = combobox3_listview.getFirstVisiblePosition();
        int j = combobox3_listview.getLastVisiblePosition();
        for (int i = start; i <= j; i++) {
            View view = combobox3_listview.getChildAt(i -start);
            TextView tv_id = (TextView) view.findViewById(R.id.text_shedulecell_id);
            String t_id = tv_id.getText().toString();
            if (t_id.equals(t_article)) {
                combobox3_listview.getAdapter().getView(i, view, combobox3_listview);
                break;
            }
        }
    }

    // convert InputStream to byte array
    public byte[] getBytes(InputStream inputStream) throws IOException  {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        // Copies 1 KB chunks until read returns -1; the stream is left open for the caller to
        // close.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public void onBackPressed() {
        // Three cases: a pending catch swallows this press; an open cell editor is closed by
        // flipping that row's two switchers back; otherwise the normal back action runs. If no
        // visible row matches editingCellId, the press is still consumed and the editing flag is
        // cleared.
        if (!catchBackButton) {
            if (isEditingCell) {
                isEditingCell = false;
                for (int i = 0; i < combobox3_listview.getChildCount(); i++) {
                    View v = combobox3_listview.getChildAt(i);
                    TextView tv_id = (TextView) v.findViewById(R.id.text_shedulecell_id);
                    if (tv_id.getText().toString().equals(editingCellId)) {
                        ViewSwitcher switcher = (ViewSwitcher) v.findViewById(R.id.switcher_shedulecell_name);
                        ViewSwitcher switcherButton = (ViewSwitcher) v.findViewById(R.id.switcher_shedulecell_button);
                        MyEditText et_name = (MyEditText) v.findViewById(R.id.et_shedulecell_name);

                        switcher.showNext();
                        switcherButton.showNext();
                        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (!et_name.hasStroked)
                                catchBackButton = true;
                        }
                        return;
                    }
                }
            } else
                super.onBackPressed();
        } else
            catchBackButton = false;
    }

    public void launchImgPicker(String v_id) {
        // Stored before the dialog so that the gallery result (request 3) or the camera result
        // (request 4) is attached to this row by addImgFromBytes.
        editingCellId = v_id;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.al_addImg));
        alertDialogBuilder.setMessage(getString(R.string.al_addImgSelectSource));
        // кнопка выбора изображения
        alertDialogBuilder.setPositiveButton(getString(R.string.al_addImgGallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Always show the chooser (if there are multiple options available)
                startActivityForResult(Intent.createChooser(intent, getString(R.string.al_selectImage)), 3);
            }});
        // кнопка съёмки изображения
        alertDialogBuilder.setNegativeButton(getString(R.string.al_addImgCamera), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A capture intent without an output URI, so the result may carry only a thumbnail
                // in the "data" extra, which onActivityResult handles first.
                Intent pictureActionIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult( pictureActionIntent, 4);
            }});
        alertDialogBuilder.show();
    }

    /**
     * Clears the row's preview name and deletes the image stored under the given name, then
     * redraws the row if it is visible.
     */
    public void delImg(String v_id, String t_image) {
        db.stringUpdate("tov_art","t_article","t_imageprev",v_id, "");
        db.delImage(t_image);
        refreshRow(v_id);
    }

    /**
     * Finds the visible row whose article text equals cell_id, shows the bitmap there, and makes a
     * tap open these bytes full-screen with the current per-row lists; if the row is off screen,
     * nothing changes.
     */
    public void setImgToCell(byte[] img, String cell_id, String ctlg, Bitmap newBitmap, final boolean isArrow) {

        int start = combobox3_listview.getFirstVisiblePosition();
        for (int i = start, j = combobox3_listview.getLastVisiblePosition(); i <= j; i++) {
            View view = combobox3_listview.getChildAt(i - start);

            TextView text_shedulecell_id = (TextView) view.findViewById(R.id.text_shedulecell_id);
            String art = text_shedulecell_id.getText().toString();
            if (art.equals(cell_id)) {

                ImageView iv_item = (ImageView) view.findViewById(R.id.cbx3cell_iv_item);
                iv_item.setImageBitmap(newBitmap);

                iv_item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenImage.class);
                        fullScreenIntent.putExtra(KEY_IMGPREV, img);
                        fullScreenIntent.putStringArrayListExtra(KEY_IDS, ids);
                        fullScreenIntent.putStringArrayListExtra(KEY_CTLGS, ctlgs);
                        fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, imgprevnames);
                        fullScreenIntent.putExtra(KEY_ANYID, cell_id); // артикул строки
                        fullScreenIntent.putExtra(KEY_ANYPARENTID, g_id);
                        fullScreenIntent.putExtra(KEY_CTLG, ctlg);
                        fullScreenIntent.putExtra(KEY_SCREEN, 3);
                        fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO, screensTo);
                        fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, idsTo);
                        fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, namesTo);
                        fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
                        fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
                        fullScreenIntent.putExtra(KEY_TITLE, getTitle());
                        fullScreenIntent.putExtra(KEY_SELFIDTO, g_id);
                        // параметры для Поисковой строки
                        EditText combobox2_tb_search = (EditText) findViewById(R.id.cbx2_tb_search);
                        String searchtext = combobox2_tb_search.getText().toString().trim();
                        fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
                        fullScreenIntent.putExtra(KEY_INDEX, currentIndex);
                        // Same request code 5 as the other viewer launches, so a selected row
                        // index or a jump comes back through onActivityResult.
                        startActivityForResult(fullScreenIntent, 5);
                    }

                });
                break;
            }
        }
    }

    /**
     * Hides the row's progress spinner with the same visible-row search by article; rows off
     * screen are left unchanged.
     */
    public void hideProgressBar(String cell_id) {
        int start = combobox3_listview.getFirstVisiblePosition();
        for (int i = start, j = combobox3_listview.getLastVisiblePosition(); i <= j; i++) {
            View view = combobox3_listview.getChildAt(i - start);

            TextView text_shedulecell_id = (TextView) view.findViewById(R.id.text_shedulecell_id);
            String art = text_shedulecell_id.getText().toString();
            if (art.equals(cell_id)) {
                ProgressBar pb_item = (ProgressBar) view.findViewById(R.id.cbx3cell_pb_item);
                pb_item.setVisibility(View.GONE);
                break;
            }
        }
    }
}
