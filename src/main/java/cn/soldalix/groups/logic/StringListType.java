package cn.soldalix.groups.logic;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Captures ArrayList<String> so Gson can read a typed list despite erasure.
 */
final class StringListType extends TypeToken<ArrayList<String>> {
        StringListType() {
        }
    }
