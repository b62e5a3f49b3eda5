/*
 * Fills each row of a Combobox2 list from one string map per entry: name, id, article, two counts,
 * an optional forward arrow and an optional image. The layout depends on the activity's rowType,
 * which becomes 3 whenever editing is allowed, and the chosen type is kept in the view tag so a
 * recycled row is re-inflated when the type changes. Images come either from the server through
 * the two AsyncTask classes or from DatabaseHelper, and both paths end in setImg. The fields
 * iv_item and pb_item always point at the row built last, so getView, setImg and the tasks'
 * onPreExecute all depend on that shared state.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.ixtetia.toris.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context must be a Combobox2 activity, since every callback casts it to read its lists and flags
 * and to call back into it.
 */
public class Cbx2Adapter extends ArrayAdapter<String> {
  private final Context context;
  /**
   * Each map holds the KEY_ID, KEY_NAME, KEY_ART, KEY_ART_CNT, KEY_CH_CNT and KEY_IMGNAME values
   * that getView reads; the counts and article must be present, because their equals and length
   * calls are made without null checks.
   */
  private final ArrayList<HashMap<String, String>> values;
  static final String KEY_ID = "g_id";
  static final String KEY_NAME = "t_name";
  static final String KEY_ART = "t_article";
  static final String KEY_ART_CNT = "ta_cnt";
  static final String KEY_CH_CNT = "ch_cnt";
  static final String KEY_IMGNAME = "g_image";

  static final String KEY_ANYID = "id";
  static final String KEY_ANYPARENTID = "parentid";
  static final String KEY_SCREEN = "screen";
  static final String KEY_TITLE = "title";
  static final String KEY_G_ID = "g_id";
  static final String KEY_P_ID = "p_id";
  static final String KEY_IMGPREV = "imgprev";
  static final String KEY_IMGPREVNAMES = "imgprevnames";
  static final String KEY_PRICE = "price";
  static final String KEY_SEARCHTEXT = "searchText";
  static final String KEY_IS_RCP = "is_rcp";
  static final String KEY_IDS = "ids";
  static final String KEY_INDEX = "index"; // Индекс для получения расположения
  // списка
  static final String KEY_CTLG = "p_catalog";

  static final String KEY_NAMESTO = "namesTo";
  static final String KEY_IDSTO = "idsTo";
  static final String KEY_SCREENSTO = "screensTo";
  static final String KEY_ISFRWARROW = "isForwardArrow";
  static final String KEY_ISBCKARROW = "isBackArrow";
  static final String KEY_SELFIDTO = "selfIdTo";

  /**
   * Opened at the start of every getView and closed at its end, so it is only usable inside one
   * getView call.
   */
  DatabaseHelper db;
  byte[] img;
  /**
   * Overwritten by every getView call, so it refers to the image view of the row built most
   * recently.
   */
  ImageView iv_item;
  /**
   * Also overwritten per row; an image task's onPreExecute runs synchronously inside execute, so
   * it still shows the progress bar of the row that started the task.
   */
  ProgressBar pb_item;

  public Cbx2Adapter(Context context, ArrayList<HashMap<String, String>> values) {
    super(context, R.layout.cbx2cell, getNamesFromValues(values));
    this.context = context;
    this.values = values;
  }

  /**
   * Returns the list unchanged, so the adapter's count equals values.size() and positions line up
   * with values.get(position).
   */
  static ArrayList getNamesFromValues(ArrayList<HashMap<String, String>> values) {
    return values;
  }

  /**
   * Holds the id of the row built most recently; the edit button copies it into a final local so
   * each click keeps its own row's id.
   */
  String v_id = "";

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    HashMap<String, String> map = values.get(position);

    // Установка картинки, при условии, что она есть
    String t_image = map.get(KEY_IMGNAME);

    // 1-простой просмотр списка, 2-выбор параметра радио, 3-выбор параметра
    // чекбоксы, 31-выбор параметра чекбоксы для действий пользователя
    int rowType = ((Combobox2) context).rowType;

    // Editing overrides the activity's type, so every row gets the checkbox layout with the
    // add-image button.
    if (MyApplication.canEdit)
      rowType = 3;

    LayoutInflater inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = convertView;

    // reuse views
    if (rowView == null) {
      // Type 3 selects cbx3cell31, type 2 selects cbx3cell2, and types 1 and 31 both fall back to
      // cbx3cell.
      if (rowType == 3)
        rowView = inflater.inflate(R.layout.cbx3cell31, parent, false);
      else if (rowType == 2)
        rowView = inflater.inflate(R.layout.cbx3cell2, parent, false);
      else
        rowView = inflater.inflate(R.layout.cbx3cell, parent, false);

      // Сохраним тип текущей строки для того, чтобы определить, попадает ли текущее значение rowType в последующих
      // вызовах на эту же строку списка
      rowView.setTag(rowType);

    } else if (rowType != (Integer) rowView.getTag()) {
      // Если значение rowType не совпадает с сохраненным во "view.tag" - создаём новый объект, на базе layout со
      // значением rowType
      if (rowType == 3)
        rowView = inflater.inflate(R.layout.cbx3cell31, parent, false);
      else if (rowType == 2)
        rowView = inflater.inflate(R.layout.cbx3cell2, parent, false);
      else {
        rowView = inflater.inflate(R.layout.cbx3cell, parent, false);
      }

      // Re-tag the new view so the next recycle compares against the type it was actually inflated
      // with.
      rowView.setTag(rowType);
    }

    TextView name = (TextView) rowView.findViewById(R.id.text_shedulecell_name);
    TextView id = (TextView) rowView.findViewById(R.id.text_shedulecell_id);

    TextView article = (TextView) rowView
        .findViewById(R.id.text_shedulecell_article);
    TextView artcnt = (TextView) rowView
        .findViewById(R.id.text_shedulecell_artcnt);
    TextView chcnt = (TextView) rowView
        .findViewById(R.id.text_shedulecell_chcnt);
    ImageView arrow = (ImageView) rowView
        .findViewById(R.id.cbx3cell_iv_expandbutton);

    // Работаем с полями
    // Заголовок
    String v_name = map.get(KEY_NAME);
    name.setText(v_name);
    name.setTypeface(MyApplication.cellFontType);
    name.setTextSize(MyApplication.cellFontSize);

    name.setTextColor(MyApplication.cellFontColor);

    // ID
    v_id = map.get(KEY_ID);
    id.setText(v_id);

    // Артикул
    String v_article = map.get(KEY_ART);
    article.setText(v_article);
    // Количество артикулов
    String ta_cnt = map.get(KEY_ART_CNT);
    // Количество товаров
    String ch_cnt = map.get(KEY_CH_CNT);

    artcnt.setText(ta_cnt);

    // Количество товаров
    chcnt.setText(ch_cnt);

    // Если есть наименования товара
    boolean isArrow = true;
    // Example: ta_cnt "0", an empty article and ch_cnt "0" hide the arrow and pass isArrow false
    // to the image code; any nonzero count or a nonempty article keeps it visible.
    if (ta_cnt.equals("0") && v_article.length() == 0 && ch_cnt.equals("0")) {
      isArrow = false;
      arrow.setVisibility(View.GONE);
    } else
      arrow.setVisibility(View.VISIBLE);

    // Изображение из БД
    iv_item = (ImageView) rowView.findViewById(R.id.cbx3cell_iv_item);
    // A recycled view may still show another row's bitmap and open its image on click, so both are
    // cleared before this row decides what to show.
    iv_item.setImageBitmap(null);
    iv_item.setOnClickListener(null);

    // Progressbar по загрузке изображения с сервера
    pb_item = (ProgressBar) rowView.findViewById(R.id.cbx3cell_pb_item);
    pb_item.setVisibility(View.GONE);

    // Цена
    TextView price = (TextView) rowView.findViewById(R.id.cbx3cell_t_price);
    price.setVisibility(View.GONE);

    // The returned database is not kept; the helper itself is used for the getImage calls below
    // and closed before returning.
    db = new DatabaseHelper(context.getApplicationContext());
    db.getWritableDatabase();
    img = new byte[0];

    // An empty image name skips both the server and the database lookup, leaving the cleared image
    // view.
    if (t_image.length() > 0) {
      if (MyApplication.downloadImage) {
        if (JSONHelper
            .isNetworkAvailable(context.getApplicationContext())
            && MyApplication.hostReachable) {
          // Parameters are the file name, the row id and the arrow flag as text, matching
          // params[0], params[1] and params[2] in doInBackground.
          new UpdateImageFromServer().execute(t_image, v_id,
              String.valueOf(isArrow));
        } else if (!((Combobox2) context).alreadyShownNoNetwork) {
          // The activity flag makes this toast appear at most once, not once per row that has an
          // image.
          Toast
              .makeText(
                  context.getApplicationContext(),
                  context
                      .getString(R.string.al_NoInternetConnection),
                  Toast.LENGTH_LONG).show();
          ((Combobox2) context).alreadyShownNoNetwork = true;
        }
      }
      // Если мы не можем скачать изображение, возьмем изображение из БД
      else {
        // Records whether the image is still listed for download, which decides below whether an
        // empty database result shows a spinner.
        boolean fl_imgInUpdArray = false;
        if (MyApplication.fl_updateImages) {
          if (MyApplication.updImgJSONArray != null) {
            // Проверим, есть ли картинка в массиве обновлений
            String filename = "";
            // Rows of type 1 never scan the array, so they never show the spinner for images that
            // are still arriving.
            if (rowType != 1) {

              for (int i = 0; i < MyApplication.updImgJSONArray.length(); i++) {
                // take each value from the json array separately
                JSONObject row = null;
                try {
                  row = MyApplication.updImgJSONArray.getJSONObject(i);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                filename = null;
                try {
                  filename = row.getString("filename");
                } catch (JSONException e) {
                  e.printStackTrace();
                }

                if (t_image.equals(filename)) {
                  fl_imgInUpdArray = true;
                  break;
                }
              }
            }
          }
        }

        // Начинаем получать изображение из БД
        img = db.getImage(t_image);
        // getImage signals absence with an empty array, so a length check is enough to choose
        // between showing the image and the spinner.
        if (img.length > 0) {
          setImg(img, v_id, false, isArrow);
        } else
        // Если изображение есть в массиве обновлений, то значит, его ещё не было в БД, но оно в процессе
        // получения
        {
          if (fl_imgInUpdArray)
            pb_item.setVisibility(View.VISIBLE);
        }
      }
    }

    if (MyApplication.canEdit) {
      ImageButton addImg = (ImageButton) rowView.findViewById(R.id.cbx3cell_ib_addimg);
      addImg.setVisibility(View.VISIBLE);
      // Captured per row because the field v_id is overwritten as soon as the next row is built.
      final String current_v_id = v_id;

      addImg.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Произведём вызов диалога
          ((Combobox2) context)
              .launchImgPicker(current_v_id);
        }
      });

      String buttonImgName = "b_fotik";
      // Example: with default language "de" the lookup tries "b_fotik_de.png" first, then
      // "b_fotik.png", and only then the bundled drawable.
      String buttonImgNameLocal = buttonImgName + "_" + Locale.getDefault().getLanguage();

      buttonImgName = buttonImgName + ".png";
      buttonImgNameLocal = buttonImgNameLocal + ".png";
      // Попытаемся получить локализованную картинку
      Bitmap bitmap = null;
      // Each branch reads the stored bytes a second time to decode them, so the check and the
      // decode make two database lookups.
      if (db.getImage(buttonImgNameLocal).length > 0) {
        bitmap = BitmapFactory
            .decodeStream(new ByteArrayInputStream(db
                .getImage(buttonImgNameLocal)));
        addImg.setImageBitmap(bitmap);
      }
      // Если локализованной картинки нет, попытаемся получить канонический вариант
      else if (db.getImage(buttonImgName).length > 0) {
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(db
            .getImage(buttonImgName)));
        addImg.setImageBitmap(bitmap);
      }
      // Если даже канонический вариант не получен, возьмём картинку из ресурсов (локализованную там нет)
      else
        addImg.setImageResource(R.drawable.b_fotik);
    }

    // Closed only after the add-image button lookups, which still use the helper.
    db.close();
    return rowView;
  }

  /**
   * cell_id identifies the row and isArrow is forwarded to the full-screen view; nothing is shown
   * if ImageHelper.cellBitmap returns null.
   */
  public void setImg(byte[] img, String cell_id, boolean fromAsyncTask, boolean isArrow) {
    Bitmap newBitmap = ImageHelper.cellBitmap(img, context);
    if (newBitmap != null) {
      // A task finishes after other rows have been built, so iv_item may belong to a different
      // row; the activity places the bitmap by cell_id instead.
      if (fromAsyncTask)
        ((Combobox2) context).setImgToCell(img, cell_id, newBitmap, isArrow);
      // Если функция вызвана локально, сразу поменяем изображение
      else {
        // The local path relies on iv_item still being this row's view, which holds only when
        // called from inside getView.
        iv_item.setImageBitmap(newBitmap);
        // ... и установим во View данные об изображении
        final byte[] thisImg = img;
        iv_item.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The extras hand the full-screen activity the image bytes, the activity's id and
            // image-name lists, its navigation lists and the current search text so it can page
            // through images and return to this state.
            Intent fullScreenIntent = new Intent(context
                .getApplicationContext(), FullScreenImage.class);
            fullScreenIntent.putExtra(KEY_IMGPREV, thisImg);
            fullScreenIntent.putStringArrayListExtra(KEY_IDS, ((Combobox2) context).ids);
            fullScreenIntent.putStringArrayListExtra(KEY_IMGPREVNAMES, ((Combobox2) context).imgprevnames);
            fullScreenIntent.putExtra(KEY_ANYID, cell_id);
            fullScreenIntent.putExtra(KEY_ANYPARENTID, "");
            fullScreenIntent.putExtra(KEY_SCREEN, 2);
            fullScreenIntent.putIntegerArrayListExtra(KEY_SCREENSTO,
                ((Combobox2) context).screensTo);
            fullScreenIntent.putStringArrayListExtra(KEY_IDSTO, ((Combobox2) context).idsTo);
            fullScreenIntent.putStringArrayListExtra(KEY_NAMESTO, ((Combobox2) context).namesTo);
            fullScreenIntent.putExtra(KEY_ISFRWARROW, isArrow);
            fullScreenIntent.putExtra(KEY_ISBCKARROW, true);
            fullScreenIntent.putExtra(KEY_TITLE,
                ((Combobox2) context).getTitle());
            fullScreenIntent.putExtra(KEY_SELFIDTO, ((Combobox2) context).p_id);
            EditText combobox2_tb_search = (EditText) ((Combobox2) context)
                .findViewById(R.id.cbx2_tb_search);
            String searchtext = combobox2_tb_search.getText().toString().trim();
            fullScreenIntent.putExtra(KEY_SEARCHTEXT, searchtext);
            // The activity's index is passed so the list position can be restored when
            // FullScreenImage returns result code 5.
            fullScreenIntent.putExtra(KEY_INDEX, ((Combobox2) context).index);

            ((Combobox2) context).startActivityForResult(
                fullScreenIntent, 5);
          }

        });

      }
    }
  }

  /**
   * Takes the same three parameters as the plain download: file name, row id and arrow flag as
   * text.
   */
  void ExecuteUpdateImageFromServerThenClick(String... params) {
    new UpdateImageFromServerThenClick().execute(params);
  }

  /**
   * Downloads one image for a row and shows it through the activity, without opening it.
   */
  public class UpdateImageFromServer extends
      AsyncTask<String, Integer, Object[]> {
    @Override
    protected Object[] doInBackground(String... params) {

      // Result slots are fixed: 0 holds the bytes, 1 the row id, 2 the arrow flag as a Boolean.
      Object[] result = new Object[3];
      byte[] img = new byte[0];
      // Дополнительно передадим ID ячейки, чтобы дальше простроить обновление
      // В массив параметров передаётся имя файла
      String url = "http://test21.images.example/ws/carprc.svc/"
          + "GetImageMobile/" + MyApplication.appcode + "/" + params[0];
      InputStream stream = null;

      // A failed connection or a bad URL only prints the stack trace, leaving img empty so
      // onPostExecute shows nothing.
      try {
        stream = JSONHelper.getHttpConnection(url);
      } catch (IOException e1) {
        e1.printStackTrace();
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
      // Если стрим не равен нулю
      if (stream != null)
        try {
          img = JSONHelper.streamToBytes(stream);
        } catch (IOException e) {
          e.printStackTrace();
        }

      result[0] = img;

      // Возвращаем дополнительно ID ячейки
      result[1] = params[1];
      // Boolean.valueOf gives true only for "true" ignoring case; any other text becomes false.
      result[2] = Boolean.valueOf(params[2]);
      return result;
    }

    @Override
    protected void onPreExecute() {
      // Runs inside execute on the calling thread, so it shows the spinner of the row getView is
      // building.
      pb_item.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Object[] result) {
      byte[] img = (byte[]) result[0];
      String cell_id = (String) result[1];
      // The spinner is hidden by row id through the activity for the same reason setImg delegates:
      // pb_item may now belong to another row.
      boolean isArrow = (Boolean) result[2];
      // Спрячем прогрессбар
      ((Combobox2) context).hideProgressBar(cell_id);

      // Отобразим изображение
      if (img.length > 0)
        setImg(img, cell_id, true, isArrow);

    }
  }

  /**
   * Same download as UpdateImageFromServer, followed by a simulated click on the loaded image so
   * the full-screen view opens.
   */
  public class UpdateImageFromServerThenClick extends
      AsyncTask<String, Integer, Object[]> {
    @Override
    protected Object[] doInBackground(String... params) {
      Object[] result = new Object[3];
      byte[] img = new byte[0];
      // Дополнительно передадим ID ячейки, чтобы дальше простроить обновление
      // В массив параметров передаётся имя файла
      String url = "http://test21.images.example/ws/carprc.svc/"
          + "GetImageMobile/" + MyApplication.appcode + "/" + params[0];
      InputStream stream = null;
      try {
        stream = JSONHelper.getHttpConnection(url);
      } catch (IOException e1) {
        e1.printStackTrace();
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
      // Если стрим не равен нулю
      if (stream != null)
        try {
          img = JSONHelper.streamToBytes(stream);
        } catch (IOException e) {
          e.printStackTrace();
        }

      result[0] = img;

      // Возвращаем дополнительно ID ячейки
      result[1] = params[1];
      result[2] = Boolean.valueOf(params[2]);
      return result;
    }

    @Override
    protected void onPreExecute() {
      pb_item.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Object[] result) {
      byte[] img = (byte[]) result[0];
      String cell_id = (String) result[1];
      // On failure there is nothing to click, so the list is scrolled back to its first item
      // instead.
      boolean isArrow = (Boolean) result[2];
      // Спрячем прогрессбар
      ((Combobox2) context).hideProgressBar(cell_id);

      // Отобразим изображение
      if (img.length > 0) {
        // The bitmap is placed first so that the click handled by clickImg finds the image already
        // in its row.
        setImg(img, cell_id, true, isArrow);
        // И вызовем метод, который нажмёт на это изображение
        ((Combobox2) context).clickImg(cell_id);
      }
      // Если не получилось загрузить картинку
      else
        ((Combobox2) context).combobox2_listview
            .setSelectionFromTop(0, 0);

    }
  }

}
