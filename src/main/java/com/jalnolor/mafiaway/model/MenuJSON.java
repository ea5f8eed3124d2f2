/*
 * Gson model of one menu entry, filled from the JSON keys naam, pagina and menu_id. The same type
 * also holds the whole berichten and credits documents. Field initializers give "" and 0 when a
 * key is absent. isExpanded has no annotation, so Gson matches it by its field name.
 */
package com.jalnolor.mafiaway.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MenuJSON implements Serializable {

    private static final long serialVersionUID = 1L;
    @SerializedName("naam")
    public String naam = "";
    @SerializedName("pagina")
    public String pagina = "";
    @SerializedName("menu_id")
    public Integer id = 0;


    public boolean isExpanded = false;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getNaam() {
        return naam;
    }

    public void setNaam(String naam) {
        this.naam = naam;
    }

    public String getPagina() {
        return pagina;
    }

    public void setPagina(String pagina) {
        this.pagina = pagina;
    }
}
