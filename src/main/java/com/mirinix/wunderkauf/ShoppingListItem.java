/*
 * Holds one shopping list entry: its id, checked flag, title, stored offers JSON with its count,
 * and the time of the last fetch. Every field is a reference type, so any of them can be null. The
 * empty and id-only constructors leave the rest null. Getters return fields as stored, with no
 * defaults, and setters replace a field without checks.
 */
package com.mirinix.wunderkauf;

import java.util.Date;

public class ShoppingListItem {
    private Long id;
    private Boolean checked;
    private String title;
    private String offers_json;
    private Integer offers_count;
    private Date last_fetch;

    public ShoppingListItem() {

    }

    public ShoppingListItem(Long id) {
        this.id = id;
    }

    public ShoppingListItem(Long id, Boolean checked, String title, String offers_json, Integer offers_count, Date last_fetch) {
        this.id = id;
        this.checked = checked;
        this.title = title;
        this.offers_json = offers_json;
        this.offers_count = offers_count;
        this.last_fetch = last_fetch;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getChecked() {
        return this.checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOffers_json() {
        return this.offers_json;
    }

    public void setOffers_json(String offers_json) {
        this.offers_json = offers_json;
    }

    public Integer getOffers_count(){
        return this.offers_count;
    }

    public void setOffers_count(Integer offers_count) {
        this.offers_count = offers_count;
    }

    public Date getLast_fetch() {
        return this.last_fetch;
    }

    public void setLast_fetch(Date last_fetch) {
        this.last_fetch = last_fetch;
    }
}
