/*
 * Mutable record of one photo: row id, image URL, user name, Pixabay page link and a colour int,
 * each with a getter and a setter.
 */
package com.melnerel.wallbay;

public class ItemModel {

    /**
     * For favourites this is the table's autoincrement id; addFavorite ignores it when inserting.
     */
    private int id;
    private String ImgUrl;
    private String UserName;
    private String PixabayLink;
    /**
     * Not saved by FavoriteDB, so every item it reads back carries colour 0.
     */
    private int color;


    public ItemModel(int id, String imgUrl, String userName, String pixaLink, int color) {
        this.id = id;
        ImgUrl = imgUrl;
        UserName = userName;
        PixabayLink = pixaLink;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImgUrl() {
        return ImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        ImgUrl = imgUrl;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPixabayLink() {
        return PixabayLink;
    }

    public void setPixabayLink(String pixabayLink) {
        PixabayLink = pixabayLink;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }


}
