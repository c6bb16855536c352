/*
 * Turns the paragraph tokens that main buffers as table cells into rows of td objects, and helps
 * decide how they are shown. processTable starts a new row when a token's parent-bounds y changes.
 * It merges a token into the previous cell when both share the same parent bounds. main then asks
 * sameBgColor whether every cell has one background value, and in that case, or for a single row,
 * uses convertTdToP to flatten the rows into plain items.
 */
package com.ixtanor.texthunter;

import java.util.ArrayList;
import java.util.List;

public class TableExtractor {
    /**
     * The first cell's bg is the reference; the first cell that differs returns false. An empty
     * table, or one with a single cell, returns true.
     */
    public boolean sameBgColor(List<List<CustomJSON>> list) {
        int counter = 0;
        float color = -2;
        for(List<CustomJSON> row : list) {
            for (CustomJSON td : row) {
                if (counter == 0) {
                    color = td.getJSONPropertyAsFloat("bg");
                }
                if (color != td.getJSONPropertyAsFloat("bg")) {
                    return false;
                }
                color = td.getJSONPropertyAsFloat("bg");
                counter++;
            }
        }
        return true;
    }
    /**
     * For tokens with distinct bounds at y 100, 100 and 120, the result is two cells in row one
     * and one cell in row two. A token with the same parent bounds as the cached cell's token adds
     * its text to that cell. Only the initial empty cache, which has no value, opens a new row
     * there instead.
     */
    public List<List<CustomJSON>> processTable(List<Token> list) {
        List<List<CustomJSON>> rows = new ArrayList<List<CustomJSON>>();
        float rowY = Float.NaN;

        Token cacheToken = new Token();
        CustomJSON cacheTd = new CustomJSON();
        List<CustomJSON> row = new ArrayList<CustomJSON>();
        for (Token t : list) {
            int colY = t.getParentBounds().y;
            if (t.getParentBounds().equals(cacheToken.getParentBounds())) {
                if (cacheTd.has("value")) {
                    cacheTd.addJSONProperty("value",cacheTd.getJSONPropertyAsString("value") + t.getText());
                } else {
                    row = new ArrayList<CustomJSON>();
                    rows.add(row);

                    CustomJSON td = new CustomJSON();
                    td.addJSONProperty("tag","td");
                    td.addJSONProperty("value",t.getText());
                    td.addJSONProperty("bg",t.getColor());
                    row.add(td);

                    cacheToken = t;
                    cacheTd = td;
                }

            } else {
                // rowY starts at NaN, which equals no y, so the first cell starts a row.
                if (colY == rowY) {

                    CustomJSON td = new CustomJSON();
                    td.addJSONProperty("tag","td");
                    td.addJSONProperty("value",t.getText());
                    td.addJSONProperty("bg",t.getColor());
                    row.add(td);

                    cacheToken = t;
                    cacheTd = td;
                } else {
                    rowY = colY;

                    row = new ArrayList<CustomJSON>();
                    rows.add(row);

                    CustomJSON td = new CustomJSON();
                    td.addJSONProperty("tag","td");
                    td.addJSONProperty("value",t.getText());
                    td.addJSONProperty("bg",t.getColor());
                    row.add(td);

                    cacheToken = t;
                    cacheTd = td;
                }
            }
        }
        return rows;
    }
    /**
     * Starts a new row whenever the color differs from the previous token's. The starting value
     * makes the first token open a row unless its color equals that value. These cells carry no
     * bg.
     */
    public List<List<CustomJSON>> processTableByBgColor(List<Token> list) {
        List<List<CustomJSON>> rows = new ArrayList<List<CustomJSON>>();

        float color = -111110;
        List<CustomJSON> row = new ArrayList<CustomJSON>();
        for (Token t : list) {
            if (color == t.getColor()) {
                CustomJSON td = new CustomJSON();
                td.addJSONProperty("tag","td");
                td.addJSONProperty("value",t.getText());
                row.add(td);
            } else {
                color = t.getColor();
                row = new ArrayList<CustomJSON>();
                rows.add(row);

                CustomJSON td = new CustomJSON();
                td.addJSONProperty("tag","td");
                td.addJSONProperty("value",t.getText());
                row.add(td);
            }
        }
        return rows;
    }
    /**
     * Flattens row by row, so a 2 by 2 table gives four items in reading order, without their bg
     * values.
     */
    public List<CustomJSON> convertTdToP(List<List<CustomJSON>> list) {
        List<CustomJSON> tr = new ArrayList<CustomJSON>();
        for(List<CustomJSON> row : list) {
            for (CustomJSON col : row) {
                CustomJSON td = new CustomJSON();
                td.addJSONProperty("tag","item");
                td.addJSONProperty("value",col.getJSONPropertyAsString("value"));
                tr.add(td);
            }
        }
        return tr;
    }

}
