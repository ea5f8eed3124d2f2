/*
 * Gson model of a menu file whose entries sit under the key menu. items is null when that key is
 * absent.
 */
package com.jalnolor.mafiaway.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MenuLijstJSON implements Serializable {

	private static final long serialVersionUID = 1L;
    
    @SerializedName("menu")
    public List<MenuJSON> items;

	
}
