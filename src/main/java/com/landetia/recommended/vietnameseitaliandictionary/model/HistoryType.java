package com.landetia.recommended.vietnameseitaliandictionary.model;

/**
 * One row of the history_type table: a folder or lesson (1 History, 2 Favorites, then the user's own).
 */
public class HistoryType {
    Integer id;
    String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
