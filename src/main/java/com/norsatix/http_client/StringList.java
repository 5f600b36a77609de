/*
 * Small mutable list of strings, used to drop the last path segment and rejoin the rest.
 */
package com.norsatix.http_client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringList {
    private List<String> stringList;

    public StringList(String[] list) {
        stringList = new ArrayList<>(Arrays.asList(list));
    }

    /**
     * The separator goes only between elements, so ["", "a"] joined with "/" gives "/a", where a
     * leading empty element yields a leading separator.
     */
    public String join(String concatenator) {
        StringBuilder sb = new StringBuilder();
        String afterFirst = "";
        for(String element : stringList) {
            sb.append(afterFirst);
            sb.append(element);
            afterFirst = concatenator;
        }

        return sb.toString();

    }

    public String removeLast() {
        // Throws IndexOutOfBoundsException on an empty list.
        return stringList.remove(stringList.size() - 1);
    }
}
