package cn.soldalix.groups.logic;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Same captured type as StringListTypeA: a TypeToken for ArrayList<String>.
 */
final class StringListTypeC extends TypeToken<ArrayList<String>> {
        StringListTypeC() {
        }
    }
