/*
 * Builds a browsable list of calendar categories, two levels deep. onCreate reads the
 * CALENDAR_LEVEL and CALENDAR_KEYWORD extras, defaulting to level 2 and an empty keyword.
 * getDataForLevel returns a fixed list for level 2, or for level 3 a fixed TV list or tags read
 * from the sports.json asset. CategoriesAdapter renders each StreamCategory. Tapping an item with
 * an empty endpoint reopens this activity one level down, using the item's name as keyword;
 * tapping any other item passes its endpoint to PickNewStreamsActivity.
 */
package com.ixvefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvefen.data.StreamCategory;
import com.ixvefen.widget.NewPlanActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestingCalendarsActivity extends Activity {

  /**
   * The literal "CALENDAR_KEYWORD" read in onCreate and this constant are the same string, yet the
   * two uses differ: onCreate treats it as the level-3 keyword, while getView sends it to
   * PickNewStreamsActivity carrying an endpoint path.
   */
  public static String CALENDAR_KEYWORD = "CALENDAR_KEYWORD";

  private NewPlanActionBar mActionBar;
  private ListView mCategoriesList;

  private CategoriesAdapter mCategoriesAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_interesting_calendars);

    initViews();
    initListeners();
    int level;
    String keyword;
    // Only the presence of CALENDAR_LEVEL is tested; the keyword is read alongside it, and a
    // launch without the level opens the top list.
    if(getIntent().hasExtra("CALENDAR_LEVEL")){
      level = getIntent().getExtras().getInt("CALENDAR_LEVEL");
      keyword = getIntent().getExtras().getString("CALENDAR_KEYWORD");
    }else{
      level = 2;
      keyword = "";
    }
    setData(level, keyword);
  }

  private void initViews() {
    mActionBar = (NewPlanActionBar) findViewById(R.id.interesting_calendar_action_bar);
    mCategoriesList = (ListView) findViewById(R.id.interesting_calendar_categories_list);
  }

  private void initListeners() {
    mActionBar.setLeftButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

  }

  private void setData(int level, String keyword) {
    // An empty keyword means the top level, which gets the fixed title; deeper levels show the
    // tapped category's name, such as "TV".
    if(keyword.isEmpty()) {
      mActionBar.setTitle("Interesting Calendars");
    } else {
      mActionBar.setTitle(keyword);
    }
    mActionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);
    mCategoriesAdapter = new CategoriesAdapter(InterestingCalendarsActivity.this, getDataForLevel(level, keyword));
    mCategoriesList.setAdapter(mCategoriesAdapter);
  }

  /**
   * Level 2 entries with an empty endpoint (TV and Sports) are the ones that open a further level.
   * Any other level, and any level-3 keyword other than TV or Sports, returns an empty list.
   */
  public ArrayList<StreamCategory> getDataForLevel(int level, String keyword) {
    ArrayList<StreamCategory> categories = new ArrayList<StreamCategory>();
    switch(level){
      case 2:
        categories .add(new StreamCategory("TV", "", R.drawable.ic_tv));
        categories .add(new StreamCategory("Music", "users/index/keyword/music", R.drawable.ic_music));
        categories .add(new StreamCategory("Movie Releases", "users/index/keyword/movie releases", R.drawable.ic_moviereleases));
        categories .add(new StreamCategory("Festivals", "users/index/keyword/festivals", R.drawable.ic_festivals));
        categories .add(new StreamCategory("Fashion", "users/index/keyword/fashion", R.drawable.ic_fashion));
        categories .add(new StreamCategory("Sports", "", R.drawable.ic_sports));
        categories .add(new StreamCategory("Important", "users/index/tags/important", R.drawable.ic_important));
        categories .add(new StreamCategory("Recommended", "users/index/recommended/me", R.drawable.ic_mostpopular));
        break;
      case 3:

        if(keyword.equals("TV")) {
          // A drawable id of -1 marks an entry without an icon; the adapter hides the ImageView
          // for it.
          categories.add(new StreamCategory("Kids", "users/index/tags/children", -1));
          categories.add(new StreamCategory("Teens" , "users/index/tags/action", -1));
          categories.add(new StreamCategory("Soap Operas", "users/index/tags/soap", -1));
          categories.add(new StreamCategory("Funny", "users/index/tags/comedy", -1));
          categories.add(new StreamCategory("Science and Technology", "users/index/tags/documentary", -1));
          categories.add(new StreamCategory("Home and Garden" , "users/index/tags/home", -1));
          categories.add(new StreamCategory("Drama", "users/index/tags/drama", -1));
          categories.add(new StreamCategory("Animation", "users/index/tags/animation", -1));
          categories.add(new StreamCategory("Reality", "users/index/tags/reality", -1));
          categories.add(new StreamCategory("Premieres" , "users/index/tags/premiere", -1));
        } else if(keyword.equals("Sports")) {
          // The list built above is replaced by the parsed asset, which may be empty or partial if
          // reading or parsing failed.
          categories = loadJsonFile();
        }
        break;
    }
    return categories;
  }

  /**
   * Reads the whole sports.json asset into a UTF-8 string, expects a JSON array of objects, and
   * turns each distinct third tag into one category.
   */
  public ArrayList<StreamCategory> loadJsonFile() {
    ArrayList<StreamCategory> categories = new ArrayList<StreamCategory>();
    ArrayList<String> keys = new ArrayList<String>();
    try {
      InputStream is = getAssets().open("sports.json");

      int size = is.available();

      byte[] buffer = new byte[size];

      is.read(buffer);
      is.close();

      String json = new String(buffer, "UTF-8");
      // load json file
      JSONArray sports = new JSONArray(json);
      for (int i = 0; i < sports.length(); i++) {
        JSONObject sport = sports.getJSONObject(i);
        // "tags" may be either an array or an object with string keys. Each opt call returns null
        // for a form that does not match, so key stays empty when neither form is present.
        JSONArray tags = sport.optJSONArray("tags");
        JSONObject tagsDict = sport.optJSONObject("tags");
        String key = "";
        if(tags != null) {
          // The third tag (index 2) is used, and optString gives an empty string when it is
          // missing. For example, tags ["a","b","soccer"] give the name "SOCCER" and the endpoint
          // "users/index/tags/soccer".
          key = tags.optString(2);
        }
        if(tagsDict != null) {
          key = tagsDict.optString("2");
        }
        // keys holds raw tags, so a tag shared by several sports adds one category only, in
        // first-seen order; empty keys are skipped.
        if(!key.isEmpty() && !keys.contains(key)) {
          keys.add(key);
          categories.add(new StreamCategory(key.toUpperCase(),"users/index/tags/"+key,-1));
        }
      }
    } catch (IOException e) {
      // Errors are only logged; whatever categories were gathered before the failure are still
      // returned.
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return categories;
  }

  /**
   * Binds StreamCategory items to interesting_calendars_item rows and routes taps. It keeps its
   * own reference to the given list, which getView indexes by position.
   */
  public class CategoriesAdapter extends ArrayAdapter<StreamCategory>{

    private List<StreamCategory> mCategories;
    private LayoutInflater mInflater;

    public CategoriesAdapter(Context context, List<StreamCategory> categories) {
      super(context, R.layout.interesting_calendars_item, categories);
      this.mInflater = LayoutInflater.from(context);
      mCategories = categories;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A recycled row is reused as is; a new row is inflated without attaching it to the parent,
      // leaving that to the ListView.
      if(convertView==null) convertView = mInflater.inflate(R.layout.interesting_calendars_item, parent, false);
      TextView categoryName = (TextView) convertView.findViewById(R.id.category_name);
      ImageView categoryIcon = (ImageView) convertView.findViewById(R.id.category_image);
      categoryName.setText(mCategories.get(position).getName());
      // -1 hides the icon; any other id is loaded with the deprecated getDrawable call, which the
      // annotation on getView covers.
      if(mCategories.get(position).getDrawableId() == -1) {
        categoryIcon.setVisibility(View.GONE);
      } else {
        categoryIcon.setImageDrawable(getResources().getDrawable(mCategories.get(position).getDrawableId()));
      }

      // A fresh listener is set on each bind, so the captured position always matches the item
      // this row currently shows.
      convertView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
          if(mCategories.get(position).getEndpoint().isEmpty()){
            // go to the next level of categories
            Intent i = new Intent(InterestingCalendarsActivity.this, InterestingCalendarsActivity.class);
            // The level is fixed at 3, so the next screen is the sublist for this item's name, for
            // example TV or Sports.
            i.putExtra("CALENDAR_LEVEL", 3);
            i.putExtra("CALENDAR_KEYWORD", mCategories.get(position).getName());
            startActivity(i);
          } else{
            Intent i = new Intent(InterestingCalendarsActivity.this, PickNewStreamsActivity.class);
            // Here the extra carries an endpoint path, for example "users/index/keyword/music",
            // not a category name.
            i.putExtra(CALENDAR_KEYWORD, mCategories.get(position).getEndpoint());
            startActivity(i);
          }
        }
      });
      return convertView;
    }
  }

}
