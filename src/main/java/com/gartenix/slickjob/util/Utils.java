/*
 * Provides two list helpers: one parses a bracketed, comma-separated integer list back into
 * numbers, and the other returns the elements of one list that are absent from another.
 */
package com.gartenix.slickjob.util;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * 解析 NodeTaskRecord.serializedTaskList 的结果，如 "[1, 3, 7]"；空串或 null 返回 null
     */
    public static ArrayList<Integer> deSerializedToTaskList(String str) {
        if (str == null || str.trim().length() == 0) {
            return null;
        }
        ArrayList<Integer> list = new ArrayList<>();
        // Brackets are stripped and each item is trimmed, so "[1, 3, 7]" gives 1, 3, 7 and "[]"
        // gives an empty list; an item that is not a number throws NumberFormatException.
        for (String item : str.trim().replace("[", "").replace("]", "").split(",")) {
            if (item.trim().length() > 0) {
                list.add(Integer.valueOf(item.trim()));
            }
        }
        return list;
    }

    /**
     * a 中不在 b 中的元素
     */
    public static <T> List<T> diffList(List<T> a, List<T> b) {
        List<T> res = new ArrayList<>();
        if (a != null) {
            for (T item : a) {
                // A null b removes nothing. Matching uses equals, and duplicates in a are kept, so
                // [x, x, y] minus [y] gives [x, x].
                if (b == null || !b.contains(item)) {
                    res.add(item);
                }
            }
        }
        return res;
    }

}
