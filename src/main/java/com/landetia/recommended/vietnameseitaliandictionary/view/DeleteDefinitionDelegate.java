package com.landetia.recommended.vietnameseitaliandictionary.view;

/**
 * Told by a DefinitionItemView when its delete control is tapped; the implementer removes the row.
 */
public interface DeleteDefinitionDelegate {
    /**
     * Delete.
     *
     * @param view the row to remove
     */
    void delete(DefinitionItemView view);
}
