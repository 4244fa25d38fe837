package com.landetia.recommended.vietnameseitaliandictionary.model;

import java.util.List;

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

    /** The position in types of the one with this id, as spinners and pagers list them; 0 when none has it. */
    public static int positionOf(List<HistoryType> types, int id) {
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }
}
