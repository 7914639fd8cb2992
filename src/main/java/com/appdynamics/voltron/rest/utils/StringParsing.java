/*
 * Converts between comma-separated strings and collections of ids or tokens. A null argument
 * throws NullPointerException through Lombok's @NonNull check.
 */
package com.appdynamics.voltron.rest.utils;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

public class StringParsing {

    /**
     * Trims each piece and drops empty ones, so " 1, ,2," splits into "1" and "2" only.
     */
    private static final Splitter COMMA_SEPARATED_SPLITTER = Splitter.on(",").trimResults().omitEmptyStrings();

    /**
     * Duplicates are dropped, keeping first-seen order, so "3,1,3" gives [3, 1]. A non-numeric
     * piece throws NumberFormatException, and an empty or blank string gives an empty set.
     */
    public static Set<Long> convertStringIdsToSetIds(@NonNull String ids) {
        ImmutableSet.Builder<Long> builder = ImmutableSet.builder();
        for (String id : COMMA_SEPARATED_SPLITTER.split(ids)) {
            builder.add(Long.valueOf(id));
        }
        return builder.build();
    }

    public static Set<String> convertStringsToSetStrings(@NonNull String tokens) {
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        for (String token : COMMA_SEPARATED_SPLITTER.split(tokens)) {
            builder.add(token);
        }
        return builder.build();
    }

    /**
     * Joins the ids with commas and no spaces, e.g. [4, 7] gives "4,7". An empty collection gives
     * "", and a null element is written as "null".
     */
    public static String convertCollectionIdsToStringIds(@NonNull Collection<Long> ids) {
        StringBuilder sb = new StringBuilder();
        Iterator<Long> it = ids.iterator();
        if(it.hasNext()) {
            sb.append(String.valueOf(it.next()));
        }
        while(it.hasNext()) {
            sb.append(",");
            sb.append(String.valueOf(it.next()));
        }
        return sb.toString();
    }

    /**
     * Unlike the set version, this keeps every duplicate in input order, so "3,1,3" gives [3, 1,
     * 3].
     */
    public static List<Long> convertStringDataToList(@NonNull String ids) {
        ImmutableList.Builder<Long> builder = ImmutableList.builder();
        for (String id : COMMA_SEPARATED_SPLITTER.split(ids)) {
            builder.add(Long.valueOf(id));
        }
        return builder.build();
    }
}
