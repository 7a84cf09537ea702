package cn.soldalix.groups.logic;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Same captured type as StringListTypeA: a TypeToken for ArrayList<String>.
 */
final class StringListTypeB extends TypeToken<ArrayList<String>> {
        StringListTypeB() {
        }
    }
