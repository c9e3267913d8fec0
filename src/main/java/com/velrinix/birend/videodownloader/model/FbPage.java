/*
 * Holds a page entry's id, name, category and creation time string; the constructor fills only id
 * and name. getFieldsToRequest returns null. getListType gives Gson the ArrayList<FbPage> type
 * needed to read a list, since a plain class literal loses the element type.
 */
package com.velrinix.birend.videodownloader.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FbPage {
    public FbPage(String id, String name){
        this.id = id;
        this.name = name;
    }

    public String id;
    public String name;
    public String category;
    public String created_time;

    public static String getFieldsToRequest() {
        return null;
    }

    private static final Type LIST_TYPE = new TypeToken<ArrayList<FbPage>>(){}.getType();

    public static Type getListType(){
        return LIST_TYPE;
    }
}
