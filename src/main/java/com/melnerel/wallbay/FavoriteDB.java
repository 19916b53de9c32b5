package com.melnerel.wallbay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * One table of favorite photos. Each row is keyed by an autoincrement id.
 */
public class FavoriteDB extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DB_VESION = 1;

    // Database Name
    private static final String DB_NAME = "fav_photos";

    // Favorites table name
    private static final String TABLE_FAVORITES = "favwalls";

    // Favorites Table Columns names
    private static final String KEY_ID = "id";
    private static final String IMG_URL = "img_url";
    private static final String USER_NAME = "user_name";
    private static final String PIXA_LINK = "pixa_url";

        public FavoriteDB(Context context) {
        super(context, DB_NAME, null, DB_VESION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_FAVORITES_TABLE = "create table " + TABLE_FAVORITES + "("
                + KEY_ID + " integer primary key autoincrement,"
                + IMG_URL + " text DEFAULT''," + USER_NAME + " text DEFAULT''," + PIXA_LINK+ " text DEFAULT''" + ")";
        Log.d("create", CREATE_FAVORITES_TABLE);
        db.execSQL(CREATE_FAVORITES_TABLE);
    }

    /**
     * Any version change drops the table, so all stored favorites are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP table if exists " + TABLE_FAVORITES);

        // Create tables again
        onCreate(db);

    }

    /**
     * add the photo to favorits
     * @param itemModel ItemModel
     */
    public void addFavorite(ItemModel itemModel) {
        // Nothing here prevents the same URL from being stored twice. Callers check NotExists first.
        final SQLiteDatabase database = this.getWritableDatabase();
        final ContentValues contentValues = new ContentValues();

        //  add key and value
        contentValues.put(IMG_URL, itemModel.getImgUrl());
        contentValues.put(USER_NAME, itemModel.getUserName());
        contentValues.put(PIXA_LINK , itemModel.getPixabayLink());
        database.insert(TABLE_FAVORITES, null, contentValues);
    }


    public ArrayList<ItemModel> getAllImages(){

        ArrayList<ItemModel> data = new ArrayList<ItemModel>();
        String selectQuery = "select * from " + TABLE_FAVORITES;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                String imgUrl = cursor.getString(cursor
                        .getColumnIndex(IMG_URL));
                String userName = cursor.getString(cursor
                        .getColumnIndex(USER_NAME));
                String pixaLink = cursor.getString(cursor.getColumnIndex(PIXA_LINK));

                // Rows carry no color, so loaded favorites always have color 0.
                data.add(new ItemModel(id, imgUrl, userName , pixaLink , 0));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return data;

    }

    /**
     * remove the image from the favorites
     * @param imgUrl the image url you want to delete
     */
    public void DeletePhotos(String imgUrl) {
        SQLiteDatabase database = this.getWritableDatabase();
        // Removes every row with this URL, duplicates included.
        database.delete(TABLE_FAVORITES, IMG_URL + "=?",
                new String[] { String.valueOf(imgUrl) });
    }


    /**
     * @param  imgUrl the image url you want to search in database
     * @return true if not already in database, false if already in database
     */
    public boolean NotExists(String imgUrl) {
        SQLiteDatabase database = this.getWritableDatabase();
        // The limit of "1" stops the query after the first match. Only presence matters.
        Cursor cursor = database.query(TABLE_FAVORITES , new String[]{IMG_URL} ,
                IMG_URL+" =?" , new String[]{imgUrl} ,
                null ,null, null ,"1");


        boolean found = cursor.getCount() > 0;
        cursor.close();
        // Inverted: true means the URL is absent.
        return !found;
    }
}
