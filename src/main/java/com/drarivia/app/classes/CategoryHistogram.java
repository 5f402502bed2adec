/*
 * Builds a tree of category nodes by streaming through a Jackson token parser. parseRoot walks one
 * JSON array and creates a node for each object in it. parse fills that node's id and name, and it
 * calls parseRoot again when it meets a nested child array. Every node in the tree gets the locale
 * that was passed in at the root.
 */
package com.drarivia.app.classes;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategoryHistogram implements Serializable {
    public String id, name;
    public boolean isHeader, isRoot;
    public int count;
    public String locale;
    public List<CategoryHistogram> children = new ArrayList<>();

    public CategoryHistogram() {
    }

    public void parse(JsonParser jp) throws IOException {
        // Called just after the object's START_OBJECT has been consumed, so the count starts at 1
        // and the loop stops at the matching END_OBJECT.
        int stack = 1;
        while (stack > 0) {
            JsonToken token = jp.nextToken();

            if (JsonToken.START_OBJECT.equals(token)) {
                ++stack;
            } else if (JsonToken.END_OBJECT.equals(token)) {
                --stack;
            }

            // parseRoot consumes the whole nested array, with its objects, so those tokens never
            // change this method's stack count.
            if (JsonToken.FIELD_NAME.equals(token) && "childCategoryHistogram".equals(jp.getCurrentName())) {
                children = parseRoot(jp, locale);
            }

            if (JsonToken.FIELD_NAME.equals(token) && "categoryId".equals(jp.getCurrentName())) {
                // Skips the token after the field name and reads the text of the next one, so the
                // skipped token is not counted even if it opens an object.
                token = jp.nextToken();
                token = jp.nextToken();
                id = jp.getText();
            } else if (JsonToken.FIELD_NAME.equals(token) && "categoryName".equals(jp.getCurrentName())) {
                token = jp.nextToken();
                token = jp.nextToken();
                name = jp.getText();
            }
        }
    }

    /**
     * The first nextToken consumes the token that opens the array, and the loop then runs until
     * END_ARRAY. On an IOException the stack trace is printed and the items parsed so far are
     * returned.
     */
    public static List<CategoryHistogram> parseRoot(JsonParser jp, String locale) {
        List<CategoryHistogram> result = new ArrayList<>();
        try {
            JsonToken token = jp.nextToken();
            while (!JsonToken.END_ARRAY.equals(token)) {
                token = jp.nextToken();
                if (JsonToken.START_OBJECT.equals(token)) {
                    CategoryHistogram item = new CategoryHistogram();
                    item.locale = locale;
                    item.parse(jp);
                    result.add(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
