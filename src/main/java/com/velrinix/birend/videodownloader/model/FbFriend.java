/*
 * Holds one friend entry with id and name, plus a shared TypeToken type so Gson can write and read
 * lists of these as ArrayList<FbFriend>.
 */
package com.velrinix.birend.videodownloader.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FbFriend {

    public String id;
    public String name;

    public static String getFieldsToRequest() {
        //No requesting any field for now.
        return null;
    }

    private static final Type LIST_TYPE = new TypeToken<ArrayList<FbFriend>>(){}.getType();

    public static Type getListType(){
        return LIST_TYPE;
    }
}
